package kd.occ.ocbase.common.enums;

/**
 * Stand-in for the common-utilities app (ocbase): the enable flag of master data ("1" / "0").
 */
public enum EnableStatusEnum {

    ENABLE("1"),

    DISABLE("0");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否禁用
     *
     * @param value 启用状态值
     * @return true - 禁用
     */
    public static boolean isDisable(String value) {
        return DISABLE.value.equals(value);
    }
}

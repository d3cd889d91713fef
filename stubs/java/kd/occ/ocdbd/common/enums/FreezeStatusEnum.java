package kd.occ.ocdbd.common.enums;

/**
 * Stand-in for the master-data app (ocdbd): the point status of a point detail, available or frozen.
 */
public enum FreezeStatusEnum {

    AVAILABLE("1"),

    FREEZE("2");

    private final String value;

    FreezeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

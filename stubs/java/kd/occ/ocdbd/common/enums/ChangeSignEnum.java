package kd.occ.ocdbd.common.enums;

/**
 * Stand-in for the master-data app (ocdbd): the plus/minus sign of a point detail.
 */
public enum ChangeSignEnum {

    PLUS("+"),

    MINUS("-");

    private final String value;

    ChangeSignEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.tmc.fbp.common.enums;

/**
 * Interest type of a calculated interest detail.
 */
public enum IntTypeEnum {
    NORMAL("normal");

    private final String value;

    IntTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

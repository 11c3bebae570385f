package kd.tmc.cfm.common.enums;

/**
 * When a rate adjustment takes effect: at the next interest date, or on its adjust date.
 */
public enum RateAdjustStyleEnum {
    AFTERINT("afterint"), IMMEDIATE("immediate");

    private final String value;

    RateAdjustStyleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAfterint(String value) {
        return AFTERINT.value.equals(value);
    }
}

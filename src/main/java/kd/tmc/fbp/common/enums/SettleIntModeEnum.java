package kd.tmc.fbp.common.enums;

/**
 * How interest is settled: on a fixed period (GDPLJX) or deducted in advance (YKX).
 */
public enum SettleIntModeEnum {
    GDPLJX("gdpljx"), YKX("ykx");

    private final String value;

    SettleIntModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isGdpljx(String value) {
        return GDPLJX.value.equals(value);
    }

    public static boolean isYkx(String value) {
        return YKX.value.equals(value);
    }
}

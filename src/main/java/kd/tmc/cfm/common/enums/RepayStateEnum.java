package kd.tmc.cfm.common.enums;

/**
 * Whether a plan row is paid; intstate and repaystate are written as 0/1 and read as text.
 */
public enum RepayStateEnum {
    UNPAY("0"), PAYED("1");

    private final String value;

    RepayStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isUnpay(String value) {
        return UNPAY.value.equals(value);
    }

    public static boolean isPayed(String value) {
        return PAYED.value.equals(value);
    }
}

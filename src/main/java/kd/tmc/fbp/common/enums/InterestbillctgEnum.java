package kd.tmc.fbp.common.enums;

/**
 * Category of an interest bill: interest alone, principal with interest, or prepaid interest.
 */
public enum InterestbillctgEnum {
    PAYINTERST("payinterst"), PAYPRINANDINTE("payprinandinte"), PREPAYINT("prepayint");

    private final String value;

    InterestbillctgEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPayprinandinte(String value) {
        return PAYPRINANDINTE.value.equals(value);
    }
}

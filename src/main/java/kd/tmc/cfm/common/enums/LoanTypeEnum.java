/*
 * Loan types as stored text. isFinLease and isBond compare a raw string with the constant's value,
 * so a null argument returns false.
 */
package kd.tmc.cfm.common.enums;

public enum LoanTypeEnum {
    LOAN("loan"), FINLEASE("finlease"), BOND("bond");

    private final String value;

    LoanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isFinLease(String value) {
        return FINLEASE.value.equals(value);
    }

    public static boolean isBond(String value) {
        return BOND.value.equals(value);
    }
}

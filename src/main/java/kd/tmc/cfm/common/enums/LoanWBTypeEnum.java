package kd.tmc.cfm.common.enums;

/**
 * What caused a write-back: a repayment, an interest payment, an accrual (PREINTEREST), a repay
 * plan change or an extension.
 */
public enum LoanWBTypeEnum {
    REPAYMENT("repayment"), INTEREST("interest"), PREINTEREST("preinterest"), REPAYPLAN("repayplan"), EXTEND("extend");

    private final String value;

    LoanWBTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isNotPreInterest(LoanWBTypeEnum type) {
        return PREINTEREST != type;
    }

    public static boolean isWriteRepayAndIntAmt(LoanWBTypeEnum type) {
        return REPAYMENT == type || INTEREST == type;
    }

    public static boolean isWriteRepayPlan(LoanWBTypeEnum type) {
        return REPAYPLAN == type;
    }
}

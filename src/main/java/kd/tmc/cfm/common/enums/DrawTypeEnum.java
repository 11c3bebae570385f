package kd.tmc.cfm.common.enums;

/**
 * Draw type of a loan bill: drawn, partly repaid, fully repaid, or closed out.
 */
public enum DrawTypeEnum {
    DRAWED("drawed"), PARTPAYMENT("partpayment"), ALLPAYMENT("allpayment"), CLOSEOUT("closeout");

    private final String value;

    DrawTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Lists the repayment ways by their stored lowercase codes. Each isX method compares only its own
 * constant's code with the argument, so a null or unknown code makes all five return false.
 */
package kd.tmc.fbp.common.enums;

public enum RepaymentWayEnum {
    DEBX("debx"), BQHBDQHX("bqhbdqhx"), BQHBLSBQ("bqhblsbq"), DQHBLSBQ("dqhblsbq"), HBFX("hbfx");

    private final String value;

    RepaymentWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isDebx(String value) {
        return DEBX.value.equals(value);
    }

    public static boolean isBqhbdqhx(String value) {
        return BQHBDQHX.value.equals(value);
    }

    public static boolean isBqhblsbq(String value) {
        return BQHBLSBQ.value.equals(value);
    }

    public static boolean isDqhblsbq(String value) {
        return DQHBLSBQ.value.equals(value);
    }

    public static boolean isHbfx(String value) {
        return HBFX.value.equals(value);
    }
}

/*
 * Contract status as stored text; getValue gives strings such as executing, which contractstatus
 * holds.
 */
package kd.tmc.cfm.common.enums;

public enum LoanContractStatusEnum {
    EXECUTING("executing"), CLOSED("closed");

    private final String value;

    LoanContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

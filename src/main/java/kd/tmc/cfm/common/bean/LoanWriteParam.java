package kd.tmc.cfm.common.bean;

import kd.tmc.cfm.common.enums.LoanWBTypeEnum;

/**
 * What a write-back is for: its type, whether the loan bill is saved again, and whether the call
 * comes from a schedule.
 */
public class LoanWriteParam {

    private final LoanWBTypeEnum loanWBType;
    private final boolean reSaveLoan;
    private final boolean fromSch;

    public LoanWriteParam(LoanWBTypeEnum loanWBType, boolean reSaveLoan, boolean fromSch) {
        this.loanWBType = loanWBType;
        this.reSaveLoan = reSaveLoan;
        this.fromSch = fromSch;
    }

    public LoanWBTypeEnum getLoanWBType() {
        return loanWBType;
    }

    public boolean isReSaveLoan() {
        return reSaveLoan;
    }

    public boolean isFromSch() {
        return fromSch;
    }
}

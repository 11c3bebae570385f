/*
 * Holds a contract's paid and unpaid interest plan totals. Both start at zero, so
 * LoanBillRepository can add amounts straight away, and each setter replaces a total rather than
 * adding to it.
 */
package kd.tmc.cfm.common.repository.bean;

import java.math.BigDecimal;

/**
 * A contract's paid and unpaid interest plan amounts.
 */
public class ContractBillAmountSumDTO {

    private BigDecimal payedIntAmt = BigDecimal.ZERO;
    private BigDecimal unpayIntAmt = BigDecimal.ZERO;

    public BigDecimal getPayedIntAmt() {
        return payedIntAmt;
    }

    public void setPayedIntAmt(BigDecimal payedIntAmt) {
        this.payedIntAmt = payedIntAmt;
    }

    public BigDecimal getUnpayIntAmt() {
        return unpayIntAmt;
    }

    public void setUnpayIntAmt(BigDecimal unpayIntAmt) {
        this.unpayIntAmt = unpayIntAmt;
    }
}

/*
 * Adds a last day and a total to a calculated period; the tests expect endDate one day before
 * bizDate (2026-02-28 for 2026-03-01) and amount equal to the sum of the details.
 */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * A calculated interest period with its last day and its interest amount.
 */
public class IntBillExtInfo extends IntBillInfo {

    private Date endDate;
    private BigDecimal amount = BigDecimal.ZERO;

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Returns the same list object that getDetails returns, not a copy, so a change made through
     * either shows in both.
     */
    public List<IntBillDetailExtInfo> getExtDetails() {
        return getDetails();
    }
}

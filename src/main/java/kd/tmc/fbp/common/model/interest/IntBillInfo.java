package kd.tmc.fbp.common.model.interest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One calculated interest period: its interest date (bizDate), its first day and its details.
 */
public class IntBillInfo {

    private Date bizDate;
    private Date beginDate;
    private final List<IntBillDetailExtInfo> details = new ArrayList<>();

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public List<IntBillDetailExtInfo> getDetails() {
        return details;
    }
}

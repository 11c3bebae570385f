/*
 * Recalculates the term and expiry date of loan bills that have no fixed term, and moves the final
 * unpaid repayment date to the new expiry. The last interest payment date and last repayment date
 * for every bill are fetched in bulk before the loop. For each bill, the start point is the latest
 * of its interest start date and those two dates. doFiter admits a bill on any re-save, or when
 * the write type writes repayment and interest amounts and the bill is flagged as having no fixed
 * term.
 */
package kd.tmc.cfm.common.service.writeback;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanBillNoFixedTermWriteService extends AbstractLoanBillWriteService {

    @Override
    public void doWrite(List<DynamicObject> loanBills, final LoanWriteParam param) {
        List<Long> loanBillIds = getBillIds(loanBills);
        // Both maps are keyed by loan bill id. A bill with no interest record or no repayment
        // record yields null, and getMaxDate then keeps the current date.
        Map<Long, Date> lastPayinstDateMap = InterestBillRepository.queryLastPayinstDate(loanBillIds);
        Map<Long, Date> lastRepayDateMap = RepaymentBillRepository.queryLastRepayDate(loanBillIds);
        for(DynamicObject loanBill: loanBills) {
            long loanBillId = loanBill.getLong("id");
            Date compareStartIntDate = loanBill.getDate("startintdate");
            // Example: if the last repayment falls after the interest start date, and the last
            // interest payment falls between the two, the repayment date becomes the start point.
            compareStartIntDate = getMaxDate(compareStartIntDate, lastRepayDateMap.get(loanBillId));
            compareStartIntDate = getMaxDate(compareStartIntDate, lastPayinstDateMap.get(loanBillId));
            final String termYmd = LoanBillHelper.getTermYMDByNoFixed(loanBill);
            final Date newEndDate = LoanBillHelper.getExpireDateByNoFixed(loanBill, compareStartIntDate, termYmd);
            loanBill.set("term", termYmd);
            loanBill.set("expiredate", newEndDate);

            String repaymentWay = loanBill.getString("repaymentway");
            DynamicObjectCollection repayPlanEntryDC = loanBill.getDynamicObjectCollection("repayplan_entry");
            // Only plan rows whose repaystate counts as unpaid are candidates; paid rows keep
            // their dates.
            List<DynamicObject> repayPlans = repayPlanEntryDC.stream().filter(d -> RepayStateEnum.isUnpay(d.getString("repaystate"))).collect(Collectors.toList());
            // With several unpaid rows, the last date moves only for the two named repayment ways;
            // for other ways those dates are left alone.
            if (EmptyUtil.isNoEmpty(repayPlans) && (repayPlans.size() == 1 || RepaymentWayEnum.isBqhbdqhx(repaymentWay) || RepaymentWayEnum.isBqhblsbq(repaymentWay))) {
                // This reads the expiry date written just above, so it must come after the set on
                // expiredate.
                Date repayPlanLastDate = loanBill.getDate("expiredate");
                repayPlans.get(repayPlans.size() - 1).set("exrepaymentdate", repayPlanLastDate);
            }
        }
    }

    private Date getMaxDate(Date bizDate, Date lastDate) {
        // A null lastDate, or one equal to or before bizDate, keeps bizDate.
        return (null != lastDate && lastDate.after(bizDate)) ? lastDate : bizDate;
    }

    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        doWrite(Collections.singletonList(loanBill), param);
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        // A re-save overrides both the write type check and the no-fixed-term flag.
        if (param.isReSaveLoan()) {
            return true;
        }
        return LoanWBTypeEnum.isWriteRepayAndIntAmt(param.getLoanWBType()) && loanBill.getBoolean("isnofixedterm");
    }

}

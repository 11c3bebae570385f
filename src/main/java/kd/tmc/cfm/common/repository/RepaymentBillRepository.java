package kd.tmc.cfm.common.repository;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Reads the stored repayment bills (cfm_repaymentbill) of loan bills.
 */
public class RepaymentBillRepository {

    /**
     * Maps each loan bill id to the latest bizdate of its audited repayment bills.
     */
    public static Map<Long, Date> queryLastRepayDate(List<Long> loanBillIds) {
        return InterestBillRepository.queryLastAuditBizDate("cfm_repaymentbill", loanBillIds);
    }
}

package kd.tmc.cfm.common.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * Reads the stored interest bills (cfm_intbill) of loan bills.
 */
public class InterestBillRepository {

    /**
     * Maps every loan bill id to its interest bills (an empty list when none) whose ispreint
     * equals isPreInt; only audited ones when isAudit.
     */
    public static Map<Long, List<DynamicObject>> loadComfirmInterestBills(List<Long> loanBillIds, boolean isPreInt,
                                                                         boolean isAudit) {
        Map<Long, List<DynamicObject>> interestBillMap = new HashMap<>();
        loanBillIds.forEach(id -> interestBillMap.put(id, new ArrayList<>()));
        DynamicObject[] interestBills = BusinessDataServiceHelper.load("cfm_intbill",
                b -> loanBillIds.contains(b.getLong("loanbill.id")) && b.getBoolean("ispreint") == isPreInt
                        && (!isAudit || BillStatusEnum.AUDIT.getValue().equals(b.getString("billstatus"))));
        for (DynamicObject interestBill : interestBills) {
            interestBillMap.get(interestBill.getLong("loanbill.id")).add(interestBill);
        }
        return interestBillMap;
    }

    /**
     * The audited interest bills of these loan bills that are not accrual bills.
     */
    public static DynamicObjectCollection getIntBillByLoanBills(List<DynamicObject> loanBills) {
        List<Long> loanBillIds = loanBills.stream().map(b -> b.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection interestBills = new DynamicObjectCollection();
        loadComfirmInterestBills(loanBillIds, false, true).values().forEach(interestBills::addAll);
        return interestBills;
    }

    /**
     * Maps each loan bill id to the latest bizdate of its audited interest bills.
     */
    public static Map<Long, Date> queryLastPayinstDate(List<Long> loanBillIds) {
        return queryLastAuditBizDate("cfm_intbill", loanBillIds);
    }

    static Map<Long, Date> queryLastAuditBizDate(String entityName, List<Long> loanBillIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName,
                b -> loanBillIds.contains(b.getLong("loanbill.id"))
                        && BillStatusEnum.AUDIT.getValue().equals(b.getString("billstatus")));
        Map<Long, Date> lastDateMap = new HashMap<>();
        for (DynamicObject bill : bills) {
            lastDateMap.merge(bill.getLong("loanbill.id"), bill.getDate("bizdate"), (d1, d2) -> d1.after(d2) ? d1 : d2);
        }
        return lastDateMap;
    }
}

package kd.tmc.cfm.common.repository;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.repository.bean.ContractBillAmountSumDTO;

/**
 * Reads the stored loan bills (cfm_loanbill); a bill's contract id is its sourcebillid.
 */
public class LoanBillRepository {

    /**
     * Maps each contract id to the ids of its stored loan bills that are not closed out.
     */
    public static Map<Long, Set<Long>> queryNotCloseLoanBillIds(Set<Long> contractIds) {
        DynamicObject[] loanBills = BusinessDataServiceHelper.load("cfm_loanbill",
                b -> contractIds.contains(b.getLong("sourcebillid"))
                        && !DrawTypeEnum.CLOSEOUT.getValue().equals(b.getString("drawtype")));
        return Arrays.stream(loanBills).collect(Collectors.groupingBy(b -> b.getLong("sourcebillid"),
                Collectors.mapping(b -> b.getLong("id"), Collectors.toSet())));
    }

    /**
     * Sums, for every contract id, the paid and unpaid interest plan amounts of its stored loan
     * bills other than the excluded ones, each at its bill's convert rate; zero when none.
     */
    public static Map<Long, ContractBillAmountSumDTO> getLoanIntPlanAmountByContractId(Set<Long> contractIds,
                                                                                      List<Long> excludedBillIds) {
        Map<Long, ContractBillAmountSumDTO> amountMap = new HashMap<>();
        contractIds.forEach(id -> amountMap.put(id, new ContractBillAmountSumDTO()));
        DynamicObject[] loanBills = BusinessDataServiceHelper.load("cfm_loanbill",
                b -> contractIds.contains(b.getLong("sourcebillid")) && !excludedBillIds.contains(b.getLong("id")));
        for (DynamicObject loanBill : loanBills) {
            ContractBillAmountSumDTO amountSum = amountMap.get(loanBill.getLong("sourcebillid"));
            BigDecimal convertRate = LoanBillHelper.getConvertRate(loanBill);
            for (DynamicObject intPlan : loanBill.getDynamicObjectCollection("interest_entry")) {
                BigDecimal intAmt = intPlan.getBigDecimal("interestcalamount").multiply(convertRate);
                if (RepayStateEnum.isPayed(intPlan.getString("intstate"))) {
                    amountSum.setPayedIntAmt(amountSum.getPayedIntAmt().add(intAmt));
                } else {
                    amountSum.setUnpayIntAmt(amountSum.getUnpayIntAmt().add(intAmt));
                }
            }
        }
        return amountMap;
    }
}

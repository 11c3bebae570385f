package kd.tmc.cfm.common.service;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.common.enums.DrawTypeEnum;

public class UpdateContractLastRateService {

    /**
     * Sets each contract's lastrate to the loanrate of its latest (by bizdate) stored loan bill that
     * is not closed out; a contract with no such bill keeps its lastrate. One load serves all.
     */
    public void batchUpdateContractLastRate(List<DynamicObject> contracts) {
        Set<Long> contractIds = contracts.stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] loanBills = BusinessDataServiceHelper.load("cfm_loanbill",
                b -> contractIds.contains(b.getLong("sourcebillid"))
                        && !DrawTypeEnum.CLOSEOUT.getValue().equals(b.getString("drawtype")));
        Map<Long, DynamicObject> lastLoanBillMap = Arrays.stream(loanBills).collect(Collectors.toMap(
                b -> b.getLong("sourcebillid"), b -> b,
                BinaryOperator.maxBy(Comparator.comparing(b -> b.getDate("bizdate")))));
        for (DynamicObject contract : contracts) {
            DynamicObject lastLoanBill = lastLoanBillMap.get(contract.getLong("id"));
            if (lastLoanBill != null) {
                contract.set("lastrate", lastLoanBill.getBigDecimal("loanrate"));
            }
        }
    }
}

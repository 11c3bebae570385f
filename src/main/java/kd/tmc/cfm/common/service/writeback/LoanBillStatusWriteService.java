/*
 * Sets each loan bill's draw type and financial close-off date from its repaid amount, its
 * outstanding amount and its interest dates. It then closes or reopens the bill's contract. The
 * ids of each contract's loan bills that are not closed are fetched once, before the loop. After
 * the loop, the last rate of the related contracts is updated in a single batch. When a bill is
 * closed after its final interest, its unpaid interest plan rows are removed.
 */
package kd.tmc.cfm.common.service.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.service.UpdateContractLastRateService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanBillStatusWriteService extends AbstractLoanBillWriteService {

    @Override
    public void doWrite(List<DynamicObject> loanBills, final LoanWriteParam param) {
        // Contract ids come from each loan bill's sourcebillid.
        List<Long> contractIds = getBillIds(loanBills, "sourcebillid");
        // Maps each contract id to the ids of its loan bills that are not closed.
        Map<Long, Set<Long>> contractMap = LoanBillRepository.queryNotCloseLoanBillIds(new HashSet<>(contractIds));
        for (DynamicObject loanBill : loanBills) {
            updateContract(loanBill, contractMap);
        }
        updateContractLastRateByClosedStatus(loanBills);
    }

    private void updateContractLastRateByClosedStatus(List<DynamicObject> loanBills) {
        // The contracts are gathered into a set, so a contract shared by several bills in this
        // batch is passed as a single entry.
        Set<DynamicObject> contractBills = loanBills.stream().map(o->o.getDynamicObject("loancontractbill")).collect(Collectors.toSet());
        new UpdateContractLastRateService().batchUpdateContractLastRate(new ArrayList<>(contractBills));
    }

    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        doWrite(Collections.singletonList(loanBill), param);
    }

    private void updateContract(DynamicObject loanBill, Map<Long, Set<Long>> contractMap) {
        DynamicObject contractBill = getContractBill(loanBill);
        final BigDecimal repayAmount = loanBill.getBigDecimal("repayamount");
        final BigDecimal notRepayAmount = loanBill.getBigDecimal("notrepayamount");
        DrawTypeEnum drawType = DrawTypeEnum.PARTPAYMENT;
        // A free-rate bill with zero outstanding closes at once, with today as its close-off date,
        // and the interest dates are not consulted.
        if (isFreeRate(loanBill) && notRepayAmount.compareTo(BigDecimal.ZERO) == 0) {
            drawType = DrawTypeEnum.CLOSEOUT;
            loanBill.set("closeoffdate", DateUtils.getCurrentDate());
        } else {
            final Date lastRepayDate = loanBill.getDate("lastrepaydate");
            final Date lastPayInstDate = loanBill.getDate("lastpayinstdate");

            boolean isPayLastInst = false;
            final Date endInstDate = loanBill.getDate("endinstdate");
            // Example: if the end interest date is day D, a last repayment on D+1 makes
            // isPayLastInst true, while one on D+2 leaves it false. A null date on either side
            // also leaves it false.
            if (EmptyUtil.isNoEmpty(lastRepayDate)
                    && EmptyUtil.isNoEmpty(endInstDate)
                    && DateUtils.getNextDay(endInstDate, 1).compareTo(lastRepayDate) >=0) {
                isPayLastInst = true;
            }

            // The close-off date is cleared first, so that only the CLOSEOUT branch below sets it
            // again; a bill that stays PARTPAYMENT or DRAWED ends with no close-off date.
            loanBill.set("closeoffdate", null);

            // A bill with nothing repaid is DRAWED, even when its outstanding amount is zero,
            // because this test comes first.
            if (repayAmount.compareTo(BigDecimal.ZERO) == 0) {
                drawType = DrawTypeEnum.DRAWED;
            } else if (!isPayLastInst && notRepayAmount.compareTo(BigDecimal.ZERO) == 0) {
                drawType = DrawTypeEnum.ALLPAYMENT;
            } else if (isPayLastInst && notRepayAmount.compareTo(BigDecimal.ZERO) == 0) {
                drawType = DrawTypeEnum.CLOSEOUT;
                // The close-off date is the last interest payment date, not the repayment date.
                loanBill.set("closeoffdate", lastPayInstDate);
                updateIntPlans(loanBill);
            }
        }
        logger.info("loanBillId: {}, drawType: {}", loanBill.getPkValue(), drawType.getValue());
        loanBill.set("drawtype", drawType.getValue());

        final BigDecimal contractRepayAmount = contractBill.getBigDecimal("repayamount");
        final BigDecimal contractLoanAmt = contractBill.getBigDecimal("amount");

        final Set<Long> loanBillIds = contractMap.get(contractBill.getLong("id"));
        // The contract counts as having no open bills when the map has none for it, or when the
        // only open id is this bill's own.
        boolean isAllCloseLoanBill = EmptyUtil.isEmpty(loanBillIds) || loanBillIds.stream().allMatch(l -> l.equals(loanBill.getLong("id")));

        // All four conditions must hold: no other open bills, contract repaid amount equal to
        // contract amount, this bill closed out, and not a cycle loan.
        if (isAllCloseLoanBill
                && contractRepayAmount.compareTo(contractLoanAmt) == 0
                && DrawTypeEnum.CLOSEOUT.getValue().equals(drawType.getValue())
                && !contractBill.getBoolean("iscycleloan")) {
            contractBill.set("contractstatus", LoanContractStatusEnum.CLOSED.getValue());
            // 合同状态为已结清，结清日期=贷款单字段【财务结清日期】
            contractBill.set("closeoffdate", loanBill.get("closeoffdate"));
        } else if (LoanContractStatusEnum.CLOSED.getValue().equals(contractBill.getString("contractstatus"))) {
            contractBill.set("contractstatus", LoanContractStatusEnum.EXECUTING.getValue());
            contractBill.set("closeoffdate", null);
        }
    }

    private void updateIntPlans(DynamicObject loanBill) {
        DynamicObjectCollection intPlans = loanBill.getDynamicObjectCollection("interest_entry");
        // 保留已付息记录，删除未付息记录
        // The loop walks backwards so that removing a row does not shift the rows still to be
        // visited.
        for (int i = intPlans.size() - 1; i >= 0; i--) {
            DynamicObject intPlan = intPlans.get(i);
            if (intPlan.getInt("intstate") == 0) {
                intPlans.remove(i);
            }
        }
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        // Any re-save qualifies; otherwise only write types that write repayment and interest
        // amounts do.
        return param.isReSaveLoan() || LoanWBTypeEnum.isWriteRepayAndIntAmt(param.getLoanWBType());
    }

}

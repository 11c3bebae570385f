/*
 * Refreshes the rate reset data of loan bills once a write-back event passes the filter. The batch
 * write first updates the rate adjust list, using the write type and whether the call came from a
 * schedule. It then updates the rate reset points. doFiter holds the conditions, tested in order,
 * under which a bill needs this refresh.
 */
package kd.tmc.cfm.common.service.writeback;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.cfm.common.helper.CfmRateAdjustHelper;
import kd.tmc.cfm.common.helper.RateAdjustHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanBillRateAdjustWriteService extends AbstractLoanBillWriteService {

    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        doWrite(Collections.singletonList(loanBill), param);
    }

    @Override
    public void doWrite(List<DynamicObject> loanBills, final LoanWriteParam param) {
        logger.info("更新汇率重置列表, param: {}", param);
        CfmRateAdjustHelper.updateRateAdjustList(loanBills, param.getLoanWBType(), param.isFromSch());
        CfmBillSDKHelper.updateLoanRateResetPointImpl(loanBills);
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        if (param.isReSaveLoan()) {
            return true;
        }
        LoanWBTypeEnum loanWbType = param.getLoanWBType();
        // Write types that isNotPreInterest rejects never trigger a rate refresh, unless the call
        // is a re-save.
        if (!LoanWBTypeEnum.isNotPreInterest(loanWbType)) {
            return false;
        }

        // A free-rate bill with no rate adjustment entries has nothing to reset.
        if (isFreeRate(loanBill) && !RateAdjustHelper.isHasAdjust(loanBill)) {
            return false;
        }

        DynamicObject productFactory = loanBill.getDynamicObject("productfactory");
        // A bill with no product factory is treated as one that calculates interest; only an
        // explicit false flag excludes it.
        boolean isCallInt = EmptyUtil.isEmpty(productFactory) || productFactory.getBoolean("iscallint");
        if (!isCallInt) {
            return false;
        }

        // An interest write qualifies only when the bill's rate adjust style is after-interest.
        boolean isAfterIntAudit = LoanWBTypeEnum.INTEREST == loanWbType && RateAdjustStyleEnum.isAfterint(loanBill.getString("rateadjuststyle"));
        // No-fixed-term bills also qualify on repayment and interest writes, since both can shift
        // their expiry.
        boolean isNoFixedTerm = loanBill.getBoolean("isnofixedterm") && (LoanWBTypeEnum.REPAYMENT == loanWbType || LoanWBTypeEnum.INTEREST == loanWbType);

        // A bill that passed every check above still needs one of these triggers to qualify.
        return LoanWBTypeEnum.isWriteRepayPlan(loanWbType) || LoanWBTypeEnum.EXTEND == loanWbType || isAfterIntAudit || isNoFixedTerm;
    }

}

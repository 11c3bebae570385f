package kd.tmc.cfm.common.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CfmBillSDKHelper {

    /**
     * Sets each bill's resetpoint to the earliest rate adjust effectdate after its endinstdate
     * (after its startintdate when endinstdate is empty), or empties it when there is none.
     */
    public static void updateLoanRateResetPointImpl(List<DynamicObject> loanBills) {
        for (DynamicObject loanBill : loanBills) {
            Date endInstDate = loanBill.getDate("endinstdate");
            Date fromDate = endInstDate != null ? endInstDate : loanBill.getDate("startintdate");
            loanBill.set("resetpoint", loanBill.getDynamicObjectCollection("rateadjust_entry").stream()
                    .map(a -> a.getDate("effectdate")).filter(d -> d != null && (fromDate == null || d.after(fromDate)))
                    .min(Date::compareTo).orElse(null));
        }
    }
}

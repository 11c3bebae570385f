package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class RateAdjustHelper {

    /**
     * True when the loan bill has a rate adjust row.
     */
    public static boolean isHasAdjust(DynamicObject loanBill) {
        return !loanBill.getDynamicObjectCollection("rateadjust_entry").isEmpty();
    }
}

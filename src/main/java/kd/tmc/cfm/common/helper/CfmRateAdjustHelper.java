package kd.tmc.cfm.common.helper;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class CfmRateAdjustHelper {

    /**
     * Orders each bill's rate adjust rows by adjustdate and drops those after its expiredate. On an
     * interest write of an after-interest bill, a row takes effect on the first interest plan date
     * on or after its adjust date (the adjust date when none); otherwise an empty effectdate becomes
     * the adjust date. On a scheduled run, loanrate becomes the rate of the last row in effect today.
     */
    public static void updateRateAdjustList(List<DynamicObject> loanBills, LoanWBTypeEnum loanWBType, boolean isFromSch) {
        Date today = DateUtils.getCurrentDate();
        for (DynamicObject loanBill : loanBills) {
            DynamicObjectCollection adjusts = loanBill.getDynamicObjectCollection("rateadjust_entry");
            adjusts.sort(Comparator.comparing(a -> a.getDate("adjustdate")));
            Date expireDate = loanBill.getDate("expiredate");
            adjusts.removeIf(a -> expireDate != null && a.getDate("adjustdate").after(expireDate));
            boolean isAfterInt = LoanWBTypeEnum.INTEREST == loanWBType
                    && RateAdjustStyleEnum.isAfterint(loanBill.getString("rateadjuststyle"));
            for (DynamicObject adjust : adjusts) {
                Date adjustDate = adjust.getDate("adjustdate");
                if (isAfterInt) {
                    adjust.set("effectdate", loanBill.getDynamicObjectCollection("interest_entry").stream()
                            .map(i -> i.getDate("interesdate")).filter(d -> !d.before(adjustDate))
                            .min(Date::compareTo).orElse(adjustDate));
                } else if (adjust.getDate("effectdate") == null) {
                    adjust.set("effectdate", adjustDate);
                }
            }
            if (isFromSch) {
                adjusts.stream().filter(a -> !a.getDate("effectdate").after(today)).reduce((a, b) -> b)
                        .ifPresent(a -> loanBill.set("loanrate", a.getBigDecimal("adjustrate")));
            }
        }
    }
}

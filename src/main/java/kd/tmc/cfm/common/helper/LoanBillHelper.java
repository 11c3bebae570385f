package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;

public class LoanBillHelper {

    /**
     * The rate to the contract's currency; ONE when the bill has none.
     */
    public static BigDecimal getConvertRate(DynamicObject loanBill) {
        BigDecimal convertRate = loanBill.getBigDecimal("convertrate");
        return convertRate.signum() == 0 ? BigDecimal.ONE : convertRate;
    }

    public static boolean isYkx(DynamicObject loanBill) {
        return SettleIntModeEnum.isYkx(loanBill.getString("settleintmode"));
    }

    /**
     * True when the bill's interest is paid with its principal.
     */
    public static boolean isHbfx(DynamicObject loanBill) {
        String repaymentWay = loanBill.getString("repaymentway");
        return RepaymentWayEnum.isHbfx(repaymentWay) || RepaymentWayEnum.isBqhblsbq(repaymentWay)
                || RepaymentWayEnum.isDqhblsbq(repaymentWay);
    }

    /**
     * True on an interest write when intBills holds an interest bill of this loan bill.
     */
    public static boolean isFuxi(DynamicObject loanBill, String loanWBType, DynamicObjectCollection intBills) {
        return LoanWBTypeEnum.INTEREST.getValue().equals(loanWBType)
                && intBills.stream().anyMatch(b -> b.getLong("loanbill.id") == loanBill.getLong("id"));
    }

    /**
     * The roll period of a no-fixed-term bill as text, e.g. "0y6m0d".
     */
    public static String getTermYMDByNoFixed(DynamicObject loanBill) {
        return loanBill.getInt("termyear") + "y" + loanBill.getInt("termmonth") + "m" + loanBill.getInt("termday") + "d";
    }

    /**
     * startDate plus the years, months and days of termYmd.
     */
    public static Date getExpireDateByNoFixed(DynamicObject loanBill, Date startDate, String termYmd) {
        String[] ymd = termYmd.split("[ymd]");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.YEAR, Integer.parseInt(ymd[0]));
        calendar.add(Calendar.MONTH, Integer.parseInt(ymd[1]));
        calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(ymd[2]));
        return calendar.getTime();
    }
}

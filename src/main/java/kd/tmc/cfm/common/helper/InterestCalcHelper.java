/*
 * Computes a loan bill's remaining interest without writing to the bill. callIntPlan fixes the
 * date window, getInterestDates splits it into periods, and calcPeriod walks every day of a
 * period. Within a period, days with the same balance (getBalance) and rate (getRate) are grouped
 * into one detail. calcInt prices each detail on a 360-day basis, and the running total is
 * threaded through each period and detail.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.fbp.common.enums.IntTypeEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

public class InterestCalcHelper {

    /**
     * Rates are in percent, so calcInt divides by 360 × 100 = 36000.
     */
    private static final int BASIS_DAY = 360;

    /**
     * Calculates a loan bill's interest from the day after its endinstdate (from its startintdate
     * when that is empty) up to its expiredate, one period per interest date. Returns the total
     * interest and the periods.
     */
    public static Pair<BigDecimal, List<IntBillExtInfo>> callIntPlan(DynamicObject loanBill) {
        Date endInstDate = loanBill.getDate("endinstdate");
        // Interest through endinstdate counts as settled, so 2026-03-20 gives a start of
        // 2026-03-21.
        Date startDate = endInstDate != null ? DateUtils.getNextDay(endInstDate, 1) : loanBill.getDate("startintdate");
        Date endDate = loanBill.getDate("expiredate");
        List<IntBillExtInfo> intBills = new ArrayList<>();
        BigDecimal totalInt = BigDecimal.ZERO;
        // A missing date, or a start on or after expiredate, yields zero with no periods.
        if (startDate == null || endDate == null || !startDate.before(endDate)) {
            return Pair.of(totalInt, intBills);
        }
        // Only unpaid rows dated strictly after startDate count; a row dated on startDate itself
        // is left out. Each row must have an exrepaymentdate, since calling after on null throws.
        List<DynamicObject> repayPlans = loanBill.getDynamicObjectCollection("repayplan_entry").stream()
                .filter(p -> RepayStateEnum.isUnpay(p.getString("repaystate")) && p.getDate("exrepaymentdate").after(startDate))
                .collect(Collectors.toList());
        // Each period begins on the previous interest date, because calcPeriod ends a period the
        // day before its interest date.
        Date beginDate = startDate;
        for (Date interestDate : getInterestDates(loanBill, startDate, endDate, repayPlans)) {
            IntBillExtInfo intBill = calcPeriod(loanBill, beginDate, interestDate, repayPlans, totalInt);
            totalInt = totalInt.add(intBill.getAmount());
            intBills.add(intBill);
            beginDate = interestDate;
        }
        return Pair.of(totalInt, intBills);
    }

    /**
     * With settle mode GDPLJX and a settle plan: startintdate plus each multiple of the plan's
     * months; else the dates of the unpaid repay plan rows. Only dates after start and before end
     * count; end is always the last one.
     */
    private static TreeSet<Date> getInterestDates(DynamicObject loanBill, Date startDate, Date endDate,
                                                  List<DynamicObject> repayPlans) {
        // The TreeSet keeps dates sorted and drops duplicates, so a repay date equal to endDate
        // appears once.
        TreeSet<Date> interestDates = new TreeSet<>();
        DynamicObject settledPlan = loanBill.getDynamicObject("interestsettledplan");
        if (SettleIntModeEnum.isGdpljx(loanBill.getString("settleintmode")) && settledPlan != null) {
            int months = settledPlan.getInt("months");
            Calendar calendar = Calendar.getInstance();
            // A months value of zero or less skips the loop.
            for (int n = 1; months > 0; n++) {
                // Each date is recomputed from startintdate instead of being added up. Jan 31 plus
                // one month gives Feb 28, and plus two gives Mar 31, not Mar 28.
                calendar.setTime(loanBill.getDate("startintdate"));
                calendar.add(Calendar.MONTH, n * months);
                Date date = calendar.getTime();
                if (!date.before(endDate)) {
                    break;
                }
                // Dates on or before startDate are skipped while the loop continues. That is why
                // 2026-01-01 + 3 months = 2026-04-01 counts after a start of 2026-03-21.
                if (date.after(startDate)) {
                    interestDates.add(date);
                }
            }
        } else {
            repayPlans.stream().map(p -> p.getDate("exrepaymentdate")).filter(d -> d.before(endDate))
                    .forEach(interestDates::add);
        }
        interestDates.add(endDate);
        return interestDates;
    }

    /**
     * One period, from beginDate to the day before interestDate, with a detail for each stretch
     * of equal balance and rate; lastTotalInt is the calculation's total before this period.
     */
    private static IntBillExtInfo calcPeriod(DynamicObject loanBill, Date beginDate, Date interestDate,
                                             List<DynamicObject> repayPlans, BigDecimal lastTotalInt) {
        IntBillExtInfo intBill = new IntBillExtInfo();
        intBill.setBizDate(interestDate);
        intBill.setBeginDate(beginDate);
        intBill.setEndDate(DateUtils.getNextDay(interestDate, -1));
        List<IntBillDetailExtInfo> details = intBill.getExtDetails();
        IntBillDetailExtInfo detail = null;
        // Walks one day at a time, so a period of N days costs N balance and rate lookups.
        for (Date day = beginDate; !day.after(intBill.getEndDate()); day = DateUtils.getNextDay(day, 1)) {
            BigDecimal principle = getBalance(loanBill, repayPlans, day);
            BigDecimal rate = getRate(loanBill, day);
            // compareTo makes 3.6 and 3.60 equal, so a difference in scale alone does not open a
            // new detail.
            if (detail == null || detail.getPrinciple().compareTo(principle) != 0 || detail.getRate().compareTo(rate) != 0) {
                detail = new IntBillDetailExtInfo();
                detail.setSeq(details.size() + 1);
                detail.setBeginDate(day);
                detail.setPrinciple(principle);
                detail.setRate(rate);
                details.add(detail);
            }
            detail.setEndDate(day);
            detail.setDays(detail.getDays() + 1);
        }
        // beginconfirmdate is the detail's first day minus lookdays; for example, 2026-04-01 with
        // 5 lookdays gives 2026-03-27.
        int lookDays = loanBill.getInt("lookdays");
        BigDecimal floatRate = loanBill.getBigDecimal("floatrate");
        for (IntBillDetailExtInfo d : details) {
            BigDecimal amount = calcInt(d.getPrinciple(), d.getRate(), d.getDays());
            // floatInt prices the float rate on the same principal and days. The benchmark share
            // is what remains of the amount.
            BigDecimal floatInt = calcInt(d.getPrinciple(), floatRate, d.getDays());
            d.setBasisDay(BASIS_DAY);
            d.setAmount(amount);
            d.setIntType(IntTypeEnum.NORMAL);
            d.setFloatRate(floatRate);
            d.setFloatInt(floatInt);
            d.setBenchmarkInt(amount.subtract(floatInt));
            d.setLastTotalInt(lastTotalInt);
            // lastTotalInt is a local copy, so callIntPlan keeps its own total by adding the
            // period amount.
            lastTotalInt = lastTotalInt.add(amount);
            d.setCurTotalInt(lastTotalInt);
            d.setBeginConfirmDate(DateUtils.getNextDay(d.getBeginDate(), -lookDays));
            d.setConfirmDays(lookDays);
            intBill.setAmount(intBill.getAmount().add(amount));
        }
        return intBill;
    }

    private static BigDecimal calcInt(BigDecimal principle, BigDecimal rate, int days) {
        // Rounds HALF_UP to cents per detail; for example, 400000 × 3.6 × 10 / 36000 = 400.00.
        return principle.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(BASIS_DAY * 100L), 2, RoundingMode.HALF_UP);
    }

    /**
     * notrepayamount less the exdrawamount of each unpaid repay plan row dated on or before day.
     */
    private static BigDecimal getBalance(DynamicObject loanBill, List<DynamicObject> repayPlans, Date day) {
        BigDecimal balance = loanBill.getBigDecimal("notrepayamount");
        for (DynamicObject repayPlan : repayPlans) {
            // A row reduces the balance from its own date onward. With 400000 outstanding and an
            // unpaid 400000 row on 2026-07-01, the balance is 400000 through 2026-06-30.
            if (!repayPlan.getDate("exrepaymentdate").after(day)) {
                balance = balance.subtract(repayPlan.getBigDecimal("exdrawamount"));
            }
        }
        return balance;
    }

    /**
     * The adjustrate of the last rate adjust row in effect by day (effectdate, else adjustdate),
     * else the bill's loanrate.
     */
    private static BigDecimal getRate(DynamicObject loanBill, Date day) {
        // reduce keeps the last matching row in collection order. That is the latest by date when
        // the rows are sorted, as CfmRateAdjustHelper.updateRateAdjustList leaves them.
        return loanBill.getDynamicObjectCollection("rateadjust_entry").stream()
                .filter(a -> !(a.getDate("effectdate") != null ? a.getDate("effectdate") : a.getDate("adjustdate")).after(day))
                .reduce((a, b) -> b).map(a -> a.getBigDecimal("adjustrate")).orElse(loanBill.getBigDecimal("loanrate"));
    }
}

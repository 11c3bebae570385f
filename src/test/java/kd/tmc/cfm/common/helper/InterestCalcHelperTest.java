/*
 * Tests InterestCalcHelper.callIntPlan, which returns a loan bill's total plan interest together
 * with its periods. The first test splits monthly periods on a repayment and a rate change; the
 * second checks where periods start and which plan rows count.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.common.TestBills.d;
import static kd.tmc.cfm.common.TestBills.n;
import static kd.tmc.cfm.common.TestBills.newLoanBill;
import static kd.tmc.cfm.common.TestBills.row;
import static kd.tmc.cfm.common.TestBills.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class InterestCalcHelperTest {

    @Test
    void settlePlanPeriodsSplitOnBalanceAndRateChanges() {
        // A monthly settle plan with lookdays 2 and float rate 0.6 on a loan of 1000 at 3.6 that
        // runs until 2026-03-01.
        DynamicObject loanBill = with(newLoanBill("2026-01-01", "3.6"), "expiredate", d("2026-03-01"),
                "notrepayamount", n("1000"), "floatrate", n("0.6"), "lookdays", 2, "settleintmode", "gdpljx",
                "interestsettledplan", with(new DynamicObject(), "months", 1));
        // The open 400 repayment cuts the principal to 600 from 01-16, and the rate moves to 7.2
        // from its effectdate 02-11.
        row(loanBill, "repayplan_entry", "exrepaymentdate", d("2026-01-16"), "exdrawamount", n("400"), "repaystate", "0");
        row(loanBill, "rateadjust_entry", "adjustdate", d("2026-02-10"), "effectdate", d("2026-02-11"), "adjustrate", n("7.2"));

        Pair<BigDecimal, List<IntBillExtInfo>> result = InterestCalcHelper.callIntPlan(loanBill);

        List<IntBillExtInfo> periods = result.getValue();
        assertEquals("5.22", result.getKey().toPlainString());
        assertEquals(List.of(d("2026-02-01"), d("2026-03-01")), periods.stream().map(IntBillExtInfo::getBizDate).collect(Collectors.toList()));
        assertEquals(d("2026-02-28"), periods.get(1).getEndDate());
        // Each amount is days × principal × rate / 100 / 360, e.g. 15 × 1000 × 3.6 / 100 / 360 =
        // 1.50 for Jan 1–15. The total 5.22 is 1.50 + 0.96 + 0.60 + 2.16.
        assertEquals("[15 1000 3.6 1.50, 16 600 3.6 0.96]", details(periods.get(0)));
        // February splits at the rate change: 10 days up to 02-10 at 3.6, then 18 days to the
        // 02-28 end at 7.2.
        assertEquals("[10 600 3.6 0.60, 18 600 7.2 2.16]", details(periods.get(1)));
        assertEquals("2.76", periods.get(1).getAmount().toPlainString());
        IntBillDetailExtInfo last = periods.get(1).getExtDetails().get(1);
        assertEquals(2, last.getSeq());
        assertEquals(d("2026-02-11"), last.getBeginDate());
        // The float part is 18 × 600 × 0.6 / 100 / 360 = 0.18, and the benchmark part is the rest
        // of 2.16.
        assertEquals("0.18 1.98 3.06 5.22", last.getFloatInt() + " " + last.getBenchmarkInt() + " "
                + last.getLastTotalInt() + " " + last.getCurTotalInt());
        assertEquals(d("2026-02-09"), last.getBeginConfirmDate());
    }

    private String details(IntBillExtInfo period) {
        return period.getExtDetails().stream().map(x -> x.getDays() + " " + x.getPrinciple() + " " + x.getRate() + " " + x.getAmount())
                .collect(Collectors.toList()).toString();
    }

    @Test
    void repayPlanPeriodsStartAfterPaidInterestAndNeedTimeLeft() {
        // Interest is paid through 01-31, so the first period starts on 02-01.
        DynamicObject loanBill = with(newLoanBill("2026-01-01", "3.6"), "endinstdate", d("2026-01-31"),
                "expiredate", d("2026-04-01"), "notrepayamount", n("1000"));
        // The 01-20 row lies before that start and leaves the principal at 1000. The 03-01 row has
        // repaystate 1, so it neither ends a period nor cuts the principal.
        row(loanBill, "repayplan_entry", "exrepaymentdate", d("2026-01-20"), "exdrawamount", n("100"), "repaystate", "0");
        row(loanBill, "repayplan_entry", "exrepaymentdate", d("2026-02-15"), "exdrawamount", n("400"), "repaystate", "0");
        row(loanBill, "repayplan_entry", "exrepaymentdate", d("2026-03-01"), "exdrawamount", n("200"), "repaystate", "1");

        List<IntBillExtInfo> periods = InterestCalcHelper.callIntPlan(loanBill).getValue();

        assertEquals(d("2026-02-01"), periods.get(0).getBeginDate());
        assertEquals(List.of(d("2026-02-15"), d("2026-04-01")), periods.stream().map(IntBillExtInfo::getBizDate).collect(Collectors.toList()));
        assertEquals("[14 1000 3.6 1.40]", details(periods.get(0)));
        // 45 days from 02-15 to 04-01 on 600 give 45 × 0.06 = 2.70.
        assertEquals("[45 600 3.6 2.70]", details(periods.get(1)));

        // With interest paid through 03-31 and expiry on 04-01, the plan is empty and the total is
        // zero.
        loanBill.set("endinstdate", d("2026-03-31"));
        Pair<BigDecimal, List<IntBillExtInfo>> none = InterestCalcHelper.callIntPlan(loanBill);
        assertTrue(none.getValue().isEmpty());
        assertEquals(BigDecimal.ZERO, none.getKey());
    }
}

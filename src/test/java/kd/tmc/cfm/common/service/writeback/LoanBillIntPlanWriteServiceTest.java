/*
 * Tests the interest-plan write-back. doWrite rebuilds a loan bill's interest_entry rows and the
 * bill and contract interest totals from the calculated plan, from audited interest bills and from
 * hand-entered rows; the result depends on the write type, repayment way, settle mode and loan
 * type. doFiter decides which bills it runs for.
 */
package kd.tmc.cfm.common.service.writeback;

import static kd.tmc.cfm.common.TestBills.d;
import static kd.tmc.cfm.common.TestBills.n;
import static kd.tmc.cfm.common.TestBills.newLoanBill;
import static kd.tmc.cfm.common.TestBills.row;
import static kd.tmc.cfm.common.TestBills.store;
import static kd.tmc.cfm.common.TestBills.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.example.LoanBillWriteBackExample;
import org.junit.jupiter.api.Test;

class LoanBillIntPlanWriteServiceTest {

    /**
     * Both constants leave the second and third LoanWriteParam flags false.
     */
    private static final LoanWriteParam INTEREST = new LoanWriteParam(LoanWBTypeEnum.INTEREST, false, false);
    private static final LoanWriteParam REPAYMENT = new LoanWriteParam(LoanWBTypeEnum.REPAYMENT, false, false);
    private final LoanBillIntPlanWriteService service = new LoanBillIntPlanWriteService();

    @Test
    void interestWriteRebuildsPlansAndContractTotals() {
        List<DynamicObject> loanBills = LoanBillWriteBackExample.fillStore();
        DynamicObject calculated = loanBills.get(0);
        DynamicObject contract = calculated.getDynamicObject("loancontractbill");

        service.doWrite(loanBills, INTEREST);

        // The first bill keeps its paid 03-21 row and gets two unpaid calculated rows.
        assertEquals("[0321 3040.00 1, 0401 440.00 0, 0701 3982.22 0]", plan(calculated));
        assertEquals("[0801 6400.00 0, 0201 6471.11 0]", plan(loanBills.get(1)));
        // calculaterateamount is the unpaid sum, 440.00 + 3982.22 = 4422.22; payinterestamount is
        // the paid row, 3040.00.
        assertEquals("4422.22 3040.00", calculated.getBigDecimal("calculaterateamount") + " " + calculated.getBigDecimal("payinterestamount"));
        // The contract's unpaid interest also counts the second bill's rows: 4422.22 + 6400.00 +
        // 6471.11 = 17293.33.
        assertEquals("3040.00 17293.33", contract.getBigDecimal("payinterestamount") + " " + contract.getBigDecimal("notpayinterestamount"));

        // Rewriting only the first bill still takes in the second bill's new convertrate: 4422.22
        // + 2 × 12871.11 = 30164.44.
        loanBills.get(1).set("convertrate", n("2"));
        service.doWrite(calculated, INTEREST);
        assertEquals("3040.00 30164.44", contract.getBigDecimal("payinterestamount") + " " + contract.getBigDecimal("notpayinterestamount"));
    }

    @Test
    void handPlanTakesAuditedInterestBillsAsPaidRows() {
        // Under REPAYMENT this hand plan keeps its entered amounts; under INTEREST the open row is
        // recalculated.
        DynamicObject loanBill = with(newLoanBill("2026-01-01", "3.6"), "handinstplan", true,
                "expiredate", d("2026-12-01"), "notrepayamount", n("1000"));
        for (String date : List.of("2026-06-01", "2026-09-01", "2026-12-01")) {
            row(loanBill, "interest_entry", "interesdate", d(date), "interestcalamount", n("9"), "intstate", 0);
        }
        // Of the three stored bills, only the audited bill without ispreint (50) shows up as paid;
        // the saved bill (billstatus A) and the prepaid bill do not.
        store("cfm_intbill", loanBill, "2026-09-01", "convertintamt", n("50"));
        store("cfm_intbill", loanBill, "2026-12-01", "convertintamt", n("60"), "billstatus", "A");
        store("cfm_intbill", loanBill, "2026-10-01", "convertintamt", n("70"), "ispreint", true);

        service.doWrite(loanBill, REPAYMENT);
        // The 06-01 row before the paid date is gone, 09-01 shows the paid 50 with state 1, and
        // 12-01 keeps the entered 9.
        assertEquals("[0901 50 1, 1201 9 0]", plan(loanBill));
        assertEquals("9 50", loanBill.getBigDecimal("calculaterateamount") + " " + loanBill.getBigDecimal("payinterestamount"));

        service.doWrite(loanBill, INTEREST);
        // 33.40 matches 1000 at 3.6 over the 334 days from 2026-01-01 to 2026-12-01, divided by
        // 360.
        assertEquals("[0901 50 1, 1201 33.40 0]", plan(loanBill));
    }

    @Test
    void singleBillCallRebuildsFromGivenCalculation() {
        DynamicObject loanBill = LoanBillWriteBackExample.fillStore().get(0);
        // Given a ready calculation and false, the rows match the INTEREST write, while
        // calculaterateamount reads 0 rather than 4422.22.
        service.loanBillWriteBack(InterestCalcHelper.callIntPlan(loanBill), loanBill, false);
        assertEquals("[0321 3040.00 1, 0401 440.00 0, 0701 3982.22 0]", plan(loanBill));
        assertEquals(n("0"), loanBill.getBigDecimal("calculaterateamount"));
    }

    @Test
    void principalWithInterestPeriodsAlreadyPaidAreSkipped() {
        // On 1000 at 3.6 with 500 repaid on 04-01, the 04-01 row holds 90 days on 1000 = 9.00 and
        // 07-01 holds 91 days on 500 = 4.55. For dqhblsbq, interest paid through 04-01 drops the
        // 04-01 row while 03-31 keeps it. bqhbdqhx keeps the row. For hbfx, a stored audited bill
        // of 5 shows the row as paid.
        assertEquals("[0701 4.55 0]", planAfterWrite("dqhblsbq", "2026-04-01", false));
        assertEquals("[0401 9.00 0, 0701 4.55 0]", planAfterWrite("dqhblsbq", "2026-03-31", false));
        assertEquals("[0401 9.00 0, 0701 4.55 0]", planAfterWrite("bqhbdqhx", "2026-04-01", false));
        assertEquals("[0401 5 1, 0701 4.55 0]", planAfterWrite("hbfx", null, true));
    }

    /**
     * Builds a loan from 2026-01-01 to 2026-07-01 with one open interest row and one 500 repayment
     * on 04-01, then runs a REPAYMENT write.
     */
    private String planAfterWrite(String repaymentWay, String lastPayInstDate, boolean paid) {
        DynamicObject loanBill = with(newLoanBill("2026-01-01", "3.6"), "repaymentway", repaymentWay,
                "expiredate", d("2026-07-01"), "notrepayamount", n("1000"));
        if (lastPayInstDate != null) {
            loanBill.set("lastpayinstdate", d(lastPayInstDate));
        }
        if (paid) {
            store("cfm_intbill", loanBill, "2026-04-01", "convertintamt", n("5"));
        }
        row(loanBill, "interest_entry", "interesdate", d("2026-04-01"), "intstate", 0);
        row(loanBill, "repayplan_entry", "exrepaymentdate", d("2026-04-01"), "exdrawamount", n("500"), "repaystate", "0");
        service.doWrite(loanBill, REPAYMENT);
        return plan(loanBill);
    }

    @Test
    void settleModeRepayWayAndLoanTypeShapeTheCalculatedPlan() {
        // Under ykx, the first row is dated at the start and holds 90 days on 1000 = 9.00 with
        // intway prepayint. The 07-01 row holds the following 91 days = 9.10, because the
        // repayment row has no amount.
        DynamicObject ykx = with(newLoanBill("2026-01-01", "3.6"), "settleintmode", "ykx",
                "expiredate", d("2026-07-01"), "notrepayamount", n("1000"));
        row(ykx, "repayplan_entry", "exrepaymentdate", d("2026-04-01"), "repaystate", "0");
        service.doWrite(ykx, REPAYMENT);
        assertEquals("[0101 9.00 0, 0701 9.10 0]", plan(ykx));
        assertEquals("prepayint", ykx.getDynamicObjectCollection("interest_entry").get(0).getString("intway"));

        DynamicObject debx = with(newLoanBill("2026-01-01", "3.6"), "repaymentway", "debx",
                "expiredate", d("2026-07-01"), "notrepayamount", n("1000"));
        row(debx, "repayplan_entry", "exrepaymentdate", d("2026-04-01"), "exdrawamount", n("300"), "repaystate", "0");
        row(debx, "repayplan_entry", "exrepaymentdate", d("2026-07-01"), "exdrawamount", n("700"), "repaystate", "0");
        service.doWrite(debx, new LoanWriteParam(LoanWBTypeEnum.REPAYPLAN, false, false));
        // A REPAYPLAN write gives each debx plan row the balance owed before it: 1000, then 1000 −
        // 300 = 700.
        assertEquals(List.of(n("1000"), n("700")), debx.getDynamicObjectCollection("repayplan_entry").stream()
                .map(p -> p.getBigDecimal("enotrepayamount")).collect(Collectors.toList()));

        // A finlease bill, and a bond bill in saved status with gdpljx, both keep their entered
        // row of 8 unchanged.
        DynamicObject finLease = with(newLoanBill("2026-01-01", "3.6"), "loantype", "finlease", "expiredate", d("2026-07-01"));
        DynamicObject bond = with(newLoanBill("2026-01-01", "3.6"), "loantype", "bond", "billstatus", "A",
                "settleintmode", "gdpljx", "expiredate", d("2026-07-01"));
        for (DynamicObject loanBill : List.of(finLease, bond)) {
            row(loanBill, "interest_entry", "interesdate", d("2026-03-01"), "interestcalamount", n("8"), "intstate", 0);
            service.doWrite(loanBill, REPAYMENT);
            assertEquals("[0301 8 0]", plan(loanBill));
        }
    }

    @Test
    void filterFollowsWriteTypeRateAndFactory() {
        DynamicObject loanBill = newLoanBill("2026-01-01", "3.6");
        // With the second flag set even PREINTEREST passes. Without it, PREINTEREST fails and
        // REPAYMENT passes, but an iscallint-false factory or a zero rate without a rate
        // adjustment row makes it fail.
        assertTrue(service.doFiter(loanBill, new LoanWriteParam(LoanWBTypeEnum.PREINTEREST, true, false)));
        assertFalse(service.doFiter(loanBill, new LoanWriteParam(LoanWBTypeEnum.PREINTEREST, false, false)));
        assertTrue(service.doFiter(loanBill, REPAYMENT));
        loanBill.set("productfactory", with(new DynamicObject(), "iscallint", false));
        assertFalse(service.doFiter(loanBill, REPAYMENT));
        DynamicObject freeRate = newLoanBill("2026-01-01", "0");
        assertFalse(service.doFiter(freeRate, REPAYMENT));
        row(freeRate, "rateadjust_entry", "adjustdate", d("2026-02-01"));
        assertTrue(service.doFiter(freeRate, REPAYMENT));
    }

    /**
     * Renders each interest_entry row as "MMdd amount intstate".
     */
    private String plan(DynamicObject loanBill) {
        SimpleDateFormat monthDay = new SimpleDateFormat("MMdd");
        return loanBill.getDynamicObjectCollection("interest_entry").stream().map(i -> monthDay.format(i.getDate("interesdate"))
                + " " + i.getBigDecimal("interestcalamount") + " " + i.getString("intstate")).collect(Collectors.toList()).toString();
    }
}

/*
 * Tests the no-fixed-term write-back, which sets a bill's term text, expiredate and repayment plan
 * dates from a start point. The start point is the latest of the start date and the bizdates of
 * audited repayment and interest bills. The last open plan row can move to the expiry, depending
 * on the repayment way.
 */
package kd.tmc.cfm.common.service.writeback;

import static kd.tmc.cfm.common.TestBills.d;
import static kd.tmc.cfm.common.TestBills.newLoanBill;
import static kd.tmc.cfm.common.TestBills.row;
import static kd.tmc.cfm.common.TestBills.store;
import static kd.tmc.cfm.common.TestBills.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.example.LoanBillWriteBackExample;
import org.junit.jupiter.api.Test;

class LoanBillNoFixedTermWriteServiceTest {

    private static final LoanWriteParam REPAYMENT = new LoanWriteParam(LoanWBTypeEnum.REPAYMENT, false, false);
    private final LoanBillNoFixedTermWriteService service = new LoanBillNoFixedTermWriteService();

    @Test
    void repaymentRollsTermFromLastRepayment() {
        // The example bill is expected to get term 0y6m0d, expiry 2026-09-30, and a plan ending on
        // that expiry after its 2026-03-31 row.
        DynamicObject loanBill = LoanBillWriteBackExample.fillStore().get(0);

        assertTrue(service.doFiter(loanBill, REPAYMENT));
        service.doWrite(List.of(loanBill), REPAYMENT);

        assertEquals("0y6m0d", loanBill.getString("term"));
        assertEquals(d("2026-09-30"), loanBill.getDate("expiredate"));
        assertEquals(List.of(d("2026-03-31"), d("2026-09-30")), repayDates(loanBill));
    }

    @Test
    void startPointIsLatestOfStartIntDateAndAuditedBills() {
        // From 2026-01-01, adding 1 year, 2 months and 3 days gives 2027-03-04.
        DynamicObject loanBill = with(newLoanBill("2026-01-01", "3.6"), "termyear", 1, "termmonth", 2, "termday", 3);
        service.doWrite(loanBill, REPAYMENT);
        assertEquals("1y2m3d", loanBill.getString("term"));
        assertEquals(d("2027-03-04"), loanBill.getDate("expiredate"));

        // The audited bills of 03-01 and 04-01 move the start to 04-01, and the saved bill of
        // 05-01 is ignored, so the expiry is 2026-04-01 + 1y2m3d = 2027-06-04.
        store("cfm_repaymentbill", loanBill, "2026-03-01");
        store("cfm_intbill", loanBill, "2026-04-01");
        store("cfm_intbill", loanBill, "2026-05-01", "billstatus", "A");
        service.doWrite(loanBill, REPAYMENT);
        assertEquals(d("2027-06-04"), loanBill.getDate("expiredate"));

        // A later audited repayment on 06-01 moves the start again, giving 2027-08-04.
        store("cfm_repaymentbill", loanBill, "2026-06-01");
        service.doWrite(loanBill, REPAYMENT);
        assertEquals(d("2027-08-04"), loanBill.getDate("expiredate"));
    }

    @Test
    void lastUnpaidRowTakesExpiryWhenAloneOrForBqWays() {
        // With a six-month term the expiry is 07-01. Two open debx rows stay as they are. For
        // bqhblsbq and bqhbdqhx the last open row moves to the expiry. For debx with 03-01 paid,
        // the only open row, 02-01, moves to 07-01.
        assertEquals(List.of(d("2026-02-01"), d("2026-03-01")), repayDatesAfterWrite("debx", "0", "0"));
        assertEquals(List.of(d("2026-02-01"), d("2026-07-01")), repayDatesAfterWrite("bqhblsbq", "0", "0"));
        assertEquals(List.of(d("2026-02-01"), d("2026-07-01")), repayDatesAfterWrite("bqhbdqhx", "0", "0"));
        assertEquals(List.of(d("2026-07-01"), d("2026-03-01")), repayDatesAfterWrite("debx", "0", "1"));
    }

    private List<Date> repayDatesAfterWrite(String repaymentWay, String... repayStates) {
        // The month in the date text has one digit, so at most eight states give valid dates.
        DynamicObject loanBill = with(newLoanBill("2026-01-01", "3.6"), "termmonth", 6, "repaymentway", repaymentWay);
        for (int i = 0; i < repayStates.length; i++) {
            row(loanBill, "repayplan_entry", "exrepaymentdate", d("2026-0" + (i + 2) + "-01"), "repaystate", repayStates[i]);
        }
        service.doWrite(loanBill, REPAYMENT);
        return repayDates(loanBill);
    }

    private List<Date> repayDates(DynamicObject loanBill) {
        return loanBill.getDynamicObjectCollection("repayplan_entry").stream().map(p -> p.getDate("exrepaymentdate"))
                .collect(Collectors.toList());
    }

    @Test
    void filterPassesReSavesAndRepaymentOrInterestWritesOfNoFixedTermBills() {
        DynamicObject fixedTerm = newLoanBill("2026-01-01", "3.6");
        DynamicObject noFixedTerm = with(newLoanBill("2026-01-01", "3.6"), "isnofixedterm", true);
        // A fixed-term bill passes only with the second flag set; a no-fixed-term bill passes
        // INTEREST but not REPAYPLAN without that flag.
        assertTrue(service.doFiter(fixedTerm, new LoanWriteParam(LoanWBTypeEnum.REPAYPLAN, true, false)));
        assertFalse(service.doFiter(fixedTerm, REPAYMENT));
        assertTrue(service.doFiter(noFixedTerm, new LoanWriteParam(LoanWBTypeEnum.INTEREST, false, false)));
        assertFalse(service.doFiter(noFixedTerm, new LoanWriteParam(LoanWBTypeEnum.REPAYPLAN, false, false)));
    }
}

/*
 * Tests the rate-adjust write-back, which sets rateadjust_entry effect dates, the bill's
 * resetpoint and, on a run with the third flag set, its loanrate. doFiter selects bills by write
 * type, rate, product factory, rateadjuststyle and no-fixed-term. Under INTEREST writes, an
 * afterint adjustment takes the first interest date after its adjust date.
 */
package kd.tmc.cfm.common.service.writeback;

import static kd.tmc.cfm.common.TestBills.d;
import static kd.tmc.cfm.common.TestBills.n;
import static kd.tmc.cfm.common.TestBills.newLoanBill;
import static kd.tmc.cfm.common.TestBills.row;
import static kd.tmc.cfm.common.TestBills.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.example.LoanBillWriteBackExample;
import org.junit.jupiter.api.Test;

class LoanBillRateAdjustWriteServiceTest {

    private static final LoanWriteParam INTEREST = new LoanWriteParam(LoanWBTypeEnum.INTEREST, false, false);
    private final LoanBillRateAdjustWriteService service = new LoanBillRateAdjustWriteService();

    @Test
    void interestWriteMovesAfterInterestAdjustToNextInterestDate() {
        DynamicObject loanBill = LoanBillWriteBackExample.fillStore().get(0);
        // The first adjustment is expected to take effect on 2026-07-01, which also becomes the
        // resetpoint.
        row(loanBill, "interest_entry", "interesdate", d("2026-07-01"));
        row(loanBill, "interest_entry", "interesdate", d("2026-04-01"));

        assertTrue(service.doFiter(loanBill, INTEREST));
        service.doWrite(List.of(loanBill), INTEREST);

        assertEquals(d("2026-07-01"), loanBill.getDynamicObjectCollection("rateadjust_entry").get(0).getDate("effectdate"));
        assertEquals(d("2026-07-01"), loanBill.getDate("resetpoint"));
    }

    @Test
    void filterChecksWriteTypeRateFactoryAndTrigger() {
        // A plain bill at 3.6 passes REPAYPLAN and EXTEND. It fails INTEREST and REPAYMENT, and
        // fails PREINTEREST unless the second flag is set.
        DynamicObject plain = newLoanBill("2026-01-01", "3.6");
        assertTrue(service.doFiter(plain, new LoanWriteParam(LoanWBTypeEnum.PREINTEREST, true, false)));
        assertFalse(passes(plain, LoanWBTypeEnum.PREINTEREST));
        assertTrue(passes(plain, LoanWBTypeEnum.REPAYPLAN));
        assertTrue(passes(plain, LoanWBTypeEnum.EXTEND));
        assertFalse(passes(plain, LoanWBTypeEnum.INTEREST));
        assertFalse(passes(plain, LoanWBTypeEnum.REPAYMENT));

        DynamicObject freeRate = newLoanBill("2026-01-01", "0");
        // A zero rate fails until any rate adjustment row exists.
        assertFalse(passes(freeRate, LoanWBTypeEnum.REPAYPLAN));
        row(freeRate, "rateadjust_entry", "adjustdate", d("2026-02-01"));
        assertTrue(passes(freeRate, LoanWBTypeEnum.REPAYPLAN));

        // The same factory object stays on the bill, so setting iscallint to true on it changes
        // the result.
        DynamicObject factory = with(new DynamicObject(), "iscallint", false);
        DynamicObject noCallInt = with(newLoanBill("2026-01-01", "3.6"), "productfactory", factory);
        assertFalse(passes(noCallInt, LoanWBTypeEnum.REPAYPLAN));
        factory.set("iscallint", true);
        assertTrue(passes(noCallInt, LoanWBTypeEnum.REPAYPLAN));

        // With afterint style INTEREST passes but REPAYMENT does not; a no-fixed-term bill passes
        // both.
        DynamicObject afterInt = with(newLoanBill("2026-01-01", "3.6"), "rateadjuststyle", "afterint");
        assertTrue(passes(afterInt, LoanWBTypeEnum.INTEREST));
        assertFalse(passes(afterInt, LoanWBTypeEnum.REPAYMENT));

        DynamicObject noFixedTerm = with(newLoanBill("2026-01-01", "3.6"), "isnofixedterm", true);
        assertTrue(passes(noFixedTerm, LoanWBTypeEnum.REPAYMENT));
        assertTrue(passes(noFixedTerm, LoanWBTypeEnum.INTEREST));
    }

    private boolean passes(DynamicObject loanBill, LoanWBTypeEnum type) {
        return service.doFiter(loanBill, new LoanWriteParam(type, false, false));
    }

    @Test
    void scheduledRunOrdersTrimsAndAppliesRowsInEffect() {
        // Rows are added out of order, one lies after the 2100-01-01 expiry, and two have no
        // effectdate. The run sorts the rows, drops the 2101 row and gives a missing effectdate
        // its adjustdate.
        DynamicObject loanBill = with(newLoanBill("2020-01-01", "3.6"), "expiredate", d("2100-01-01"));
        row(loanBill, "rateadjust_entry", "adjustdate", d("2099-01-01"), "adjustrate", n("5.0"));
        row(loanBill, "rateadjust_entry", "adjustdate", d("2020-06-01"), "adjustrate", n("4.2"), "effectdate", d("2020-06-10"));
        row(loanBill, "rateadjust_entry", "adjustdate", d("2101-01-01"), "adjustrate", n("6.0"));
        row(loanBill, "rateadjust_entry", "adjustdate", d("2020-03-01"), "adjustrate", n("3.9"));

        service.doWrite(loanBill, new LoanWriteParam(LoanWBTypeEnum.REPAYPLAN, false, true));

        assertEquals(List.of(d("2020-03-01"), d("2020-06-10"), d("2099-01-01")), effectDates(loanBill));
        // 4.2 is the rate of the last row already in effect, since 2099-01-01 lies ahead;
        // resetpoint is the earliest effect date, 2020-03-01.
        assertEquals(n("4.2"), loanBill.getBigDecimal("loanrate"));
        assertEquals(d("2020-03-01"), loanBill.getDate("resetpoint"));

        // Once interest is paid through 2099-06-01, past every remaining row, an INTEREST write
        // clears the resetpoint.
        loanBill.set("endinstdate", d("2099-06-01"));
        service.doWrite(loanBill, INTEREST);
        assertNull(loanBill.getDate("resetpoint"));
    }

    @Test
    void afterInterestRowWithNoLaterInterestDateTakesItsAdjustDate() {
        DynamicObject loanBill = with(newLoanBill("2026-01-01", "3.6"), "rateadjuststyle", "afterint");
        row(loanBill, "interest_entry", "interesdate", d("2026-04-01"));
        // An EXTEND write keeps the entered effect dates. An INTEREST write moves the 03-01 row to
        // the next interest date, 04-01, while the 05-01 row has no later interest date and takes
        // its own adjust date.
        row(loanBill, "rateadjust_entry", "adjustdate", d("2026-03-01"), "effectdate", d("2026-03-05"));
        row(loanBill, "rateadjust_entry", "adjustdate", d("2026-05-01"), "effectdate", d("2026-05-05"));

        service.doWrite(loanBill, new LoanWriteParam(LoanWBTypeEnum.EXTEND, false, false));
        assertEquals(List.of(d("2026-03-05"), d("2026-05-05")), effectDates(loanBill));

        service.doWrite(loanBill, INTEREST);
        assertEquals(List.of(d("2026-04-01"), d("2026-05-01")), effectDates(loanBill));
    }

    private List<Object> effectDates(DynamicObject loanBill) {
        return loanBill.getDynamicObjectCollection("rateadjust_entry").stream().map(a -> a.getDate("effectdate"))
                .collect(Collectors.toList());
    }
}

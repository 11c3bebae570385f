/*
 * These tests check how LoanBillStatusWriteService writes back status after a repayment, on loan
 * bills and on the contract they reference. Each test builds bills with the TestBills helpers:
 * with sets fields, row adds entry rows, and n and d make numbers and dates. Bills that the
 * service must find are put into the in-memory BusinessDataServiceHelper store, either through
 * LoanBillWriteBackExample.fillStore or save. The test then calls doWrite or doFiter and checks
 * the resulting fields. The stub store is static, so bills saved in one test stay visible to later
 * tests in the same JVM.
 */
package kd.tmc.cfm.common.service.writeback;

import static kd.tmc.cfm.common.TestBills.d;
import static kd.tmc.cfm.common.TestBills.n;
import static kd.tmc.cfm.common.TestBills.newLoanBill;
import static kd.tmc.cfm.common.TestBills.nextId;
import static kd.tmc.cfm.common.TestBills.row;
import static kd.tmc.cfm.common.TestBills.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.example.LoanBillWriteBackExample;
import kd.tmc.fbp.common.util.DateUtils;
import org.junit.jupiter.api.Test;

class LoanBillStatusWriteServiceTest {

    /**
     * Shared repayment parameter with both flags off; the filter test shows that the first flag
     * set to true lets a REPAYPLAN write through.
     */
    private static final LoanWriteParam REPAYMENT = new LoanWriteParam(LoanWBTypeEnum.REPAYMENT, false, false);
    private final LoanBillStatusWriteService service = new LoanBillStatusWriteService();

    @Test
    void finalRepaymentClosesBillAndContract() {
        List<DynamicObject> loanBills = LoanBillWriteBackExample.fillStore();
        DynamicObject loanBill = loanBills.get(0);
        // Marks the contract's other stored bill as closed out, so no other bill keeps the
        // contract open.
        loanBills.get(1).set("drawtype", "closeout");
        with(loanBill, "repayamount", n("600000"), "notrepayamount", n("0"), "lastrepaydate", d("2026-03-21"));
        // One settled interest row on the repay date and one unsettled row after it; the later row
        // is expected to be gone after the write, leaving a single row.
        row(loanBill, "interest_entry", "interesdate", d("2026-03-21"), "intstate", 1);
        row(loanBill, "interest_entry", "interesdate", d("2026-04-01"), "intstate", 0);
        // The contract's lastrate of 9 is expected to stay unchanged, since no open bill is left
        // to supply a newer rate.
        DynamicObject contract = with(loanBill.getDynamicObject("loancontractbill"), "repayamount", n("1000000"), "lastrate", n("9"));

        service.doWrite(List.of(loanBill), REPAYMENT);

        assertEquals("closeout", loanBill.getString("drawtype"));
        assertEquals(d("2026-03-21"), loanBill.getDate("closeoffdate"));
        assertEquals(1, loanBill.getDynamicObjectCollection("interest_entry").size());
        assertEquals("closed", contract.getString("contractstatus"));
        assertEquals(d("2026-03-21"), contract.getDate("closeoffdate"));
        assertEquals(n("9"), contract.getBigDecimal("lastrate"));
    }

    @Test
    void drawTypeFollowsAmountsAndLastRepayDate() {
        // With endinstdate 2026-03-20: 0 repaid and 0 owed gives drawed; 100 repaid and 900 owed
        // gives partpayment; 1000 repaid and 0 owed gives closeout on 03-21 but allpayment on
        // 03-22.
        assertEquals("drawed", write("3.6", "0", "0", "2026-03-21").getString("drawtype"));
        assertEquals("partpayment", write("3.6", "100", "900", "2026-03-21").getString("drawtype"));
        DynamicObject allPaid = write("3.6", "1000", "0", "2026-03-22");
        assertEquals("allpayment", allPaid.getString("drawtype"));
        // The preset closeoffdate of 2026-01-01 is expected to be cleared here, and replaced with
        // lastpayinstdate 03-10 on the closeout case.
        assertNull(allPaid.getDate("closeoffdate"));
        DynamicObject closed = write("3.6", "1000", "0", "2026-03-21");
        assertEquals("closeout", closed.getString("drawtype"));
        assertEquals(d("2026-03-10"), closed.getDate("closeoffdate"));
        // A zero rate closes the bill out with nothing repaid, and today becomes its close-off
        // date.
        DynamicObject freeRate = write("0", "0", "0", "2026-05-01");
        assertEquals("closeout", freeRate.getString("drawtype"));
        assertEquals(DateUtils.getCurrentDate(), freeRate.getDate("closeoffdate"));
    }

    private DynamicObject write(String loanRate, String repaid, String outstanding, String lastRepayDate) {
        // Each call builds a fresh bill. closeoffdate is preset so the asserts can tell a cleared
        // date (null) from one that was rewritten.
        DynamicObject loanBill = with(newLoanBill("2026-01-01", loanRate), "repayamount", n(repaid),
                "notrepayamount", n(outstanding), "endinstdate", d("2026-03-20"), "lastrepaydate", d(lastRepayDate),
                "lastpayinstdate", d("2026-03-10"), "closeoffdate", d("2026-01-01"));
        service.doWrite(loanBill, REPAYMENT);
        return loanBill;
    }

    @Test
    void contractClosesOnlyWhenNoOtherBillIsOpenAndReopensOtherwise() {
        DynamicObject loanBill = with(newLoanBill("2026-01-01", "3.6"), "repayamount", n("1000"),
                "endinstdate", d("2026-03-20"), "lastrepaydate", d("2026-03-20"), "lastpayinstdate", d("2026-03-20"));
        // Repaid 1000 on both bill and contract; the contract starts closed so the test can show
        // it being reopened.
        DynamicObject contract = with(loanBill.getDynamicObject("loancontractbill"), "repayamount", n("1000"),
                "contractstatus", "closed", "closeoffdate", d("2026-01-01"));
        DynamicObject other = LoanBillWriteBackExample.loanBill(nextId(), "T", contract, "2026-02-01", "4.1");
        // Both bills go into the store so the service can see the other, still open bill on the
        // same contract.
        BusinessDataServiceHelper.save("cfm_loanbill", loanBill, other);

        service.doWrite(loanBill, REPAYMENT);
        assertEquals("closeout", loanBill.getString("drawtype"));
        // The other bill is still open, so the contract reopens, loses its close-off date and
        // takes lastrate 4.1 from that bill.
        assertEquals("executing", contract.getString("contractstatus"));
        assertNull(contract.getDate("closeoffdate"));
        assertEquals(n("4.1"), contract.getBigDecimal("lastrate"));

        // The store keeps this very object, so changing it in memory is enough without saving it
        // again.
        other.set("drawtype", "closeout");
        service.doWrite(loanBill, REPAYMENT);
        assertEquals("closed", contract.getString("contractstatus"));
        assertEquals(d("2026-03-20"), contract.getDate("closeoffdate"));

        // A cycle loan is expected to stay executing even when none of its bills is open.
        contract.set("iscycleloan", true);
        service.doWrite(loanBill, REPAYMENT);
        assertEquals("executing", contract.getString("contractstatus"));
    }

    @Test
    void filterPassesReSavesAndRepaymentOrInterestWrites() {
        DynamicObject loanBill = newLoanBill("2026-01-01", "3.6");
        // Only REPAYPLAN with the first flag set, REPAYMENT and INTEREST pass the filter;
        // REPAYPLAN without the flag and PREINTEREST are rejected.
        assertTrue(service.doFiter(loanBill, new LoanWriteParam(LoanWBTypeEnum.REPAYPLAN, true, false)));
        assertTrue(service.doFiter(loanBill, REPAYMENT));
        assertTrue(service.doFiter(loanBill, new LoanWriteParam(LoanWBTypeEnum.INTEREST, false, false)));
        assertFalse(service.doFiter(loanBill, new LoanWriteParam(LoanWBTypeEnum.REPAYPLAN, false, false)));
        assertFalse(service.doFiter(loanBill, new LoanWriteParam(LoanWBTypeEnum.PREINTEREST, false, false)));
    }
}

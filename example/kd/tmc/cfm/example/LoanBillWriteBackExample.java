/*
 * The README's example: fills the store with a contract's two loan bills (one with a calculated
 * interest plan, one with a hand plan), an audited interest bill and an audited repayment bill;
 * runs the four write-back services for an interest payment and prints what they wrote.
 */
package kd.tmc.cfm.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.service.writeback.AbstractLoanBillWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillIntPlanWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillNoFixedTermWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillRateAdjustWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillStatusWriteService;

/**
 * Sets up a sample store, runs the write-back services once for an interest payment, and prints
 * the fields they touch on the in-memory bills.
 */
public class LoanBillWriteBackExample {

    /**
     * fillStore runs first so the saved bills are in the store before any service runs. The
     * services then run in list order on the same bill objects, so a later service sees what an
     * earlier one set.
     */
    public static void main(String[] args) {
        List<DynamicObject> loanBills = fillStore();
        // This is an INTEREST write that does not re-save the loan bills and does not come from a
        // schedule. With fromSch false, CfmRateAdjustHelper.updateRateAdjustList never touches
        // loanrate.
        LoanWriteParam param = new LoanWriteParam(LoanWBTypeEnum.INTEREST, false, false);
        List<AbstractLoanBillWriteService> services = List.of(new LoanBillNoFixedTermWriteService(),
                new LoanBillRateAdjustWriteService(), new LoanBillIntPlanWriteService(), new LoanBillStatusWriteService());
        for (AbstractLoanBillWriteService service : services) {
            // Each service gets only the bills its doFiter accepts for this param. The filter runs
            // again for every service, so a bill changed by an earlier service is judged in its
            // changed state.
            List<DynamicObject> passed = loanBills.stream().filter(b -> service.doFiter(b, param)).collect(Collectors.toList());
            // doWrite is skipped when no bill passed the filter.
            if (!passed.isEmpty()) {
                service.doWrite(passed, param);
            }
        }
        // Prints from the in-memory bills rather than reloading them, and empty dates print as
        // "-".
        for (DynamicObject loanBill : loanBills) {
            System.out.printf("loan bill %s: drawtype %s, closeoffdate %s, term %s, expiredate %s, resetpoint %s%n",
                    loanBill.getString("billno"), loanBill.getString("drawtype"), text(loanBill.getDate("closeoffdate")),
                    loanBill.getString("term"), text(loanBill.getDate("expiredate")), text(loanBill.getDate("resetpoint")));
            for (DynamicObject intPlan : loanBill.getDynamicObjectCollection("interest_entry")) {
                System.out.printf("  interest %s  %s  intstate %s%n", text(intPlan.getDate("interesdate")),
                        intPlan.getBigDecimal("interestcalamount"), intPlan.getString("intstate"));
            }
        }
        // Both loan bills hold the same contract object, so reading it from the first bill covers
        // both.
        DynamicObject contract = loanBills.get(0).getDynamicObject("loancontractbill");
        System.out.printf("contract: status %s, lastrate %s, payinterestamount %s, notpayinterestamount %s%n",
                contract.getString("contractstatus"), contract.getBigDecimal("lastrate"),
                contract.getBigDecimal("payinterestamount"), contract.getBigDecimal("notpayinterestamount"));
    }

    /**
     * Saves the example's bills in the store and returns its two loan bills.
     */
    public static List<DynamicObject> fillStore() {
        // One contract shared by both loan bills; its id 100 becomes each bill's sourcebillid, the
        // key LoanBillRepository groups and filters by.
        DynamicObject contract = new DynamicObject();
        contract.set("id", 100L);
        contract.set("amount", new BigDecimal("1000000"));
        contract.set("repayamount", new BigDecimal("200000"));
        contract.set("contractstatus", "executing");

        // Calculated plan: a no-fixed-term bill settling every 3 months, interest paid up to 2026-03-20.
        DynamicObject calculated = loanBill(1L, "LB-001", contract, "2026-01-01", "3.6");
        calculated.set("notrepayamount", new BigDecimal("400000"));
        calculated.set("repayamount", new BigDecimal("200000"));
        calculated.set("floatrate", new BigDecimal("0.5"));
        // With endinstdate 2026-03-20, InterestCalcHelper.callIntPlan starts the day after,
        // 2026-03-21, and runs to this expiredate of 2026-07-01.
        calculated.set("expiredate", date("2026-07-01"));
        calculated.set("endinstdate", date("2026-03-20"));
        calculated.set("lastpayinstdate", date("2026-03-21"));
        calculated.set("lastrepaydate", date("2026-03-31"));
        calculated.set("isnofixedterm", true);
        calculated.set("termmonth", 6);
        calculated.set("repaymentway", "bqhbdqhx");
        calculated.set("settleintmode", "gdpljx");
        // When getInterestDates uses this 3-month plan, startintdate 2026-01-01 gives 2026-04-01
        // and then 2026-07-01. 2026-07-01 is not before expiredate and stops the loop, so the
        // interest dates are 2026-04-01 and 2026-07-01.
        DynamicObject settledPlan = new DynamicObject();
        settledPlan.set("months", 3);
        calculated.set("interestsettledplan", settledPlan);
        calculated.set("rateadjuststyle", "afterint");
        // On an INTEREST write with rateadjuststyle afterint, updateRateAdjustList sets this row's
        // effectdate to the first interesdate on or after 2026-04-15. It falls back to 2026-04-15
        // when the bill has no such interest row.
        DynamicObject adjust = calculated.getDynamicObjectCollection("rateadjust_entry").addNew();
        adjust.set("adjustdate", date("2026-04-15"));
        adjust.set("adjustrate", new BigDecimal("4.0"));
        // The first row is paid ("1") and the second unpaid ("0"). InterestCalcHelper reads only
        // unpaid rows, so the balance stays at 400000 through 2026-06-30.
        repayPlan(calculated, "2026-03-31", "200000", "1");
        repayPlan(calculated, "2026-07-01", "400000", "0");

        // Hand plan: two unpaid rows typed in by hand.
        DynamicObject hand = loanBill(2L, "LB-002", contract, "2026-02-01", "3.2");
        hand.set("notrepayamount", new BigDecimal("400000"));
        hand.set("expiredate", date("2027-02-01"));
        hand.set("handinstplan", true);
        // Both rows are unpaid (intstate 0), together 6400.00 + 6471.11 = 12871.11.
        handIntPlan(hand, "2026-08-01", "6400.00");
        handIntPlan(hand, "2027-02-01", "6471.11");

        // The detail follows the same formula as InterestCalcHelper.calcInt: 400000 × 3.6 × 76 /
        // 36000 = 3040.00, which equals convertintamt.
        DynamicObject interestBill = new DynamicObject();
        interestBill.set("id", 201L);
        interestBill.set("loanbill", calculated);
        interestBill.set("billstatus", "C");
        interestBill.set("bizdate", date("2026-03-21"));
        interestBill.set("convertintamt", new BigDecimal("3040.00"));
        interestBill.set("instbillctg", "payinterst");
        interestBill.set("startinstdate", date("2026-01-01"));
        interestBill.set("endinstdate", date("2026-03-20"));
        DynamicObject detail = interestBill.getDynamicObjectCollection("entrys").addNew();
        detail.set("instprincipalamt", new BigDecimal("400000"));
        detail.set("instdays", 76);
        detail.set("rate", new BigDecimal("3.6"));
        detail.set("instamt", new BigDecimal("3040.00"));

        // Its bizdate, 2026-03-31, matches the calculated bill's lastrepaydate and its paid repay
        // row.
        DynamicObject repaymentBill = new DynamicObject();
        repaymentBill.set("id", 301L);
        repaymentBill.set("loanbill", calculated);
        repaymentBill.set("billstatus", "C");
        repaymentBill.set("bizdate", date("2026-03-31"));

        // Saved under the entity names the repositories load from: cfm_loanbill, cfm_intbill and
        // cfm_repaymentbill.
        BusinessDataServiceHelper.save("cfm_loanbill", calculated, hand);
        BusinessDataServiceHelper.save("cfm_intbill", interestBill);
        BusinessDataServiceHelper.save("cfm_repaymentbill", repaymentBill);
        // The calculated bill comes first, which main relies on when it takes the contract from
        // element 0.
        return List.of(calculated, hand);
    }

    /**
     * Builds an audited loan bill whose startintdate equals its bizdate. sourcebillid is set to
     * the contract id because the repositories link bills to contracts through that field.
     */
    public static DynamicObject loanBill(long id, String billNo, DynamicObject contract, String bizDate, String loanRate) {
        DynamicObject loanBill = new DynamicObject();
        loanBill.set("id", id);
        loanBill.set("billno", billNo);
        loanBill.set("sourcebillid", contract.getLong("id"));
        loanBill.set("loancontractbill", contract);
        loanBill.set("billstatus", "C");
        loanBill.set("bizdate", date(bizDate));
        loanBill.set("startintdate", date(bizDate));
        loanBill.set("loanrate", new BigDecimal(loanRate));
        return loanBill;
    }

    private static void repayPlan(DynamicObject loanBill, String repayDate, String amount, String repayState) {
        DynamicObject repayPlan = loanBill.getDynamicObjectCollection("repayplan_entry").addNew();
        repayPlan.set("exrepaymentdate", date(repayDate));
        repayPlan.set("exdrawamount", new BigDecimal(amount));
        repayPlan.set("repaystate", repayState);
    }

    private static void handIntPlan(DynamicObject loanBill, String interestDate, String amount) {
        DynamicObject intPlan = loanBill.getDynamicObjectCollection("interest_entry").addNew();
        intPlan.set("interesdate", date(interestDate));
        intPlan.set("interestcalamount", new BigDecimal(amount));
        intPlan.set("intstate", 0);
    }

    /**
     * Parses an ISO date such as 2026-03-21 to midnight in the system zone, the same day start
     * that Calendar arithmetic on these dates keeps.
     */
    public static Date date(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * A new formatter is made per call; a null date prints as "-".
     */
    private static String text(Date date) {
        return date == null ? "-" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}

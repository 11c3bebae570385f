package kd.tmc.cfm.common;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.example.LoanBillWriteBackExample;

/**
 * Builds test bills. Each new loan bill has ids of its own, so what a test stores for it does not
 * reach the bills of another test or of the example.
 */
public final class TestBills {

    private static long lastId = 10_000;

    public static synchronized long nextId() {
        return ++lastId;
    }

    /** A loan bill of a new contract (amount 1000, nothing repaid), not stored. */
    public static DynamicObject newLoanBill(String startDate, String loanRate) {
        DynamicObject contract = with(new DynamicObject(), "id", nextId(), "amount", n("1000"), "repayamount", n("0"));
        return LoanBillWriteBackExample.loanBill(nextId(), "T", contract, startDate, loanRate);
    }

    /** Stores an interest or repayment bill of the loan bill, audited unless fields say otherwise. */
    public static DynamicObject store(String entityName, DynamicObject loanBill, String bizDate, Object... fields) {
        DynamicObject bill = with(new DynamicObject(), "id", nextId(), "loanbill", loanBill, "billstatus", "C",
                "bizdate", d(bizDate));
        BusinessDataServiceHelper.save(entityName, with(bill, fields));
        return bill;
    }

    public static DynamicObject row(DynamicObject bill, String entryName, Object... fields) {
        return with(bill.getDynamicObjectCollection(entryName).addNew(), fields);
    }

    public static DynamicObject with(DynamicObject obj, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            obj.set((String) fields[i], fields[i + 1]);
        }
        return obj;
    }

    public static Date d(String date) {
        return LoanBillWriteBackExample.date(date);
    }

    public static BigDecimal n(String amount) {
        return new BigDecimal(amount);
    }
}

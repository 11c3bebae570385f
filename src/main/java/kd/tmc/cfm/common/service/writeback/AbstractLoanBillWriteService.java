/*
 * Base of the loan bill write-back services: doFiter says whether a bill needs the service, and
 * doWrite changes the bills (and their contract) in memory; the caller saves them.
 */
package kd.tmc.cfm.common.service.writeback;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.bean.LoanWriteParam;

public abstract class AbstractLoanBillWriteService {

    protected final Log logger = LogFactory.getLog(getClass());

    public abstract void doWrite(List<DynamicObject> loanBills, LoanWriteParam param);

    public abstract void doWrite(DynamicObject loanBill, LoanWriteParam param);

    public abstract boolean doFiter(DynamicObject loanBill, LoanWriteParam param);

    protected List<Long> getBillIds(List<DynamicObject> bills) {
        return getBillIds(bills, "id");
    }

    protected List<Long> getBillIds(List<DynamicObject> bills, String field) {
        return bills.stream().map(bill -> bill.getLong(field)).collect(Collectors.toList());
    }

    protected DynamicObject getContractBill(DynamicObject loanBill) {
        return loanBill.getDynamicObject("loancontractbill");
    }

    protected boolean isFreeRate(DynamicObject loanBill) {
        return loanBill.getBigDecimal("loanrate").compareTo(BigDecimal.ZERO) == 0;
    }
}

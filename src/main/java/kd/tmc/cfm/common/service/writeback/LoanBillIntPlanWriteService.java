package kd.tmc.cfm.common.service.writeback;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.RateAdjustHelper;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.repository.bean.ContractBillAmountSumDTO;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class LoanBillIntPlanWriteService extends AbstractLoanBillWriteService {

    private static final Log logger = LogFactory.getLog(LoanBillIntPlanWriteService.class);

    @Override
    public void doWrite(List<DynamicObject> loanBills, LoanWriteParam param) {
        // 查询已计息的利息单
        List<Long> loanBillIds = loanBills.stream().map(l -> l.getLong("id")).collect(Collectors.toList());
        // Loaded once for the whole batch and shared by the hand and auto paths, keyed by loan
        // bill id.
        Map<Long, List<DynamicObject>> interestBillMap = InterestBillRepository
                .loadComfirmInterestBills(loanBillIds,false,true);

        // 手工利息计划
        List<DynamicObject> handLoanBills = loanBills.stream().filter(l->l.getBoolean("handinstplan"))
                .collect(Collectors.toList());

        // 自动生成
        List<DynamicObject> autoLoanBills = loanBills.stream()
                .filter(l -> (!l.getBoolean("handinstplan"))
                        && (!LoanTypeEnum.isFinLease(l.getString("loantype")))
                        && (!isIntPlanEmpty(l)))
                .collect(Collectors.toList());

        // 回写手工利息计划
        doWriteByHand(handLoanBills, interestBillMap);

        // 回写自动生成利息计划
        DynamicObjectCollection intBills = InterestBillRepository.getIntBillByLoanBills(handLoanBills);
        // These hand bills were already merged by doWriteByHand above; adding them to the auto
        // list rebuilds their plan again from calculation, so the calculated result is what
        // remains.
        List<DynamicObject> fuxiLoanBills = handLoanBills
                .stream()
                .filter(l -> LoanBillHelper.isFuxi(l, param.getLoanWBType().getValue(), intBills))
                .collect(Collectors.toList());
        autoLoanBills.addAll(fuxiLoanBills);
        doWriteByAuto(autoLoanBills, interestBillMap, param.getLoanWBType());

        //回写合同利息
        doWriteLoanContractBill(loanBills);
    }

    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        // A single bill goes through the batch path, so its contract totals come from a
        // one-element group.
        doWrite(Collections.singletonList(loanBill), param);
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        // A re-save passes before any other check.
        if (param.isReSaveLoan()) {
            return true;
        }
        // Write-back types that LoanWBTypeEnum.isNotPreInterest rejects are never written.
        if (!LoanWBTypeEnum.isNotPreInterest(param.getLoanWBType())) {
            return false;
        }
        // Bills that isFreeRate flags are written only when RateAdjustHelper reports a rate
        // adjustment.
        if(isFreeRate(loanBill) && !RateAdjustHelper.isHasAdjust(loanBill)){
            return false;
        }
        DynamicObject productFactory = loanBill.getDynamicObject("productfactory");
        // With no product factory the bill is written; otherwise the factory's iscallint flag
        // decides.
        return EmptyUtil.isEmpty(productFactory) || productFactory.getBoolean("iscallint");
    }

    private void doWriteByHand(List<DynamicObject> loanBills, Map<Long, List<DynamicObject>> interestBillMap) {
        for (DynamicObject loanBill : loanBills) {
            List<DynamicObject> interestBills = interestBillMap.get(loanBill.getLong("id"));
            // The plan is merged first so that the amount update below sums the merged entries.
            updateIntPlanByHand(loanBill, interestBills);
            updateLoanBillIntAmt(loanBill, interestBills);
        }
    }




    /**
     * Sets calculaterateamount to the sum of all plan entry amounts minus the paid amount (the sum
     * of convertintamt over the interest bills), and sets payinterestamount to that paid amount;
     * e.g. entries 100 + 120 + 80 = 300 and paid bills 100 give 200 and 100. With no interest
     * bills the paid amount stays zero.
     */
    private void updateLoanBillIntAmt(DynamicObject loanBill, List<DynamicObject> interestBills) {
        DynamicObjectCollection intPlans = loanBill.getDynamicObjectCollection("interest_entry");
        BigDecimal totalIntPlanAmts = intPlans.stream().map(o -> o.getBigDecimal("interestcalamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal payedIntAmt = BigDecimal.ZERO;
        if(EmptyUtil.isNoEmpty(interestBills)){
            payedIntAmt = interestBills.stream().map(o -> o.getBigDecimal("convertintamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        BigDecimal afterTotalIntPlanAmts = totalIntPlanAmts.subtract(payedIntAmt);
        loanBill.set("calculaterateamount",afterTotalIntPlanAmts);
        loanBill.set("payinterestamount",payedIntAmt);
    }

    /**
     * Groups the bills by contract id and takes the repository's per-contract sums. The in-memory
     * totals of this batch's bills are added to those sums, and the combined figures are written
     * to the contract object of every bill in the group.
     */
    private void doWriteLoanContractBill(List<DynamicObject> loanBills){
        Map<Long, List<DynamicObject>> contractMap = loanBills.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("loancontractbill.id")));
        Map<Long, ContractBillAmountSumDTO> intPlanMap = LoanBillRepository.
                getLoanIntPlanAmountByContractId(contractMap.keySet(), getBillIds(loanBills));
        for (Map.Entry<Long, List<DynamicObject>> entry : contractMap.entrySet()) {
            ContractBillAmountSumDTO amountSumDTO = intPlanMap.get(entry.getKey());
            List<DynamicObject> loanBillList = entry.getValue();
            ContractBillAmountSumDTO intAmtSum = getLoanBillIntAmt(loanBillList);
            amountSumDTO.setPayedIntAmt(amountSumDTO.getPayedIntAmt().add(intAmtSum.getPayedIntAmt()));
            amountSumDTO.setUnpayIntAmt(amountSumDTO.getUnpayIntAmt().add(intAmtSum.getUnpayIntAmt()));
            // Every bill in a group sets the same totals on the contract object that
            // getContractBill returns for it.
            for (DynamicObject loanBill : loanBillList){
                DynamicObject contractBill = getContractBill(loanBill);
                contractBill.set("payinterestamount", amountSumDTO.getPayedIntAmt());
                contractBill.set("notpayinterestamount", amountSumDTO.getUnpayIntAmt());
            }
        }
    }

    /**
     * Splits each bill's interestcalamount by whether RepayStateEnum.isPayed accepts the entry's
     * intstate, then multiplies both sums by the bill's convert rate before adding them to the
     * totals; e.g. paid 100 and unpaid 50 at rate 7 add 700 and 350.
     */
    private ContractBillAmountSumDTO getLoanBillIntAmt(List<DynamicObject> loanBills) {
        ContractBillAmountSumDTO statAmtInfo = new ContractBillAmountSumDTO();
        for (DynamicObject loanBill : loanBills){
            BigDecimal payedIntAmt = BigDecimal.ZERO;
            BigDecimal unpayIntAmt = BigDecimal.ZERO;
            BigDecimal convertRate = LoanBillHelper.getConvertRate(loanBill);
            DynamicObjectCollection interestEntrys = loanBill.getDynamicObjectCollection("interest_entry");
            for(DynamicObject intPlan : interestEntrys){
                BigDecimal intAmt = intPlan.getBigDecimal("interestcalamount");
                if (RepayStateEnum.isPayed(intPlan.getString("intstate"))){
                    payedIntAmt = payedIntAmt.add(intAmt);
                } else {
                    unpayIntAmt = unpayIntAmt.add(intAmt);
                }
            }
            payedIntAmt = payedIntAmt.multiply(convertRate);
            unpayIntAmt = unpayIntAmt.multiply(convertRate);
            statAmtInfo.setPayedIntAmt(statAmtInfo.getPayedIntAmt().add(payedIntAmt));
            statAmtInfo.setUnpayIntAmt(statAmtInfo.getUnpayIntAmt().add(unpayIntAmt));
        }
        return statAmtInfo;
    }

    private void doWriteByAuto(List<DynamicObject> loanBills, Map<Long, List<DynamicObject>> interestBillMap,
                               LoanWBTypeEnum loanWBTypeEnum) {
        for (DynamicObject loanBill : loanBills) {
            String repayWay = loanBill.getString("repaymentway");
            // The pair's value is the list of calculated interest periods; the same list feeds
            // both write-backs below.
            Pair<BigDecimal, List<IntBillExtInfo>> interestCals = InterestCalcHelper.callIntPlan(loanBill);
            // The repay plan is touched only for repay-plan write-backs on Debx repayment, and
            // before the interest plan is rebuilt.
            if (LoanWBTypeEnum.REPAYPLAN == loanWBTypeEnum
                    && RepaymentWayEnum.isDebx(repayWay)) {
                DEBXRepayPlanWriteBack(loanBill, interestCals.getValue());
            }
            loanBillWriteBack(interestCals, loanBill, interestBillMap, true);
        }
    }

    /**
     * For each repay plan row, a calculated period whose biz date equals exrepaymentdate sets
     * exdrawamount and enotrepayamount to the principal of that period's first detail. Dates must
     * match exactly for a row to change.
     */
    private void DEBXRepayPlanWriteBack(DynamicObject loanBill, List<IntBillExtInfo> intBills){
        for(DynamicObject repayPlan : loanBill.getDynamicObjectCollection("repayplan_entry")){
            for(IntBillInfo intBill : intBills){
                if(intBill.getBizDate().equals(repayPlan.getDate("exrepaymentdate"))){
                    BigDecimal principle = intBill.getDetails().get(0).getPrinciple();
                    repayPlan.set("exdrawamount", principle);
                    repayPlan.set("enotrepayamount", principle);
                }
            }
        }
    }

    /**
     * 回写提款单利息计划
     * @param interestCals 计算的利息计划
     * @param loanBill 提款单
     */
    public void loanBillWriteBack(Pair<BigDecimal, List<IntBillExtInfo>> interestCals, DynamicObject loanBill, boolean isUpdateCalInstAmt) {
        // Entry point for a single bill: it loads that bill's confirmed interest bills itself,
        // then rebuilds as the batch path does.
        List<Long> loanBillIds = Collections.singletonList(loanBill.getLong("id"));
        Map<Long, List<DynamicObject>> payedIntBillMap = InterestBillRepository
                .loadComfirmInterestBills(loanBillIds, false,true);
        loanBillWriteBack(interestCals,loanBill,payedIntBillMap,isUpdateCalInstAmt);
    }

    /**
     * 回写提款单利息计划
     * @param interestCals 计算的利息计划
     * @param loanBill 提款单
     * @param payedIntBillMap 已付息利息单
     */
    private void loanBillWriteBack(Pair<BigDecimal, List<IntBillExtInfo>> interestCals,
                                   DynamicObject loanBill,
                                   Map<Long, List<DynamicObject>> payedIntBillMap,
                                   boolean isUpdateCalInstAmt){
        // Snapshots the old entries by interest date (the first entry wins on a duplicate date)
        // and resets them to unpaid. The collection is then cleared, so the snapshot serves only
        // as a lookup for the skip rule and the interest account. Paid entries are added next,
        // then calculated ones, and all are renumbered.
        DynamicObjectCollection interestEntryDC = loanBill.getDynamicObjectCollection("interest_entry");
        // 组装数据
        Map<Date, DynamicObject> intDateEntryDMap = interestEntryDC.stream()
                .collect(Collectors.toMap(i -> i.getDate("interesdate"), i -> i, (e1, e2) -> e1));

        // 应付未付
        intDateEntryDMap.values().forEach(e -> e.set("intstate", 0));
        interestEntryDC.clear();

        // 组装已付息信息
        addIntBillEntryByPayedIntBill(loanBill, interestEntryDC, intDateEntryDMap, payedIntBillMap);

        // 组装计算的利息信息
        addIntBillEntryByCalculate(interestCals.getValue(), loanBill, intDateEntryDMap);

        // 重新计算分录的序号
        updateIntPlansReq(interestEntryDC);

        if(isUpdateCalInstAmt){
            // A bill with no paid interest bills gets a paid amount of zero in
            // updateLoanBillIntAmt.
            updateLoanBillIntAmt(loanBill, payedIntBillMap.get(loanBill.getLong("id")));
        }

    }

    private void addIntBillEntryByPayedIntBill(DynamicObject loanBill,DynamicObjectCollection interestEntryDC,
                                               Map<Date, DynamicObject> intDateEntryDMap,Map<Long, List<DynamicObject>> payedIntBillMap){
        // 已付
        List<DynamicObject> payedIntBills = payedIntBillMap.get(loanBill.getLong("id"));
        logger.info("提款单[{}]已付利息记录数:{}",loanBill.getString("billno"),payedIntBills.size());
        if(EmptyUtil.isEmpty(payedIntBills)){
            return;
        }
        // Paid entries get provisional seq values 1..n in list order; updateIntPlansReq sets the
        // final numbers.
        for (int i = 0; i < payedIntBills.size(); i++) {
            DynamicObject payedIntBill = payedIntBills.get(i);
            DynamicObject intEntry = addLoanBillIntPlanByPayedInt(loanBill,interestEntryDC,payedIntBill,i + 1);
            // Replaces the snapshot entry for that date with the new paid entry (intstate 1),
            // which the calculation step uses to skip that date.
            intDateEntryDMap.put(intEntry.getDate("interesdate"),intEntry);
        }
    }

    private void addIntBillEntryByCalculate(List<IntBillExtInfo> intBills, DynamicObject loanBill,Map<Date, DynamicObject> intDateEntryDMap){

        DynamicObjectCollection interestEntryDC = loanBill.getDynamicObjectCollection("interest_entry");

        DynamicObject accountBank = loanBill.getDynamicObject("accountbank");
        String intWay = getIntWay(loanBill);
        boolean isYkx = LoanBillHelper.isYkx(loanBill);
        // 分录序号
        int startSeq = isHkfx(loanBill) ? 1 : interestEntryDC.size() + 1;

        Date lastPayinstDate = getLastPayinstDate(loanBill);

        // 按开始日期排序
        intBills.sort(Comparator.comparing(IntBillInfo::getBeginDate));
        String repaymentWay = loanBill.getString("repaymentway");
        int size = intBills.size();
        for (int i = 0; i < size; i++) {
            IntBillExtInfo intBill = intBills.get(i);
            Date interestDate = intBill.getBizDate();
            // 还本付息时，已付或不晚于最后付息日的利息不再加入利息明细
            DynamicObject exsitEntry = intDateEntryDMap.get(interestDate);
            // A period is skipped only when intWay is PAYPRINANDINTE and an entry already exists
            // for its date, and that entry is either paid, or the bill repays by Bqhblsbq or
            // Dqhblsbq with a last pay date on or after the entry's date; e.g. with a last pay
            // date of 30 June, a period dated 30 June is skipped but one dated 30 September is
            // kept.
            if(exsitEntry != null && (exsitEntry.getInt("intstate") == 1
                    || (((RepaymentWayEnum.isBqhblsbq(repaymentWay) || RepaymentWayEnum.isDqhblsbq(repaymentWay)) && EmptyUtil.isNoEmpty(lastPayinstDate) &&
                    exsitEntry.getDate("interesdate").compareTo(lastPayinstDate) <= 0))) &&
                    InterestbillctgEnum.PAYPRINANDINTE.getValue().equals(intWay)){
                logger.info("not add to intEntry");
                continue;
            }
            Date beginDate = intBill.getBeginDate();
            // For Ykx bills, the first entry takes the bill's bizdate as its interest date and the
            // prepay category. Because intWay is reassigned, later periods in this loop keep the
            // prepay value.
            if(isYkx){
                if(interestEntryDC.isEmpty()){
                    interestDate = loanBill.getDate("bizdate");
                    intWay = InterestbillctgEnum.PREPAYINT.getValue();
                }else{
                    Date intDate = interestEntryDC.get(interestEntryDC.size() - 1).getDate("interesdate");
                    // A later Ykx period whose begin date equals the last entry's interest date is
                    // not added.
                    if(beginDate.equals(intDate)){
                        continue;
                    }
                }
            }
            List<IntBillDetailExtInfo> details = intBill.getExtDetails();
            DynamicObject interestEntryDO = interestEntryDC.addNew();
            BigDecimal interestAmount = intBill.getAmount();
            // Uses the loop index, so skipped periods leave gaps; the final renumbering closes
            // them.
            int seq = startSeq + i;
            interestEntryDO.set("seq", seq);
            interestEntryDO.set("interestseq", seq);
            interestEntryDO.set("interesdate", interestDate);
            interestEntryDO.set("interestcalamount", interestAmount);
            interestEntryDO.set("intway", intWay);
            interestEntryDO.set("intstartdate", beginDate);
            interestEntryDO.set("intenddate", intBill.getEndDate());
            interestEntryDO.set("intstate", 0);

            // Keeps the interest account of the old entry with the same date when it has one, else
            // uses the bill's accountbank.
            DynamicObject intAccount =
                    exsitEntry != null ? (exsitEntry.getDynamicObject("intaccount") != null ? exsitEntry.getDynamicObject("intaccount") :
                            accountBank) : accountBank;

            interestEntryDO.set("intaccount", intAccount);
            DynamicObjectCollection interestSubEntryDC = interestEntryDO.getDynamicObjectCollection("interest_subentry");
            interestSubEntryDC.clear();
            for (IntBillDetailExtInfo detail : details) {
                DynamicObject interestSubEntryDO = interestSubEntryDC.addNew();
                interestSubEntryDO.set("seq", detail.getSeq());
                interestSubEntryDO.set("intereststartdate", detail.getBeginDate());
                interestSubEntryDO.set("interestenddate", detail.getEndDate());
                interestSubEntryDO.set("interestdate", detail.getDays());
                interestSubEntryDO.set("interestbalance", detail.getPrinciple());
                interestSubEntryDO.set("interestrate", detail.getRate());
                interestSubEntryDO.set("interestdays", detail.getBasisDay());
                interestSubEntryDO.set("interestamount", detail.getAmount());
                interestSubEntryDO.set("interestway", detail.getIntType().getValue());
                interestSubEntryDO.set("floatrate", detail.getFloatRate());
                // Benchmark rate is the total rate minus the float rate; e.g. 4.35 - 0.5 gives
                // 3.85.
                interestSubEntryDO.set("benchmarkrate", detail.getRate().subtract(detail.getFloatRate()));
                interestSubEntryDO.set("floatint", detail.getFloatInt());
                interestSubEntryDO.set("benchmarkint", detail.getBenchmarkInt());
                interestSubEntryDO.set("lasttotalint", detail.getLastTotalInt());
                interestSubEntryDO.set("curtotalint", detail.getCurTotalInt());
                interestSubEntryDO.set("confirmratedate", detail.getBeginConfirmDate());
                interestSubEntryDO.set("lookdays", detail.getConfirmDays());
            }
        }
    }

    /**
     * When lastpayinstdate is empty but endinstdate is set, uses the day after endinstdate; when
     * both are empty it returns empty, which turns off the date part of the skip rule.
     */
    private Date getLastPayinstDate(DynamicObject loanBill){
        Date lastPayinstDate = loanBill.getDate("lastpayinstdate");
        Date endInstDate = loanBill.getDate("endinstdate");
        if(EmptyUtil.isEmpty(lastPayinstDate) && EmptyUtil.isNoEmpty(endInstDate)){
            lastPayinstDate = DateUtils.getNextDay(endInstDate,1);
        }
        return lastPayinstDate;
    }

    private String getIntWay(DynamicObject loanBill){
        String repaymentWay = loanBill.getString("repaymentway");
        Date endInstDate = loanBill.getDate("endinstdate");
        boolean isHbfx = (RepaymentWayEnum.isBqhblsbq(repaymentWay) || RepaymentWayEnum.isDqhblsbq(repaymentWay)) && EmptyUtil.isEmpty(endInstDate);
        // PAYPRINANDINTE for Hkfx bills, or for Bqhblsbq/Dqhblsbq bills with no endinstdate; every
        // other bill gets PAYINTERST.
        return isHbfx || isHkfx(loanBill) ? InterestbillctgEnum.PAYPRINANDINTE.getValue() :
                InterestbillctgEnum.PAYINTERST.getValue();
    }

    private boolean isHkfx(DynamicObject loanBill){
        String repayWay = loanBill.getString("repaymentway");
        // Checks RepaymentWayEnum.isHbfx on repaymentway, while updateIntPlanByHand uses
        // LoanBillHelper.isHbfx.
        return RepaymentWayEnum.isHbfx(repayWay);
    }

    private void updateIntPlanByHand(DynamicObject loanBill, List<DynamicObject> interestBills) {
        boolean isHbfx = LoanBillHelper.isHbfx(loanBill);
        DynamicObjectCollection intPlans = loanBill.getDynamicObjectCollection("interest_entry");
        // Both maps group interest bills by biz date in date order. The second leaves out
        // PAYPRINANDINTE bills and drives the removal of unpaid entries.
        TreeMap<Date, List<DynamicObject>> interestBillMap = new TreeMap<>(interestBills.stream().collect(Collectors.groupingBy(p -> p.getDate("bizdate"))));
        TreeMap<Date, List<DynamicObject>> payIntBillMap = new TreeMap<>(interestBills.stream().filter(o -> !InterestbillctgEnum.isPayprinandinte(o.getString("instbillctg")))
                .collect(Collectors.groupingBy(p -> p.getDate("bizdate"))));

        // 删除已付数据
        for (int i = intPlans.size() - 1; i >= 0; i--) {
            DynamicObject intPlan = intPlans.get(i);

            if (RepayStateEnum.isPayed(intPlan.getString("intstate"))) {
                if (isHbfx) {
                    // 如果是还本付息，则不删除，只更新已付状态
                    intPlan.set("intstate", 0);
                } else {
                    intPlans.remove(i);
                }
            }
        }

        // 根据已付利息填写本地利息计划
        for (DynamicObject interestBill : interestBills) {
            // Every interest bill becomes a paid entry with seq 0; numbering is fixed at the end.
            addLoanBillIntPlanByPayedInt(loanBill, intPlans, interestBill, 0);
        }

        // The latest biz date among non-PAYPRINANDINTE interest bills, or null when there are
        // none.
        Date maxPayedIntDate = payIntBillMap.isEmpty() ? null : payIntBillMap.lastKey();

        // 更新未付利息计划的状态
        for (int i = intPlans.size() - 1; i >= 0; i--) {
            DynamicObject intPlan = intPlans.get(i);

            Date interesDate = intPlan.getDate("interesdate");
            // Read before any reset below, so an entry reset here in this pass is not also removed
            // in this pass.
            int intState = intPlan.getInt("intstate");
            boolean isPayed = interestBillMap.containsKey(interesDate);

            // A paid entry with no interest bill on its date is reset to unpaid.
            if (intState == 1 && !isPayed) {
                intPlan.set("intstate", 0);
            }

            // 删除数据
            // 1.未付息
            // 2.已付款或计息日早于已付利息对应的计息日
            boolean isAfter = maxPayedIntDate != null && maxPayedIntDate.compareTo(interesDate) >= 0;
            isPayed = payIntBillMap.containsKey(interesDate);
            // Removes unpaid entries whose date has a non-PAYPRINANDINTE interest bill or falls on
            // or before the latest such date; entries kept unpaid for Hbfx bills above are removed
            // here too when their date qualifies.
            if (intState == 0 && (isPayed || isAfter)) {
                intPlans.remove(i);
            }

        }

        updateIntPlansReq(intPlans);
    }

    /**
     * 将利息单添加到利息计划中
     *
     * @param loanBill
     * @param interestEntryDC
     * @param payedIntBill    利息单
     * @return 利息计划分录
     */
    private DynamicObject addLoanBillIntPlanByPayedInt(DynamicObject loanBill, DynamicObjectCollection interestEntryDC,
                                                      DynamicObject payedIntBill, int entryReq) {

        // Copies the interest bill's header and detail rows into a new paid plan entry; the
        // caller's entryReq only sets a provisional seq.
        DynamicObject intEntry = interestEntryDC.addNew();
        DynamicObjectCollection entrys = payedIntBill.getDynamicObjectCollection("entrys");

        intEntry.set("seq", entryReq);
        intEntry.set("interestseq", entryReq);
        intEntry.set("interesdate", payedIntBill.getDate("bizdate"));
        // The amount comes from convertintamt, the same field updateLoanBillIntAmt sums as paid.
        intEntry.set("interestcalamount", payedIntBill.getBigDecimal("convertintamt"));

        DynamicObject intAccount = payedIntBill.getDynamicObject("instbankacct");
        // Falls back to the bill's accountbank when the interest bill has no bank account.
        intAccount = intAccount == null ? loanBill.getDynamicObject("accountbank") : intAccount;

        intEntry.set("intaccount", intAccount);
        intEntry.set("intstartdate", payedIntBill.getDate("startinstdate"));
        intEntry.set("intenddate", payedIntBill.getDate("endinstdate"));
        intEntry.set("intway", payedIntBill.getString("instbillctg"));
        intEntry.set("intstate", 1);

        DynamicObjectCollection interestSubEntryDC = intEntry.getDynamicObjectCollection("interest_subentry");
        interestSubEntryDC.clear();

        int req = 0;
        for (DynamicObject entry : entrys) {
            DynamicObject interestSubEntryDO = interestSubEntryDC.addNew();

            // Sub-entry seq runs 1..n in the order of the interest bill's detail rows.
            req++;
            interestSubEntryDO.set("seq", req);
            interestSubEntryDO.set("intereststartdate", entry.getDate("inststartdate"));
            interestSubEntryDO.set("interestenddate", entry.getDate("instenddate"));
            interestSubEntryDO.set("interestdate", entry.getInt("instdays"));
            interestSubEntryDO.set("interestbalance", entry.getBigDecimal("instprincipalamt"));
            interestSubEntryDO.set("interestrate", entry.getBigDecimal("rate"));
            interestSubEntryDO.set("interestdays", entry.getInt("ratetrandays"));
            interestSubEntryDO.set("interestamount", entry.getBigDecimal("instamt"));
            interestSubEntryDO.set("interestway", entry.getString("instctg"));
            interestSubEntryDO.set("floatint", entry.getBigDecimal("floatint"));
            interestSubEntryDO.set("floatrate", entry.getBigDecimal("floatrate"));
            interestSubEntryDO.set("lasttotalint", entry.getBigDecimal("lasttotalint"));
            interestSubEntryDO.set("curtotalint", entry.getBigDecimal("curtotalint"));
            interestSubEntryDO.set("confirmratedate", entry.getDate("confirmratedate"));
            interestSubEntryDO.set("lookdays", entry.getInt("lookdays"));
        }
        return intEntry;
    }

    /**
     * 更新利息计划分录序号，按日期时间排序
     *
     * @param intPlans 利息计划
     */
    private void updateIntPlansReq(DynamicObjectCollection intPlans) {

        // 同一日期时已付的排在前面
        intPlans.sort((a, b) -> {
            // Orders by interest date; on the same date intstate is compared as strings in
            // reverse, so "1" (paid) sorts before "0".
            int c = a.getDate("interesdate").compareTo(b.getDate("interesdate"));
            if (c == 0) {
                c = b.getString("intstate").compareTo(a.getString("intstate"));
            }
            return c;
        });

        // seq and interestseq both become 1..n in the sorted order, replacing any provisional or
        // duplicate values.
        for (int i = 0; i < intPlans.size(); i++) {
            DynamicObject intPlan = intPlans.get(i);
            intPlan.set("seq", i + 1);
            intPlan.set("interestseq", i + 1);
        }
    }

    /**
     * True only for a bond loan that is in save status, settles by Gdpljx and has no
     * interestsettledplan; doWrite leaves such bills out of automatic generation.
     */
    private boolean isIntPlanEmpty(DynamicObject loanBill){
        boolean isBond = LoanTypeEnum.isBond(loanBill.getString("loantype"));
        boolean isSave = BillStatusEnum.isSave(loanBill.getString("billstatus"));
        boolean isGdpljx = SettleIntModeEnum.isGdpljx(loanBill.getString("settleintmode"));
        boolean isEmpty = EmptyUtil.isEmpty(loanBill.getDynamicObject("interestsettledplan"));
        return isBond && isSave && isGdpljx && isEmpty;
    }
}

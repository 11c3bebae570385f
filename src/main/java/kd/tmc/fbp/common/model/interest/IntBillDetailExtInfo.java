/*
 * A plain bean for one stretch of a calculated interest period. It holds the stretch's dates, day
 * count, principal and rate, its interest split into float and benchmark parts, and running totals
 * over the whole plan; it has no logic of its own.
 */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

import kd.tmc.fbp.common.enums.IntTypeEnum;

/**
 * One stretch of a calculated period with the same principal and rate.
 */
public class IntBillDetailExtInfo {

    /**
     * Position within its period, counted from 1: the interest-plan test expects 2 for the stretch
     * that starts at a rate change.
     */
    private int seq;
    private Date beginDate;
    private Date endDate;
    /**
     * In the interest-plan test, a repayment on 2026-01-16 ends the first stretch after 15 days,
     * Jan 1 to Jan 15.
     */
    private int days;
    private BigDecimal principle;
    /**
     * Annual rate in percent: the tested amounts equal days × principle × rate / 100 / 360, e.g.
     * 18 × 600 × 7.2 / 100 / 360 = 2.16.
     */
    private BigDecimal rate;
    private int basisDay;
    private BigDecimal amount;
    private IntTypeEnum intType;
    private BigDecimal floatRate;
    /**
     * With float rate 0.6 that test gets 18 × 600 × 0.6 / 100 / 360 = 0.18 as float interest,
     * leaving 1.98 of 2.16 as benchmark interest.
     */
    private BigDecimal floatInt;
    private BigDecimal benchmarkInt;
    /**
     * Interest of all earlier stretches in the plan across periods, then the same plus this
     * stretch: 1.50 + 0.96 + 0.60 = 3.06, and 3.06 + 2.16 = 5.22.
     */
    private BigDecimal lastTotalInt;
    private BigDecimal curTotalInt;
    /**
     * beginDate moved back by the bill's lookdays: 2026-02-11 less 2 days gives 2026-02-09.
     */
    private Date beginConfirmDate;
    private int confirmDays;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public BigDecimal getPrinciple() {
        return principle;
    }

    public void setPrinciple(BigDecimal principle) {
        this.principle = principle;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public int getBasisDay() {
        return basisDay;
    }

    public void setBasisDay(int basisDay) {
        this.basisDay = basisDay;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public IntTypeEnum getIntType() {
        return intType;
    }

    public void setIntType(IntTypeEnum intType) {
        this.intType = intType;
    }

    public BigDecimal getFloatRate() {
        return floatRate;
    }

    public void setFloatRate(BigDecimal floatRate) {
        this.floatRate = floatRate;
    }

    public BigDecimal getFloatInt() {
        return floatInt;
    }

    public void setFloatInt(BigDecimal floatInt) {
        this.floatInt = floatInt;
    }

    public BigDecimal getBenchmarkInt() {
        return benchmarkInt;
    }

    public void setBenchmarkInt(BigDecimal benchmarkInt) {
        this.benchmarkInt = benchmarkInt;
    }

    public BigDecimal getLastTotalInt() {
        return lastTotalInt;
    }

    public void setLastTotalInt(BigDecimal lastTotalInt) {
        this.lastTotalInt = lastTotalInt;
    }

    public BigDecimal getCurTotalInt() {
        return curTotalInt;
    }

    public void setCurTotalInt(BigDecimal curTotalInt) {
        this.curTotalInt = curTotalInt;
    }

    public Date getBeginConfirmDate() {
        return beginConfirmDate;
    }

    public void setBeginConfirmDate(Date beginConfirmDate) {
        this.beginConfirmDate = beginConfirmDate;
    }

    public int getConfirmDays() {
        return confirmDays;
    }

    public void setConfirmDays(int confirmDays) {
        this.confirmDays = confirmDays;
    }
}

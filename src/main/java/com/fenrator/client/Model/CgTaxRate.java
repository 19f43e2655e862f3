/*
 * Serializable record of the tax rates set at one time: a cash-withdrawal rate and a
 * product-transfer rate. It has a no-argument constructor and one that sets all four fields, plus
 * plain getters and setters.
 */
package com.fenrator.client.Model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class CgTaxRate implements Serializable {
    private Integer id;                         //税率ID
    private Timestamp setTime;                  //设置时间
    /**
     * BigDecimal keeps the rates exact, avoiding the binary rounding a double adds to values such
     * as 0.1.
     */
    private BigDecimal withdrawCashTax;         //资金提现税率
   	private BigDecimal transferTax;             //产品转让税率
   	
   	public CgTaxRate(){
   		
   	}	
   	
   	public CgTaxRate(Integer id, Timestamp setTime, BigDecimal withdrawCashTax,
			BigDecimal transferTax) {
		super();
		this.id = id;
		this.setTime = setTime;
		this.withdrawCashTax = withdrawCashTax;
		this.transferTax = transferTax;
	}

	public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Timestamp getSetTime() {
        return setTime;
    }

    public void setSetTime(Timestamp setTime) {
        this.setTime = setTime;
    }

    public BigDecimal getWithdrawCashTax() {
        return withdrawCashTax;
    }

    public void setWithdrawCashTax(BigDecimal withdrawCashTax) {
        this.withdrawCashTax = withdrawCashTax;
    }

    public BigDecimal getTransferTax() {
        return transferTax;
    }

    public void setTransferTax(BigDecimal transferTax) {
        this.transferTax = transferTax;
    }
}

/*
 * Serializable bank card record: an id plus strings for bank, card number and location. Each field
 * has a plain getter and setter, and nothing is validated or masked.
 */
package com.fenrator.client.Model;

import java.io.Serializable;

/**
 * 银行卡信息
 */
public class CgBankcardInfo implements Serializable {

	/**
	 * The id is a String, the same type as bankcardInfoId in CgUser.
	 */
	private String id;
	private String bankName;// 开户银行
	private String bankCardNumber;// 银行卡号
	private String bankLocation;// 开户地

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBankCardNumber() {
		return bankCardNumber;
	}

	public void setBankCardNumber(String bankCardNumber) {
		this.bankCardNumber = bankCardNumber;
	}

	public String getBankLocation() {
		return bankLocation;
	}

	public void setBankLocation(String bankLocation) {
		this.bankLocation = bankLocation;
	}
}

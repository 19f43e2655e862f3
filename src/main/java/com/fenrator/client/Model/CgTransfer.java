/*
 * Serializable transfer listing for a nested CgOrder with an encrypted price. getPriceMW decrypts
 * the price with the transfer key and parses it as a Double on every call, throwing
 * NumberFormatException on non-numeric text.
 */
package com.fenrator.client.Model;

import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import java.io.Serializable;

/**
 * 转让单实体类，价格以KeyUtil.transfer加密传输
 */
public class CgTransfer implements Serializable {

	private String id;
	private CgOrder order;// 转让的订单
	private String price;// 价格密文
	/**
	 * getPriceMW does not read this field; it derives the value from price.
	 */
	private Double priceMW;// 价格明文

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public CgOrder getOrder() {
		return order;
	}

	public void setOrder(CgOrder order) {
		this.order = order;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public Double getPriceMW() {
		return Double.valueOf(DesUtil.decryptRandom(price, KeyUtil.transfer));
	}
}

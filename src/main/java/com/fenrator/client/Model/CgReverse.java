/*
 * Serializable buy order for a nested CgGoods, with an encrypted unit price and two counts: how
 * many are wanted and how many have been collected. getPriceMW decrypts the price with the reverse
 * key on each call.
 */
package com.fenrator.client.Model;

import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import java.io.Serializable;

/**
 * 反向单（求购）实体类，价格以KeyUtil.reverse加密传输
 */
public class CgReverse implements Serializable {

	private String id;
	private CgGoods goods;// 求购的商品
	private String price;// 单价密文
	private Double priceMW;// 单价明文
	/**
	 * Nothing here keeps orderCount at or below orderCountMax; the class only stores the values it
	 * is given.
	 */
	private Integer orderCountMax;// 求购数量
	private Integer orderCount;// 已收购数量

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public CgGoods getGoods() {
		return goods;
	}

	public void setGoods(CgGoods goods) {
		this.goods = goods;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public Integer getOrderCountMax() {
		return orderCountMax;
	}

	public void setOrderCountMax(Integer orderCountMax) {
		this.orderCountMax = orderCountMax;
	}

	public Integer getOrderCount() {
		return orderCount;
	}

	public void setOrderCount(Integer orderCount) {
		this.orderCount = orderCount;
	}

	/**
	 * Parses the decrypted text as a Double, so "12.5" gives 12.5, and non-numeric text throws
	 * NumberFormatException. The priceMW field is not read.
	 */
	public Double getPriceMW() {
		return Double.valueOf(DesUtil.decryptRandom(price, KeyUtil.reverse));
	}
}

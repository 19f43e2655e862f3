/*
 * Describes a product as the app receives it: name, stock, term in months, validity in years,
 * deferred days, a description and two titled text parts, with the price kept encrypted.
 * getPriceMW turns the encrypted price into a number, and the list screens bind priceMW as the
 * shown price.
 */
package com.fenrator.client.Model;

import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import java.io.Serializable;

/**
 * 商品实体类，价格以KeyUtil.goodsPrice加密传输
 */
public class CgGoods implements Serializable {

	private String id;
	private String name;// 商品名称
	private String price;// 价格密文
	/**
	 * getPriceMW does not read this field; it derives the value from price instead.
	 */
	private Double priceMW;// 价格明文
	private Integer stock;// 库存
	private Integer monthNumber;// 期限（月）
	private Integer validityYearNumber;// 有效期（年）
	private Integer deferredGiveDay;// 延期激活天数
	private String content;// 商品介绍
	/**
	 * serviceItems and layout each hold a title and content pair rather than a plain string.
	 */
	private CgGoodsText serviceItems;// 服务条款
	private CgGoodsText layout;// 产品说明

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public Integer getStock() {
		return stock;
	}

	public void setStock(Integer stock) {
		this.stock = stock;
	}

	public Integer getMonthNumber() {
		return monthNumber;
	}

	public void setMonthNumber(Integer monthNumber) {
		this.monthNumber = monthNumber;
	}

	public Integer getValidityYearNumber() {
		return validityYearNumber;
	}

	public void setValidityYearNumber(Integer validityYearNumber) {
		this.validityYearNumber = validityYearNumber;
	}

	public Integer getDeferredGiveDay() {
		return deferredGiveDay;
	}

	public void setDeferredGiveDay(Integer deferredGiveDay) {
		this.deferredGiveDay = deferredGiveDay;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public CgGoodsText getServiceItems() {
		return serviceItems;
	}

	public void setServiceItems(CgGoodsText serviceItems) {
		this.serviceItems = serviceItems;
	}

	public CgGoodsText getLayout() {
		return layout;
	}

	public void setLayout(CgGoodsText layout) {
		this.layout = layout;
	}

	/**
	 * Decrypts price with the goods price key and parses the text as a Double, so a plaintext of
	 * "199.00" gives 199.0. Text that is not a number makes Double.valueOf throw
	 * NumberFormatException. The work is repeated on every call; nothing is cached.
	 */
	public Double getPriceMW() {
		return Double.valueOf(DesUtil.decryptRandom(price, KeyUtil.goodsPrice));
	}
}

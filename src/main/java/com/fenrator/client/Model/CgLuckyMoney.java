/*
 * Serializable red-packet record whose amount arrives encrypted in money. getMoneyMW returns the
 * decrypted amount as text, not as a number.
 */
package com.fenrator.client.Model;

import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 红包，金额以KeyUtil.luckyMoney加密传输
 */
public class CgLuckyMoney implements Serializable {

	private String id;
	private Integer uid;// 序号
	private String name;// 红包名称
	private String money;// 金额密文
	/**
	 * getMoneyMW ignores this field and decrypts money on every call.
	 */
	private String moneyMW;// 金额明文
	private Timestamp addtime;// 发放时间

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public Timestamp getAddtime() {
		return addtime;
	}

	public void setAddtime(Timestamp addtime) {
		this.addtime = addtime;
	}

	/**
	 * The result stays a String, so no number parsing happens here, unlike the price getters that
	 * wrap the text in Double.valueOf.
	 */
	public String getMoneyMW() {
		return DesUtil.decryptRandom(money, KeyUtil.luckyMoney);
	}
}

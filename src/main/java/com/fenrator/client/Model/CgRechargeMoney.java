/*
 * Serializable top-up record with an encrypted amount, a time and an Integer status. getMoneyMW
 * and getStatusSTR derive display text from money and status on each call instead of reading the
 * moneyMW and statusSTR fields.
 */
package com.fenrator.client.Model;

import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 充值记录，金额以KeyUtil.rechargeMoney加密传输
 */
public class CgRechargeMoney implements Serializable {

	private String id;
	private Integer uid;// 序号
	private String money;// 金额密文
	private String moneyMW;// 金额明文
	private Timestamp addtime;// 充值时间
	private Integer status;// 状态
	private String statusSTR;// 状态文本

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

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	/**
	 * Returns decrypted text rather than a number, and never reads moneyMW.
	 */
	public String getMoneyMW() {
		return DesUtil.decryptRandom(money, KeyUtil.rechargeMoney);
	}

	/**
	 * 0未支付，1已到账
	 */
	public String getStatusSTR() {
		// A null status gives null, 1 gives 已到账, and every other value, 0 included, gives 未支付; for
		// example, status 2 also reads 未支付.
		return status == null ? null : status == 1 ? "已到账" : "未支付";
	}
}

package com.fenrator.client.Model;

import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 提现记录，金额以KeyUtil.withdrawCash加密传输
 */
public class CgWithdrawCash implements Serializable {

	private String id;
	private Integer uid;// 序号
	private String bankcardInfo;// 银行卡
	private String money;// 金额密文
	private String moneyMW;// 金额明文
	private Timestamp addtime;// 申请时间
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

	public String getBankcardInfo() {
		return bankcardInfo;
	}

	public void setBankcardInfo(String bankcardInfo) {
		this.bankcardInfo = bankcardInfo;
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

	public String getMoneyMW() {
		return DesUtil.decryptRandom(money, KeyUtil.withdrawCash);
	}

	/**
	 * 0审核中，1已到账，-1未通过
	 */
	public String getStatusSTR() {
		return status == null ? null : status == 0 ? "审核中" : status == 1 ? "已到账" : "未通过";
	}
}

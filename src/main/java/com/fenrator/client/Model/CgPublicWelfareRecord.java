/*
 * Serializable donation record that links a donor CgUser to an encrypted amount and a time.
 * getPriceMW returns the decrypted amount as a Double.
 */
package com.fenrator.client.Model;

import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 公益捐助记录，金额以KeyUtil.publicWelfarePrice加密传输
 */
public class CgPublicWelfareRecord implements Serializable {

	private String id;
	private Integer uid;// 序号
	/**
	 * The donor is held as a whole nested CgUser, not as an id.
	 */
	private CgUser user;// 捐助人
	private String price;// 金额密文
	private Double priceMW;// 金额明文
	private Timestamp addtime;// 捐助时间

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

	public CgUser getUser() {
		return user;
	}

	public void setUser(CgUser user) {
		this.user = user;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public Timestamp getAddtime() {
		return addtime;
	}

	public void setAddtime(Timestamp addtime) {
		this.addtime = addtime;
	}

	/**
	 * Decrypts price with the public-welfare key on each call and parses it, so decrypted text of
	 * "50" gives 50.0. Non-numeric text makes Double.valueOf throw NumberFormatException. The
	 * priceMW field is never read.
	 */
	public Double getPriceMW() {
		return Double.valueOf(DesUtil.decryptRandom(price, KeyUtil.publicWelfarePrice));
	}
}

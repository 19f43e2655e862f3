/*
 * Serializable real-name record with an id, the real name and the ID card number. CgUser refers to
 * it both as realInfo and by realInfoId, and nothing here is validated.
 */
package com.fenrator.client.Model;

import java.io.Serializable;

/**
 * 实名信息
 */
public class CgRealInfo implements Serializable {

	private String id;
	private String name;// 真实姓名
	private String idCard;// 身份证号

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

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}
}

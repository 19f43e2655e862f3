/*
 * Serializable customer-service contact with name, QQ number and phone. It is bound to rows in the
 * contact list and passed whole to the contact view as an intent extra.
 */
package com.fenrator.client.Model;

import java.io.Serializable;

/**
 * 客服
 */
public class CgKf implements Serializable {

	private String name;// 客服名称
	private String qq;// QQ号码
	private String contactInformation;// 联系电话

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getContactInformation() {
		return contactInformation;
	}

	public void setContactInformation(String contactInformation) {
		this.contactInformation = contactInformation;
	}
}

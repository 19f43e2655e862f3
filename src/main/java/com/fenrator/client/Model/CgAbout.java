/*
 * Plain serializable holder for the contact details: an image URL, an address, a phone number, and
 * QQ, QQ group, WeChat and Weibo strings. Each field has a matching getter and setter, with no
 * logic or validation.
 */
package com.fenrator.client.Model;

import java.io.Serializable;

/**
 * 联系我们
 */
public class CgAbout implements Serializable {

	/**
	 * Every field is a String that stays null until its setter runs, and no getter supplies a
	 * default.
	 */
	private String imageUrl;// 图片
	private String address;// 地址
	private String phone;// 电话
	private String qq;// QQ
	private String qqGroup;// QQ群
	private String wx;// 微信
	private String wb;// 微博

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getQqGroup() {
		return qqGroup;
	}

	public void setQqGroup(String qqGroup) {
		this.qqGroup = qqGroup;
	}

	public String getWx() {
		return wx;
	}

	public void setWx(String wx) {
		this.wx = wx;
	}

	public String getWb() {
		return wb;
	}

	public void setWb(String wb) {
		this.wb = wb;
	}
}

/*
 * Serializable account record that login parses from the server reply and saves locally as JSON.
 * It holds contact and address strings, login and payment password strings, and an encrypted
 * balance. Real-name and bank card data appear both as ids and as nested objects. getBalanceMW
 * decrypts the balance with the balance key on each call and returns text. LoginActivity converts
 * the whole object with gson.toJson, so a field added here also becomes part of the saved user
 * entry.
 */
package com.fenrator.client.Model;

import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import java.io.Serializable;

/**
 * 用户实体类，余额以KeyUtil.balance加密传输
 */
public class CgUser implements Serializable {

	private String id;
	private Integer userNumber;// 用户编号
	private String phone;// 手机号
	private String name;// 姓名
	private String loginPassword;// 登录密码
	private String paymentPassword;// 支付密码
	/**
	 * There is no plaintext balance field; only getBalanceMW yields readable text.
	 */
	private String balance;// 余额密文
	private String email;// 邮箱
	private String backupPhone;// 备用电话
	private String location;// 所在地（省 市）
	private String address;// 详细地址
	/**
	 * Each id is stored apart from its nested object, and no setter updates the other one, so
	 * realInfoId and realInfo, and bankcardInfoId and bankcardInfo, are not kept in step by this
	 * class.
	 */
	private String realInfoId;// 实名信息ID
	private CgRealInfo realInfo;// 实名信息
	private String bankcardInfoId;// 银行卡信息ID
	private CgBankcardInfo bankcardInfo;// 银行卡信息

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(Integer userNumber) {
		this.userNumber = userNumber;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLoginPassword() {
		return loginPassword;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}

	public String getPaymentPassword() {
		return paymentPassword;
	}

	public void setPaymentPassword(String paymentPassword) {
		this.paymentPassword = paymentPassword;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getBackupPhone() {
		return backupPhone;
	}

	public void setBackupPhone(String backupPhone) {
		this.backupPhone = backupPhone;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getRealInfoId() {
		return realInfoId;
	}

	public void setRealInfoId(String realInfoId) {
		this.realInfoId = realInfoId;
	}

	public CgRealInfo getRealInfo() {
		return realInfo;
	}

	public void setRealInfo(CgRealInfo realInfo) {
		this.realInfo = realInfo;
	}

	public String getBankcardInfoId() {
		return bankcardInfoId;
	}

	public void setBankcardInfoId(String bankcardInfoId) {
		this.bankcardInfoId = bankcardInfoId;
	}

	public CgBankcardInfo getBankcardInfo() {
		return bankcardInfo;
	}

	public void setBankcardInfo(CgBankcardInfo bankcardInfo) {
		this.bankcardInfo = bankcardInfo;
	}

	/**
	 * 余额明文
	 */
	public String getBalanceMW() {
		return DesUtil.decryptRandom(balance, KeyUtil.balance);
	}
}

/*
 * Serializable charity-project model. The target and raised amounts are held as encrypted strings.
 * getMaxPriceMW and getCurrentPriceMW decrypt them through DesUtil.decryptRandom, each with its
 * own KeyUtil key, and parse them into Double. getProgressbar builds on both. The MW setters and
 * setProgressbar store fields that the matching getters never read.
 */
package com.fenrator.client.Model;

import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;

import java.io.Serializable;

/**
 * 公益项目实体类
 */
public class CgPublicWelfare implements Serializable {

	private String id;
	private Integer uid; // 爱心项目的ID
	private String name; // 爱心项目的名称
	private String maxPrice;// 爱心项目的目标金额
	private String currentPrice;//爱心项目当前认筹金额
	private Integer userNumber;// 捐献人数
	private String imageArraysUrl; // 爱心项目的图片地址
	private String organizationName;// 发起机构名称
	private String content;// 项目说明
	private Integer status; // 爱心项目的状态
	private String logoUrl;// 发起机构Logo地址。
	private String organizationContent;// 机构介绍
	/**
	 * Not returned by getMaxPriceMW or getCurrentPriceMW, which always decrypt the string fields
	 * instead.
	 */
	private Double maxPriceMW;
	private Double currentPriceMW;
    private Integer progressbar;

	/**
	 * Percent of the target raised, as the progress bar takes it, e.g. 500/1000 gives 50.
	 */
	public Integer getProgressbar() {
		// The cast truncates and nothing clamps it: 333 of 1000 gives 33, and 1500 of 1000 gives
		// 150. A target that decrypts to 0 yields Integer.MAX_VALUE, or 0 when both amounts are 0.
		return (int)(getCurrentPriceMW()*100/getMaxPriceMW());
	}

	public void setProgressbar(Integer progressbar) {
		this.progressbar = progressbar;
	}

	public CgPublicWelfare() {
	}
	public Double getMaxPriceMW() {
		// Decrypts again on every call with nothing cached, and throws NumberFormatException if
		// the decrypted text is not a number.
		return Double.valueOf(DesUtil.decryptRandom(maxPrice,
				KeyUtil.publicWelfareMAXPrice));
	}

	public void setMaxPriceMW(Double maxPriceMW) {
		this.maxPriceMW = maxPriceMW;
	}
	public Double getCurrentPriceMW() {
		// Uses a different key from the target amount, so the two strings cannot be swapped.
		return Double.valueOf(DesUtil.decryptRandom(currentPrice,
				KeyUtil.publicWelfarePrice));
	}
	public void setCurrentPriceMW(Double currentPriceMW) {
		this.currentPriceMW = currentPriceMW;
	}
	/**
	 * Sets uid, name and the encrypted target only, so currentPrice stays null.
	 */
	public CgPublicWelfare(Integer uid, String name, String maxPrice) {
		super();
		this.uid = uid;
		this.name = name;
		this.maxPrice = maxPrice;
	}

	/**
	 * Sets id rather than uid, and leaves imageArraysUrl and organizationContent unset.
	 */
	public CgPublicWelfare(String id, String name, String maxPrice,
			String currentPrice, Integer userNumber, String organizationName,
			String content, Integer status, String logoUrl) {
		super();
		this.id = id;
		this.name = name;
		this.maxPrice = maxPrice;
		this.currentPrice = currentPrice;
		this.userNumber = userNumber;
		this.organizationName = organizationName;
		this.content = content;
		this.status = status;
		this.logoUrl = logoUrl;
	}

	/**
	 * Sets uid rather than id, along with every other descriptive field.
	 */
	public CgPublicWelfare(
			Integer uid, String name, String maxPrice,
			String currentPrice, Integer userNumber, String imageArraysUrl,
			String organizationName, String content, Integer status,
			String logoUrl, String organizationContent) {
		super();
		this.uid = uid;
		this.name = name;
		this.maxPrice = maxPrice;
		this.currentPrice = currentPrice;
		this.userNumber = userNumber;
		this.imageArraysUrl = imageArraysUrl;
		this.organizationName = organizationName;
		this.content = content;
		this.status = status;
		this.logoUrl = logoUrl;
		this.organizationContent = organizationContent;
	}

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

	public String getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(String maxPrice) {
		this.maxPrice = maxPrice;
	}

	public String getCurrentPrice() {
		return currentPrice;
	}

	public void setCurrentPrice(String currentPrice) {
		this.currentPrice = currentPrice;
	}

	public Integer getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(Integer userNumber) {
		this.userNumber = userNumber;
	}

	public String getImageArraysUrl() {
		return imageArraysUrl;
	}

	public void setImageArraysUrl(String imageArraysUrl) {
		this.imageArraysUrl = imageArraysUrl;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getOrganizationContent() {
		return organizationContent;
	}

	public void setOrganizationContent(String organizationContent) {
		this.organizationContent = organizationContent;
	}
}

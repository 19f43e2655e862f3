/*
 * Serializable home-page list entry: an Integer id plus strings for title, introduction, logo
 * address and content, each with a plain getter and setter.
 */
package com.fenrator.client.Model;

import java.io.Serializable;

/**
 * 首页列表项
 */
public class CgHomePageList implements Serializable {

	/**
	 * The id is an Integer here, while every other model shown with an id uses a String.
	 */
	private Integer id;
	private String title;// 标题
	private String introduction;// 简介
	private String logoUrl;// 图标地址
	private String content;// 内容

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

/*
 * Serializable system notice with title, summary, content, an image address and a publish
 * Timestamp. getTimeSTR renders that time as text each time it is called.
 */
package com.fenrator.client.Model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * 系统公告
 */
public class CgSystemBulletin implements Serializable {

	private String id;
	private Integer uid;// 序号
	private String title;// 标题
	private String summary;// 摘要
	private String content;// 内容
	private String imageNo1Url;// 图片地址
	/**
	 * getTimeSTR never reads this field and the field has no setter, so the text is always rebuilt
	 * from time.
	 */
	private String timeSTR;// 发布时间文本
	private Timestamp time;// 发布时间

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImageNo1Url() {
		return imageNo1Url;
	}

	public void setImageNo1Url(String imageNo1Url) {
		this.imageNo1Url = imageNo1Url;
	}

	public Timestamp getTime() {
		return time;
	}

	public void setTime(Timestamp time) {
		this.time = time;
	}

	public String getTimeSTR() {
		// The pattern yyyy-MM-dd HH:mm:ss gives a zero-padded 24-hour form in the device's default
		// time zone, so 3:05:09 pm shows as 15:05:09. A null time returns null, and a new
		// formatter is created on every call, so no formatter instance is shared.
		return time == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
	}
}

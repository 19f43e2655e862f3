/*
 * Serializable feedback entry: an id, the submitted text and its submission time as a
 * java.sql.Timestamp. Each field has a plain getter and setter, and there is no formatting helper.
 */
package com.fenrator.client.Model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 意见建议
 */
public class CgOpinionsSuggestions implements Serializable {

	private String id;
	private String content;// 内容
	private Timestamp addtime;// 提交时间

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Timestamp getAddtime() {
		return addtime;
	}

	public void setAddtime(Timestamp addtime) {
		this.addtime = addtime;
	}
}

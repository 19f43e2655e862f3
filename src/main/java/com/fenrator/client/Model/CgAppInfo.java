/*
 * Serializable holder for a single content string, with a plain getter and setter.
 */
package com.fenrator.client.Model;

import java.io.Serializable;

/**
 * 应用信息（关于）
 */
public class CgAppInfo implements Serializable {

	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

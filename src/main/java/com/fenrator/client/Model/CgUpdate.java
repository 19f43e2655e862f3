/*
 * Serializable version entry that pairs an Integer version number with a download URL string, each
 * with a plain getter and setter.
 */
package com.fenrator.client.Model;

import java.io.Serializable;

/**
 * 版本记录
 */
public class CgUpdate implements Serializable {

	private Integer version;// 版本号
	private String url;// 下载地址

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

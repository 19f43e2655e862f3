/*
 * Serializable pair of a title and a content string, used by CgGoods for its service terms and its
 * product description.
 */
package com.fenrator.client.Model;

import java.io.Serializable;

/**
 * 商品的说明条目（标题和网页内容）
 */
public class CgGoodsText implements Serializable {

	private String title;
	private String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

package com.fenrator.client.Util;

/**
 * 分页结果：page为已加载的条数，data为该页列表的JSON文本
 */
public class Page {

	private Integer page;
	private String data;

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}

package com.fenrator.client.Model;

import java.io.Serializable;
import java.util.List;

/**
 * 省份
 */
public class HatProvince implements Serializable {

	private String province;
	private List<HatCity> children;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public List<HatCity> getChildren() {
		return children;
	}

	public void setChildren(List<HatCity> children) {
		this.children = children;
	}
}

package com.fenrator.client.Model;

import java.io.Serializable;

/**
 * 城市
 */
public class HatCity implements Serializable {

	private String city;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}

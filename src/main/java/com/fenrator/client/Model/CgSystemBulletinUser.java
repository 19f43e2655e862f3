/*
 * Serializable link between a user and a system bulletin with an Integer status. It is exposed
 * only through plain getters and setters with no checks or derived values.
 */
package com.fenrator.client.Model;

import java.io.Serializable;

public class CgSystemBulletinUser  implements Serializable {
	private Integer id;
	private CgUser user;
	private CgSystemBulletin systemBulletin;
	private Integer status;
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public CgUser getUser() {
		return user;
	}
	public void setUser(CgUser user) {
		this.user = user;
	}
	public CgSystemBulletin getSystemBulletin() {
		return systemBulletin;
	}
	public void setSystemBulletin(CgSystemBulletin systemBulletin) {
		this.systemBulletin = systemBulletin;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	
	
}

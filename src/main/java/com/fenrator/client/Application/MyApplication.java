/*
 * Holds process-wide login state: the current CgUser, session id, auto-login flag, gesture
 * password and security level, all read and written through setters, with clearUserInfo resetting
 * the login and removing the cached user file.
 */
package com.fenrator.client.Application;

import android.app.Application;

import com.fenrator.client.Model.CgUser;

import java.io.File;

public class MyApplication extends Application {
	
	private CgUser user;
	private String sessionId;
	private boolean isAutoLogin;
	/**
	 * 手势密码
	 */
	private int[] gesturePassword;
	
	/**
	 * Starts true, so the gesture password counts as enabled until a caller turns it off.
	 */
	private boolean openGesturePassword = true;

	private String userSecurityLevel;
	
	private int userSecurityLevelNumber;
	
	public int getUserSecurityLevelNumber() {
		return userSecurityLevelNumber;
	}

	public void setUserSecurityLevelNumber(int userSecurityLevelNumber) {
		this.userSecurityLevelNumber = userSecurityLevelNumber;
	}

	public String getUserSecurityLevel() {
		return userSecurityLevel;
	}

	public void setUserSecurityLevel(String userSecurityLevel) {
		this.userSecurityLevel = userSecurityLevel;
	}

	public boolean isOpenGesturePassword() {
		return openGesturePassword;
	}

	public void setOpenGesturePassword(boolean openGesturePassword) {
		this.openGesturePassword = openGesturePassword;
	}

	/**
	 * Clears the user and auto-login flag and deletes userinfo.properties. It then deletes the
	 * cache directory, which File.delete removes only when it is empty.
	 */
	public void clearUserInfo(){
		setUser(null);
		this.setAutoLogin(false);
		File pr = new File( getCacheDir().getPath()+"/" +"userinfo.properties");
		pr.delete();
		File file = new File(getCacheDir().getPath());
		file.delete();
	}
	
	

	public int[] getGesturePassword() {
		return gesturePassword;
	}

	public void setGesturePassword(int[] gesturePassword) {
		this.gesturePassword = gesturePassword;
	}

	/**
	 * Returns the user only for the key "cg_user" and null for any other key; a null key throws
	 * NullPointerException.
	 */
	public CgUser getUser(String value) {
		if (value.equals("cg_user")) {
			return user;
		} else {
			return null;
		}
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public void setUser(CgUser user) {
		this.user = user;
	}

	public boolean isAutoLogin() {
		return isAutoLogin;
	}

	public void setAutoLogin(boolean isAutoLogin) {
		this.isAutoLogin = isAutoLogin;
	}
}

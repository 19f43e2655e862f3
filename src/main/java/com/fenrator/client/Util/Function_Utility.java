package com.fenrator.client.Util;

import android.content.Context;

/**
 * 保存应用上下文，供后台下载使用
 */
public class Function_Utility {

	private static Context appContext;

	public static void setAppContext(Context context) {
		appContext = context;
	}
}

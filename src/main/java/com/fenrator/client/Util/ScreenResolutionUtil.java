package com.fenrator.client.Util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕分辨率
 */
public class ScreenResolutionUtil {

	public static DisplayMetrics get(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}

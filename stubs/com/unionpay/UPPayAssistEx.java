package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the UnionPay payment SDK (a billing service, not rebuilt). startPay opens
 * UPPayStandInActivity, which answers pay_result "fail": nothing is charged and nothing is
 * contacted. Only a test's own call to setPayResult makes it answer otherwise.
 */
public class UPPayAssistEx {

	static String payResult = "fail";

	/**
	 * For tests only: the pay_result the stand-in screen answers next.
	 */
	public static void setPayResult(String result) {
		payResult = result;
	}

	/**
	 * Always returns 0 and ignores mode, unlike the real SDK, which reports a missing plugin.
	 */
	public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
		((Activity) context).startActivityForResult(new Intent(context, UPPayStandInActivity.class).putExtra("tn", tn), 10);
		return 0;
	}
}

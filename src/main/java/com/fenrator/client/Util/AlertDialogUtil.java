package com.fenrator.client.Util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 提示对话框
 */
public class AlertDialogUtil {

	public static void showAlertDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}
}

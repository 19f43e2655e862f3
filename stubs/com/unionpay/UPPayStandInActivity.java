package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the UnionPay payment screen: answers at once with UPPayAssistEx's pay_result
 * ("fail", unpaid, unless a test set it).
 */
public class UPPayStandInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("pay_result", UPPayAssistEx.payResult));
		finish();
	}
}

/*
 * Shows one withdrawal's amount, which it takes as a string from the launching intent's "money"
 * extra.
 */
package com.fenrator.client.activity.PersonalCenter.WithdrawCash;

import android.os.Bundle;
import android.widget.TextView;

import com.fenrator.client.MyActivity;
import com.fenrator.client.R;

public class WithdrawCashDatailsActivity extends MyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdrawcash_details);
		TextView money= (TextView) findViewById(R.id.money);
		// When the extra is missing, the TextView is given null and shows empty text.
		money.setText(getIntent().getStringExtra("money"));
	}

}

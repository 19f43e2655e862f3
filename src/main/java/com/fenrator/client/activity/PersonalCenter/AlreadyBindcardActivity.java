/*
 * Shows the bound bank card of the "cg_user" user: the bank name, the last four digits of the card
 * number and the bank location. These are read from the application's stored user when the screen
 * is created. The replace handler opens ModifyBankcardActivity and finishes this screen, so going
 * back from there skips it.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;

/**已绑定银行的界面
 */
public class AlreadyBindcardActivity extends MyActivity {

	private ImageView bankname_ic;
	private TextView bankname;
	private TextView cardid;
	private TextView location;
	private CgUser user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alreadybindbank);
		initview();
		showdata();
	}

	private void showdata() {
		// The card number must have at least four characters for the substring below; for example,
		// a 19-digit number gives substring(15, 19), which shows its last four digits.
		String subankid = myApplication.getUser("cg_user").getBankcardInfo().getBankCardNumber();
		bankname.setText(myApplication.getUser("cg_user").getBankcardInfo().getBankName());
		cardid.setText(subankid.substring(subankid.length()-4, subankid.length()));
		location.setText(myApplication.getUser("cg_user").getBankcardInfo().getBankLocation());
		
	}

	private void initview() {
		bankname_ic = (ImageView) findViewById(R.id.iv_alreadybindbank_bankic);
		bankname=(TextView) findViewById(R.id.tv_alreadybindbank_bankname);
		cardid=(TextView) findViewById(R.id.tv_alreadybindbank_bankicardid);
		location=(TextView) findViewById(R.id.tv_alreadybindbank_banklocation);
		
	}
	public void replace(View view){
		startActivity(new Intent(this,ModifyBankcardActivity.class));
		finish();
	}

}

/*
 * Shows the signed-in user's profile and security summary, and routes to the screens that fill in
 * missing data. onCreate binds views in initview, masks the real name, ID card and bank card when
 * they exist, then scores the profile in getUserLevel, which stores both a numeric score and a
 * low/medium/high label on myApplication. Child screens are opened with startActivityForResult. A
 * result code of 1 makes onActivityResult call againLogin with the handler, whose message closes
 * this screen and starts a new instance of it, so every view is rebuilt.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;

public class PersonDataActivity extends MyActivity {

	private TextView	name, uid, mRealname, mIdcard, bankname, bankcardid;

	private TextView	userlevel, bankcardtitle, realnametitle;

	private LinearLayout	nameinfo, bankinfo, realname, realname_type;

	private LinearLayout	content_persondata;

	private boolean			btnopen	= false;

	private ImageView		userlevelimage;

	/**
	 * Any message, whatever its what value, restarts the activity: finish first, then an intent to
	 * the same class.
	 */
	private Handler			handler	= new Handler()

									{

										@Override
										public void handleMessage(
												Message msg) {

											finish();
											Intent intent = new Intent(PersonDataActivity.this, PersonDataActivity.class);
											startActivity(intent);

										}

									};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_persondata);
		initview();
		showRealnameAndBankcard();
		myApplication.setUserSecurityLevelNumber(getUserLevel(myApplication.getUser("cg_user")));
		// The label is written again here because initview already set the previous label before
		// getUserLevel recomputed it.
		userlevel.setText(myApplication.getUserSecurityLevel());

	}

	/**
	 * Each section shows either its prompt title or the masked details, depending on whether the
	 * user has a non-empty info id.
	 */
	private void showRealnameAndBankcard() {

		if (myApplication.getUser("cg_user").getRealInfoId() == null
				|| myApplication.getUser("cg_user").getRealInfoId().length() < 1) {
			realnametitle.setVisibility(View.VISIBLE);
			nameinfo.setVisibility(View.GONE);
		} else {

			try {
				realnametitle.setVisibility(View.GONE);
				nameinfo.setVisibility(View.VISIBLE);
				String subid = myApplication.getUser("cg_user").getRealInfo().getIdCard();
				String subname = myApplication.getUser("cg_user").getRealInfo().getName();
				// Only the first character of the name is shown, followed by two asterisks; a
				// three-character name appears as its first character plus "**".
				mRealname.setText(subname.substring(0, 1) + "**");
				// Only the last four ID characters are shown. If the id is shorter than four
				// characters or realInfo is missing, the exception is swallowed, leaving these
				// views blank while nameinfo stays visible.
				mIdcard.setText("(身份证后四位" + subid.substring(subid.length() - 4, subid.length()) + ")");
			} catch (Exception ex) {

			}
		}

		if (myApplication.getUser("cg_user").getBankcardInfoId() == null
				|| myApplication.getUser("cg_user").getBankcardInfoId().length() < 1) {
			bankcardtitle.setVisibility(View.VISIBLE);
			bankinfo.setVisibility(View.GONE);
		} else {
			try {
				bankcardtitle.setVisibility(View.GONE);
				bankinfo.setVisibility(View.VISIBLE);
				String subankid = myApplication.getUser("cg_user").getBankcardInfo().getBankCardNumber();
				bankname.setText(myApplication.getUser("cg_user").getBankcardInfo().getBankName());
				// Same masking as the ID card, showing the last four characters; any exception
				// leaves the bank views empty but visible.
				bankcardid.setText("(银行卡后四位" + subankid.substring(subankid.length() - 4, subankid.length()) + ")");
			} catch (Exception ex) {

			}
		}

	}

	/**
	 * One point each for a non-empty name, a non-null real-info id and a non-null bank-card id,
	 * plus two when email, backup phone, location and address are all non-empty, giving 0 to 5. A
	 * score of 0 gives "低", 1 to 4 gives "中", and 5 gives "高". For example, name plus bank card
	 * scores 2, which is "中". Here an empty-string id still counts, unlike in
	 * showRealnameAndBankcard.
	 */
	private int getUserLevel(CgUser u) {
		int level = 0;
		if ((u.getName() != null && !u.getName().isEmpty())) {
			level += 1;
		}
		if ((u.getRealInfoId() != null)) {
			level += 1;
		}
		if ((u.getBankcardInfoId() != null)) {
			level += 1;
		}
		if (u.getEmail() != null && !u.getEmail().isEmpty()
				&& u.getBackupPhone() != null && !u.getBackupPhone().isEmpty()
				&& u.getLocation() != null && !u.getLocation().isEmpty()
				&& u.getAddress() != null && !u.getAddress().isEmpty()) {
			level += 2;
		}
		if (level == 0) {
			myApplication.setUserSecurityLevel("低");
		}
		if (level > 0 && level < 5)
			myApplication.setUserSecurityLevel("中");
		if (level >= 5) {
			myApplication.setUserSecurityLevel("高");
		}
		// The icon follows the stored label; the else branch is the "低" case.
		if (myApplication.getUserSecurityLevel().equals("中")) {
			userlevelimage.setImageResource(R.drawable.icon_mine_grade_zhong);
		} else if (myApplication.getUserSecurityLevel().equals("高")) {
			userlevelimage.setImageResource(R.drawable.icon_mine_grade_gao);
		} else {
			userlevelimage.setImageResource(R.drawable.icon_mine_grade_di);
		}
		userlevelimage.postInvalidate();
		return level;
	}

	private void initview()

	{
		realname = (LinearLayout) findViewById(R.id.realname);
		content_persondata = (LinearLayout) findViewById(R.id.content_persondata);
		nameinfo = (LinearLayout) findViewById(R.id.ll_persondata_nameinfo);
		bankinfo = (LinearLayout) findViewById(R.id.ll_persondata_bankinfo);
		name = (TextView) findViewById(R.id.username_person);
		// A null name displays the fallback "consumer"; an empty name is shown as is.
		name.setText(myApplication.getUser("cg_user").getName() == null ? "consumer"
				: myApplication.getUser("cg_user").getName());
		uid = (TextView) findViewById(R.id.useruid);
		uid.setText((myApplication.getUser("cg_user").getUserNumber()) + "");
		userlevel = (TextView) findViewById(R.id.userlevel);
		// This is the label from the previous scoring; onCreate overwrites it after getUserLevel
		// runs.
		userlevel.setText(myApplication.getUserSecurityLevel());
		realnametitle = (TextView) findViewById(R.id.tv_persondata_realnametitle);
		mRealname = (TextView) findViewById(R.id.tv_persondata_realname);
		mIdcard = (TextView) findViewById(R.id.tv_persondata_idcard);
		bankcardtitle = (TextView) findViewById(R.id.tv_persondata_bankcardtitle);
		bankname = (TextView) findViewById(R.id.tv_persondata_bankname);
		bankcardid = (TextView) findViewById(R.id.tv_persondata_bankcardid);
		userlevelimage = (ImageView) findViewById(R.id.iv_persondata_userlevelimage);

	}

	/**
	 * Opens real-name entry only when no real-info id exists, so once one is set, tapping does
	 * nothing. Request code 1 is never checked later; only the result code matters.
	 */
	public void realname(View v) {
		if (myApplication.getUser("cg_user").getRealInfoId() == null
				|| myApplication.getUser("cg_user").getRealInfoId().length() < 1) {
			Intent intent = new Intent(this, RealnameActivity.class);
			startActivityForResult(intent, 1);
		}

	}

	/**
	 * A bound card opens AlreadyBindcardActivity without expecting a result. Otherwise binding
	 * starts for a result, so that a result code of 1 refreshes this screen.
	 */
	public void gotoBindBankcard(View v) {
		if (myApplication.getUser("cg_user").getBankcardInfoId() != null
				&& myApplication.getUser("cg_user").getBankcardInfoId().length() >= 1) {
			Intent intent = new Intent(this, AlreadyBindcardActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, BindBankCardActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	public void gotoInformationSupplement(View v) {

		// The entry form opens only when all four fields are null; if any one is set, the display
		// screen opens instead. getUserLevel, by contrast, needs all four non-empty for its two
		// points.
		if (myApplication.getUser("cg_user").getEmail() == null
				&& myApplication.getUser("cg_user").getLocation() == null
				&& myApplication.getUser("cg_user").getBackupPhone() == null
				&& myApplication.getUser("cg_user").getAddress() == null) {
			Intent intent = new Intent(this, InformationSupplementActivity.class);
			startActivityForResult(intent, 1);
		} else {
			Intent intent = new Intent(this, InformationShowActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	public void gotomodifypaypwd(View v) {
		Intent intent = new Intent(this, ModifyPayPwdActivity.class);
		startActivityForResult(intent, 1);
	}

	public void gotomodifyloginpwd(View v) {
		Intent intent = new Intent(this, ModifyLoginPwdActivity.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Started without a result, so a gesture password change never triggers the refresh.
	 */
	public void gotomodifygestuepwd(View v) {
		Intent intent = new Intent(this, ModifyGesturePasswordActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode 1 acts; requestCode is ignored, and any other code, including a cancel,
		// leaves the screen as it is.
		switch (resultCode) {
			case 1:
				againLogin(handler, 1);
				break;
			default:
				break;
		}
	}
}

/*
 * First registration step: it checks the agreement box, the phone number and the login password,
 * then posts them to the server's account check on a background thread. The request carries the
 * DES-encrypted password, an optional recommend number and a signature. A reply of "1" builds a
 * CgUser and sends handler message 0, which passes the user and any recommend number to
 * Regist2Activity. Any other reply, with spaces removed, is sent as message 1, and codes -2, -3
 * and -4 are shown as toasts. onCreate must build the handler before next runs, because the worker
 * thread posts to it.
 */
package com.fenrator.client;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;

import java.util.HashMap;

public class Regist1Activity extends MyActivity implements ITaiHeAPP {
	private static final long serialVersionUID = 1L;
	private CgUser user;
	private CheckBox checkBox;
	private EditText tphone, userNumber;
	private EditText password;
	private Button nextButton;
	private TextView regist_agreement;
	private Handler handler;

	/**
	 * The handler is built on the thread that calls onCreate, so its callbacks run on the UI
	 * thread. Message 0 means the account check passed, and message 1 carries the server's reply
	 * under "value".
	 */
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String string;
				switch (msg.what) {
				// The worker thread sets the user field before it sends message 0, so by here it
				// holds the phone and the plain login password.
				case 0:
					Intent intent1 = new Intent(Regist1Activity.this,
							Regist2Activity.class).putExtra("user", user);
					if (userNumber.getText() != null
							&& userNumber.getText().length() > 0) {
						intent1.putExtra("recommendNumber", userNumber.getText()
								.toString());
					}
					startActivity(intent1);
					Regist1Activity.this.finish();
					break;

				// Replies other than -2, -3 and -4 show nothing.
				case 1:
					string = msg.getData().getString("value");
					if (string.equals("-2")) {
						Toast.makeText(Regist1Activity.this, "账号已存在",
								Toast.LENGTH_LONG).show();
					} else if (string.equals("-3")) {
						Toast.makeText(Regist1Activity.this, "您输入的密码格式有误，请重新输入",
										Toast.LENGTH_LONG).show();
					} else if (string.equals("-4")) {
						Toast.makeText(Regist1Activity.this, "您输入的邀请码有误，请重新输入或为空",
								Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
		};
	}

	/**
	 * Opens ShowHtmlActivity with the agreement string resource as "content" and a fixed page
	 * title as "name".
	 */
	public void showAgreement(View view) {
		startActivity(new Intent(Regist1Activity.this, ShowHtmlActivity.class)
				.putExtra("content", getString(R.string.regist_agreement))
				.putExtra("name", "用户注册协议"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_1);
		tphone = (EditText) findViewById(R.id.phone);
		password = (EditText) findViewById(R.id.password);
		userNumber = (EditText) findViewById(R.id.userNumber);
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		nextButton = (Button) findViewById(R.id.nextButton);
		regist_agreement = (TextView) findViewById(R.id.regist_agreement);
		// Only the button's background follows the checkbox; next checks the box again itself and
		// stops with a toast while it is unchecked.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					nextButton
							.setBackgroundResource(R.drawable.regist_next_button_bg_activation);
				} else {
					nextButton
							.setBackgroundResource(R.drawable.regist_next_button_bg_not_activation);
				}
				nextButton.postInvalidate();
			}
		});
		SpannableStringBuilder builder = new SpannableStringBuilder(
				regist_agreement.getText().toString());
		ForegroundColorSpan orangeSpan = new ForegroundColorSpan(
				Color.parseColor("#fe7800"));
		// Colours the label from character index 8 to its end. The label text needs at least 8
		// characters, or setSpan throws because the start would be past the end.
		builder.setSpan(orangeSpan, 8, regist_agreement.getText().toString()
				.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		regist_agreement.setText(builder);
		initHandler();
	}

	/**
	 * Lets a tap on another view toggle the checkbox, which also fires the listener set in
	 * onCreate.
	 */
	public void select(View view) {
		checkBox.setChecked(!checkBox.isChecked());
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with a toast: agreement, non-empty
	 * phone, phone format, non-empty password, password format. Only after all of them pass does
	 * the network call start.
	 */
	@Override
	public void next(View view) {
		if (!checkBox.isChecked()) {
			Toast.makeText(this, "您未同意注册协议",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (tphone.getText() != null && tphone.getText().length() >= 1) {
			if (!isMobileNO(tphone.getText().toString())) {
				Toast.makeText(this, "手机格式不正确",
						Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, "账号不能为空",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (password.getText() != null && password.getText().length() >= 1) {
		} else {
			Toast.makeText(this, "登录密码不能为空",
					Toast.LENGTH_LONG).show();
			return;
		}
		// Accepts 6 to 20 ASCII letters or digits that are neither all digits nor all letters. For
		// example, "abc123" passes, "123456" and "abcdef" fail, and "abc12" is too short.
		if (!password.getText().toString()
				.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")) {
			Toast.makeText(this, "登录密码格式不正确",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!password.getText().toString()
				.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")) {
			Toast.makeText(this, "登录密码格式不正确",
					Toast.LENGTH_LONG).show();
			return;
		}
		// The request runs off the UI thread, and results come back only through handler messages.
		// Exceptions are only printed, so a failed request shows the user nothing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("phone", tphone.getText().toString());
					params.put("loginPassword", DesUtil.encryptRandom(password
							.getText().toString(), KeyUtil.loginPasswordAPP));
					if (userNumber.getText() != null
							&& userNumber.getText().length() > 0) {
						params.put("recommendNumber", userNumber.getText()
								.toString());
					}
					// The signature is computed over the entries already in the map, so any field
					// added after this line would not be covered by it.
					params.put("sign", Signature.getSignatureByDES(params));
					String string = new HTTPUtil(Regist1Activity.this)
							.sendPOSTRequestAutoSession(
									"https://www.service.example/client_app/main/checkAccount.app",
									params, "utf-8");
					// Only the exact reply "1" counts as success. Spaces are stripped so that a
					// reply such as " -2 " still matches "-2" in the handler.
					if (!"1".equals(string)) {
						Message msg = new Message();
						Bundle bundle = msg.getData();
						bundle.putString("value", string.replaceAll(" ", ""));
						msg.setData(bundle);
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						user = new CgUser();
						user.setPhone(tphone.getText().toString());
						user.setLoginPassword(password.getText().toString());
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Accepts exactly 11 digits where the first is 1 and the second is 1 to 9. For example,
	 * "13812345678" passes, while "10812345678" and "1381234567" fail; null or empty input returns
	 * false.
	 */
	public static boolean isMobileNO(String mobiles) {
		String telRegex = "[1][123456789]\\d{9}";
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	/**
	 * Opens MainActivity and finishes this screen so that Back does not return to it.
	 */
	public void gotoHome(View view) {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	public void gotologin(View view) {
		startActivity(new Intent(Regist1Activity.this, LoginActivity.class));
		finish();
	}
}

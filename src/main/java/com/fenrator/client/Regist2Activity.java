/*
 * Second registration step: it receives a CgUser with the phone and plain login password, plus an
 * optional recommend number, from the first step's intent. getCode checks the two payment-password
 * fields and starts a 60-second countdown on the pool, which locks and relabels buttonCode through
 * messages 5, 7 and 6. At the same time it requests a verification code for the user's phone on a
 * separate thread. next repeats the checks and also requires the payment password to differ from
 * the login password. It then posts the encrypted passwords, the code and any recommend number,
 * and a JSON CgUser reply moves on to Regist3Activity.
 */
package com.fenrator.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.AlertDialogUtil;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.ThreadExecutorUtil;

import java.io.IOException;
import java.util.HashMap;

public class Regist2Activity extends MyActivity implements ITaiHeAPP {
	private static final long serialVersionUID = 1L;
	private CgUser user;
	private String recommendNumber;
	private Handler handler;
	private EditText paymentPassword1, paymentPassword2, code;
	private Button buttonCode;

	/**
	 * Message codes: -100 shows the server's text as a toast, and -99 refreshes the session id and
	 * asks the user to fetch a new code. 0 opens step three, 1 maps a registration error code, 5
	 * and 6 disable and re-enable the code button, and 7 sets its label.
	 */
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String string = null;
				switch (msg.what) {
				case -100:
					string = msg.getData().getString("value");
					Toast.makeText(Regist2Activity.this, string,
							Toast.LENGTH_LONG).show();
					break;
				case -99:
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Network access cannot run on the UI thread, so the session id is
								// fetched on its own thread while the dialog appears at once.
								myApplication.setSessionId(HTTPUtil.getSessionID("http://www.service.example/client_app"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
					AlertDialogUtil.showAlertDialog(Regist2Activity.this, "提示",
							"网络异常，请重新获取验证码");
					break;
				// Here user is the object parsed from the registration reply, not the one received
				// from step one.
				case 0:
					startActivity(new Intent(Regist2Activity.this,
							Regist3Activity.class).putExtra("user", user));
					Regist2Activity.this.finish();
					break;
				// Replies other than -2 and -3 show nothing here.
				case 1:
					string = msg.getData().getString("value");
					if (string.equals("-2")) {
						Toast.makeText(Regist2Activity.this, "账号已存在",
								Toast.LENGTH_LONG).show();
					} else if (string.equals("-3")) {
						Toast.makeText(Regist2Activity.this, "您输入的密码格式有误，请重新输入",
										Toast.LENGTH_LONG).show();
					}
					break;
				case 5:
					buttonCode.setClickable(false);
					buttonCode.setEnabled(false);
					break;
				case 6:
					buttonCode.setClickable(true);
					buttonCode.setEnabled(true);
					break;
				case 7:
					string = msg.getData().getString("value");
					buttonCode.setText(string);
					break;
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_2);
		paymentPassword1 = (EditText) findViewById(R.id.paymentPassword1);
		paymentPassword2 = (EditText) findViewById(R.id.paymentPassword2);
		code = (EditText) findViewById(R.id.code);
		buttonCode = (Button) findViewById(R.id.buttonCode);
		// user is null when the intent lacks the extra; next then returns at once.
		user = (CgUser) getIntent().getSerializableExtra("user");
		try {
			// recommendNumber stays null when step one had none to pass, and next then leaves it
			// out of the request.
			recommendNumber = getIntent().getStringExtra("recommendNumber");
		} catch (Exception e) {
		}
		initHandler();
	}
	/**
	 * 获取验证码
	 */
	public void getCode(View view) {
		@SuppressWarnings("unused")
		LinearLayout container = (LinearLayout) findViewById(R.id.data_container);
		if (paymentPassword1.getText() != null
				&& paymentPassword1.getText().length() >= 1
				&& paymentPassword2.getText() != null
				&& paymentPassword2.getText().length() >= 1) {
		} else {
			Toast.makeText(this, "支付密码不能为空",
					Toast.LENGTH_LONG).show();
			return;
		}
		// Uses the same rule as the login password: 6 to 20 letters or digits that mix both kinds.
		// Both fields must pass.
		if (!paymentPassword1.getText().toString()
				.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")
				|| !paymentPassword2
						.getText()
						.toString()
						.matches(
								"^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")) {
			Toast.makeText(this, "支付密码格式不正确",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!paymentPassword1.getText().toString()
				.equals(paymentPassword2.getText().toString())) {
			Toast.makeText(this, "支付密码输入不一致",
					Toast.LENGTH_LONG).show();
			return;
		}
		// 倒计时：禁用按钮，每秒更新按钮文字，结束后恢复
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					handler.sendEmptyMessage(5);
					for (int i = 60; i >= 0; i--) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						if (i == 0) {
							bundle.putString("value", "重新获取");
						} else {
							bundle.putString("value", "等待" + i + "秒");
						}
						msg.setData(bundle);
						msg.what = 7;
						handler.sendMessage(msg);
						Thread.sleep(1000);
					}
					handler.sendEmptyMessage(6);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
		// The code request runs alongside the countdown and does not depend on it. A reply of "1"
		// means the code was sent and shows nothing, while any other reply is shown as a toast
		// through message -100.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					try {
						params.put("phone", user.getPhone());
						// If signing throws, the request is still sent, with only the phone and no
						// sign field.
						params.put("sign", Signature.getSignatureByDES(params));
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					String string = new HTTPUtil(Regist2Activity.this)
							.sendPOSTRequestAutoSession(
									"http://www.service.example/client_app/main/getCode.app",
									params, "utf-8");
					if ("1".equals(string)) {
					} else {
						Message msg = new Message();
						Bundle bundle = msg.getData();
						bundle.putString("value", string);
						msg.setData(bundle);
						msg.what = -100;
						handler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void next(View view) {
		// Without the step-one user there is no phone or login password to send, so the tap is
		// ignored without a message.
		if (user == null) {
			return;
		}
		if (paymentPassword1.getText() != null
				&& paymentPassword1.getText().length() >= 1
				&& paymentPassword2.getText() != null
				&& paymentPassword2.getText().length() >= 1) {
		} else {
			Toast.makeText(this, "支付密码不能为空",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!paymentPassword1.getText().toString()
				.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")
				|| !paymentPassword2
						.getText()
						.toString()
						.matches(
								"^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")) {
			Toast.makeText(this, "支付密码格式不正确",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!paymentPassword1.getText().toString()
				.equals(paymentPassword2.getText().toString())) {
			Toast.makeText(this, "支付密码输入不一致",
					Toast.LENGTH_LONG).show();
			return;
		}
		// user keeps the step-one login password in plain text, which is what makes this
		// comparison possible.
		if (paymentPassword1.getText().toString()
				.equals(user.getLoginPassword())) {
			Toast.makeText(this, "支付密码不能与登录密码相同",
					Toast.LENGTH_LONG).show();
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("phone", user.getPhone());
					params.put("loginPassword", DesUtil.encryptRandom(user
							.getLoginPassword(), KeyUtil.loginPasswordAPP));
					params.put("paymentPassword", DesUtil.encryptRandom(
							paymentPassword2.getText().toString(),
							KeyUtil.paymentPasswordAPP));
					if (recommendNumber != null) {
						params.put("recommendNumber", recommendNumber);
					}
					params.put("code", code.getText().toString());
					// The signature is computed last, so it covers every field above, including
					// the verification code.
					params.put("sign", Signature.getSignatureByDES(params));
					String string = new HTTPUtil(Regist2Activity.this)
							.sendPOSTRequestAutoSession(
									"https://www.service.example/client_app/main/regist.app",
									params, "utf-8");
					// Execution continues past this check, so the reply also reaches the parser
					// below. A bare number is not a JSON object, so Gson throws and message 1 is
					// sent as well.
					if (string.equals("-99")) {
						handler.sendEmptyMessage(-99);
					}
					try {
						// A JSON object reply counts as success and replaces user with the
						// server's copy. A reply Gson cannot read as CgUser, such as the bare code
						// "-2", falls into the catch and is sent as message 1.
						user = new Gson().fromJson(string, CgUser.class);
						handler.sendEmptyMessage(0);
					} catch (Exception e) {
						Message msg = new Message();
						Bundle bundle = msg.getData();
						bundle.putString("value", string);
						msg.setData(bundle);
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Uses the same rule as step one: 11 digits, a leading 1, and a second digit from 1 to 9. Null
	 * or empty input returns false.
	 */
	public static boolean isMobileNO(String mobiles) {
		String telRegex = "[1][123456789]\\d{9}";
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	public void gotoHome(View view) {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	public void gotologin(View view) {
		startActivity(new Intent(Regist2Activity.this, LoginActivity.class));
		finish();
	}
}

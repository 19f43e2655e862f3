/*
 * Checks the login password with the server, then runs a two-step gesture entry and stores the new
 * gesture password encrypted in a local properties file. next calls modify, which checks the input
 * format and, on a worker thread, posts the encrypted password, phone and signature. When the
 * reply parses into a non-null user, that user is kept in the user field and message 100 opens the
 * first gesture screen (type 1). Result code 1 opens the confirmation screen (type 2) with the
 * first pattern. Result code 0 saves the pattern to the file and the application, then finishes.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fenrator.client.GesturePasswordActivity;
import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.Util.Signature;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class ModifyGesturePasswordActivity extends MyActivity implements ITaiHeAPP {
	/**
	 * Login password input.
	 */
	private EditText pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_gesture_password);
		initview();
	}

	private void initview() {
		pwd = (EditText) findViewById(R.id.pwd);
	}
	
	public void modify(){
		if (pwd.getText() != null && pwd.getText().length() > 0) {
			// Requires 6 to 20 ASCII letters or digits, with at least one of each. For example,
			// "abc123" passes, while "123456", "abcdef" and "abc_12" fail.
			if(pwd
					.getText()
					.toString() // 必须同时包含字母和数字，6-20位
					.matches(
							"^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")) {
				if (pwd
						.getText()
						.toString()
						.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String path = "https://www.health-service.example/app_api/main/checkPassword.app";
								HashMap<String, Object> params = new HashMap<String, Object>();
								// The field is read on the worker thread and encrypted with the
								// loginPasswordAPP key.
								params.put("loginPassword", DesUtil.encryptRandom(pwd.getText().toString(), KeyUtil.loginPasswordAPP));
								params.put("phone",
										myApplication.getUser("cg_user")
												.getPhone());
								// Signs all params put so far, so it must come after phone and
								// password.
								params.put("sign", Signature.getSignatureByDES(params));
								HTTPUtil hu = new HTTPUtil(ModifyGesturePasswordActivity.this);
								String str = hu.sendPOSTRequestAutoSession(path, params, "utf-8");
								try {
									// The user is kept in a field for success and
									// onActivityResult. A null result counts as a failure and
									// shows the raw reply.
									user = gson.fromJson(str, CgUser.class);
									if (user == null) throw new Exception();
									handler.sendEmptyMessage(100);
								} catch (Exception e) {
									Message msg = new Message();
									Bundle bundle = msg.getData();
									bundle.putString("value", str);
									msg.what = 50;
									msg.setData(bundle);
									handler.sendMessage(msg);
								}
							} catch (Exception e) {
								// Network or signing failures are only printed, so the user sees
								// no message.
								e.printStackTrace();
							}

						}
					}).start();
				} else {
					Toast.makeText(this, "登录密码格式不正确", Toast.LENGTH_SHORT)
					.show();
				}
			}else{
				Toast.makeText(this, "登录密码格式不正确", Toast.LENGTH_SHORT)
				.show();
			}
		} else {
			Toast.makeText(this, "输入框不能为空", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Set only when the server accepts the password. success and onActivityResult read its name,
	 * and they are only reached after message 100.
	 */
	private CgUser user;

	/**
	 * Code 50 shows the server's reply text. Code 100 starts the gesture setup.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 50:
				String str = msg.getData().getString("value");
				Toast.makeText(ModifyGesturePasswordActivity.this, str, Toast.LENGTH_SHORT)
						.show();
				break;
			case 100:
				success();
				break;

			}
		};
	};

	private void success() {
		// First entry uses type 1 and request code 1. The name falls back to "consumer" when the
		// user has none.
		startActivityForResult(new Intent(this, GesturePasswordActivity.class).putExtra("title", "请设置手势密码").putExtra(
				"name", user.getName() == null ? "consumer" : user.getName()).putExtra("type", 1), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The pattern returned by the gesture screen is read before the branch. In the first step
		// it is the first entry, in the second the confirmed one.
		int[] gesturePassword = data.getIntArrayExtra("gesturePassword");
		switch (resultCode) {
		// Result 1 means the first pattern was drawn, so the confirmation screen opens with it
		// attached.
		case 1:
			startActivityForResult(new Intent(this, GesturePasswordActivity.class).putExtra("gesturePassword", gesturePassword).putExtra("title", "请再次输入手势密码").putExtra("name", user.getName() == null ? "consumer" : user.getName()).putExtra("type", 2), 1);
			break;
		// Result 0 means the pattern was confirmed, so it is stored.
		case 0:
			Properties prop = PropertiesUtil.getNetConfigProperties(this,
					"userinfo.properties");
			// With no existing file, a new set is built: the user JSON, an auto-login flag, the
			// gesture pattern and a gesture-enabled flag. Keys come from encryptFixed and values
			// from encryptRandom.
			if(prop == null){
				prop = new Properties();
				prop.put(DesUtil.encryptFixed("user",
						"KEY_USER"), DesUtil.encryptRandom(new Gson()
						.toJson(user), ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId().substring(1, 9)));
				prop.put(DesUtil.encryptFixed("isAutoLogin", "KEY_AUTO"), DesUtil.encryptRandom("1", "KEY_AUTO"));
				prop.put(DesUtil.encryptFixed("gesturePassword", "KEY_GPWN"), DesUtil.encryptRandom(new Gson().toJson(gesturePassword), "KEY_GPWV"));
				prop.put(DesUtil.encryptFixed("openGesturePassword", "KEY_OGPW"), DesUtil.encryptRandom("1", "KEY_OGPW"));
			}else{
				// With an existing file, only the gesture entry is replaced, under the key from
				// the same encryptFixed call as the new-file branch. Other entries stay as stored.
				prop.setProperty(DesUtil.encryptFixed("gesturePassword", "KEY_GPWN"), DesUtil.encryptRandom(new Gson().toJson(gesturePassword), "KEY_GPWV"));
			}
			try {
				// A failed write is only printed. The application state is still updated and the
				// success toast still shows.
				PropertiesUtil.writeConfiguration(
						this, "userinfo.properties", prop);
			} catch (IOException e) {
				e.printStackTrace();
			}
			myApplication.setGesturePassword(gesturePassword);
			Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT) .show();
			finish();
			break;
		}
	}

	@Override
	public void next(View view) {
		// The next button goes straight to the password check.
		modify();
	}

}

/*
 * Logs the user in with phone and password. login checks that both fields are non-empty, then a
 * pool thread encrypts the password, signs the parameters and posts them. The reply is parsed into
 * a CgUser and reported to the handler by code: 0 for success, 1 for a server message, 2 for no
 * response. On success the handler stores the user in the application, calls saveUserInfo and
 * closes the page. saveUserInfo writes the encrypted user and an auto-login flag to
 * userinfo.properties, and adds gesture defaults when the file does not yet exist.
 */
package com.fenrator.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.ThreadExecutorUtil;
import com.fenrator.client.activity.PersonalCenter.ResetPasswordActivity1;

import java.util.HashMap;
import java.util.Properties;

//登录页：登录成功后保存用户信息，下次打开时自动登录
public class LoginActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
	private EditText phone, password;
	private CgUser user;
	private Handler handler;

	/**
	 * Built from onCreate, which runs on the main thread, so the toasts and finish in this handler
	 * run there.
	 */
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// The worker assigns user before sending message 0, so user is set by the time
					// this runs, and saveUserInfo serializes this same field.
					myApplication.setUser(user);
					saveUserInfo();
					finish();
					break;
				case 1:
					Toast.makeText(LoginActivity.this, msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(LoginActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		phone = (EditText) findViewById(R.id.phone);
		password = (EditText) findViewById(R.id.password);
		initHandler();
	}

	public void login(View view) {
		// Only emptiness is checked; the client makes no format or length check.
		if (phone.getText().length() < 1) {
			Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (password.getText().length() < 1) {
			Toast.makeText(this, "登录密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {

			@Override
			public void run() {
				String str = null;
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("phone", phone.getText().toString());
					params.put("loginPassword", DesUtil.encryptRandom(password.getText().toString(), KeyUtil.loginPasswordAPP));
					// The signature is computed while the map holds only phone and loginPassword,
					// and is added afterwards, so sign is not part of its own input. Any new
					// parameter must be put before this line to be signed.
					params.put("sign", Signature.getSignatureByDES(params));
					str = new HTTPUtil(LoginActivity.this).sendPOSTRequestAutoSession(
							"https://api.example/client_app/main/AUTOlogin.app", params, "utf-8");
					// A null or empty reply counts as no response, code 2.
					if (str == null || str.isEmpty()) {
						handler.sendEmptyMessage(2);
					} else {
						user = gson.fromJson(str, CgUser.class);
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					//返回的不是用户信息时，显示返回的提示文字
					Message msg = new Message();
					// If the request itself threw, str is still null and the code is 2. If a reply
					// arrived but failed to parse, the code is 1 and the raw reply becomes the
					// toast text.
					msg.what = str == null ? 2 : 1;
					msg.getData().putString("value", str);
					handler.sendMessage(msg);
				}
			}
		}));
	}

	/**
	 * 按MyActivity.getSettingInfo读取的方式写入userinfo.properties
	 */
	private void saveUserInfo() {
		try {
			// The property names and values written here must use the same calls and key strings
			// that MyActivity.getSettingInfo reads with; otherwise the saved settings cannot be
			// found.
			Properties prop = PropertiesUtil.getNetConfigProperties(this, "userinfo.properties");
			if (prop == null) {//新文件：还没有手势密码，手势密码开关为关
				prop = new Properties();
				prop.setProperty(DesUtil.encryptFixed("gesturePassword", "KEY_GPWN"), DesUtil.encryptRandom("[]", "KEY_GPWV"));
				prop.setProperty(DesUtil.encryptFixed("openGesturePassword", "KEY_OGPW"), DesUtil.encryptRandom("0", "KEY_OGPW"));
				myApplication.setOpenGesturePassword(false);
			}
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// The user JSON is encrypted with a key made of characters 1 to 8 of the device ID
			// (eight characters), so reading it back needs the same device ID.
			prop.setProperty(DesUtil.encryptFixed("user", "KEY_USER"), DesUtil.encryptRandom(gson.toJson(user), tm.getDeviceId().substring(1, 9)));
			prop.setProperty(DesUtil.encryptFixed("isAutoLogin", "KEY_AUTO"), DesUtil.encryptRandom("1", "KEY_AUTO"));
			// Any failure while reading, encrypting or writing is printed and ignored. The user is
			// already set in the application, so the session continues even though nothing was
			// saved.
			PropertiesUtil.writeConfiguration(this, "userinfo.properties", prop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void gotoRegist(View view) {
		startActivity(new Intent(this, Regist1Activity.class));
		// Registration replaces this page. Reset password below opens on top of it, so pressing
		// back returns to login.
		finish();
	}

	//忘记密码
	public void gotoResetPassword(View view) {
		startActivity(new Intent(this, ResetPasswordActivity1.class));
	}
}

/*
 * Lets the signed-in user change the login password. modify checks the three fields on the main
 * thread. A worker thread then encrypts the old and new passwords, signs them together with the
 * stored phone number, and posts them. The reply is parsed into a CgUser that replaces the stored
 * user. The outcome returns to the main thread as a message on handler: code 100 for success, or
 * code 50 carrying text to show.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;

import java.util.HashMap;

/****************************************************************************************
 *@category 修改登录密码<br>
 ***************************************************************************************
 */
public class ModifyLoginPwdActivity extends MyActivity {
	private CgUser user;
	private EditText oldpwd, newpwd, newpwd2;
	/**
	 * Runs on the main thread. Code 100 closes the screen through success. Code 50 shows the text
	 * carried under the "value" key.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 100:
					success();
					break;
				case 50:
					String str = msg.getData().getString("value");

					Toast.makeText(ModifyLoginPwdActivity.this, str,
                            Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_loginpwd);
		initview();
	}

	private void initview() {
		oldpwd = (EditText) findViewById(R.id.oldloginpwd);
		newpwd = (EditText) findViewById(R.id.newloginpwd);
		newpwd2 = (EditText) findViewById(R.id.newloginpwd2);
	}

	public void modify(View view) {
		// Checks run in the order empty, format, match. Each failure stops at its own toast before
		// any request is built.
		if ((oldpwd.getText() == null)
				|| (oldpwd.getText().length() <= 0)
				|| ((newpwd.getText() == null) || (newpwd.getText().length() <= 0))
				|| ((newpwd2.getText() == null) || (newpwd2.getText().length() <= 0))) {
			Toast.makeText(this, "输入框不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// The pattern allows 6 to 20 ASCII letters or digits, and the two lookaheads reject
		// all-digit and all-letter strings. For example, "abc123" passes, while "123456" and
		// "abcdef" fail.
		if(!newpwd.getText().toString().matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$") || !newpwd2.getText().toString().matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")){
            Toast.makeText(ModifyLoginPwdActivity.this, "登录密码格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }
		if(!newpwd.getText().toString().equals(newpwd2.getText().toString())){
			Toast.makeText(ModifyLoginPwdActivity.this, "新登录密码输入不一致", Toast.LENGTH_SHORT).show();
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("oldPWD", DesUtil.encryptRandom(oldpwd.getText().toString(),KeyUtil.loginPasswordAPP));
					params.put("newPWD", DesUtil.encryptRandom(newpwd.getText().toString(),KeyUtil.loginPasswordAPP));
					params.put("phone", myApplication.getUser("cg_user").getPhone());
					// The signature is computed over oldPWD, newPWD and phone before "sign" is
					// added, so it never covers itself.
					String sign = Signature.getSignatureByDES(params);
					params.put("sign", sign);
					HTTPUtil httpUtil = new HTTPUtil(
							ModifyLoginPwdActivity.this);
					// 发送请求
					String jsonString = httpUtil.sendPOSTRequestAutoSession(
							"https://www.app-host.example/app_api/main/updateUserPWD.app", params, "utf-8");
					// 转实体
					try {
						// Any reply that parses to a non-null CgUser counts as success. A null
						// parse or a parse exception sends the raw reply text to the user instead.
						user = gson.fromJson(jsonString, CgUser.class);
						if (user == null) throw new Exception();
						myApplication.setUser(user);
						// 通知主线程处理
						handler.sendEmptyMessage(100);
					} catch (Exception e) {
						Message msg = new Message();
						Bundle b = msg.getData();
						b.putString("value", jsonString);
						msg.what = 50;
						msg.setData(b);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					// Errors in encryption, signing or the request end here with only a stack
					// trace, so the screen receives no message.
					e.printStackTrace();
				}
			}
		}).start();
	}
	private void success(){
		Toast.makeText(ModifyLoginPwdActivity.this, "修改成功",
				Toast.LENGTH_SHORT).show();
		// Result code 1 tells the calling activity the password was changed.
		setResult(1);
		finish();
	}
}

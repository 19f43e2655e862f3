/*
 * Lets the signed-in user change the payment password by the same path as the login-password
 * screen, but it encrypts with the payment-password key and posts to the payment-password update
 * endpoint. modify validates the fields on the main thread, and a worker thread sends the signed
 * request. handler brings the outcome back: 100 finishes through success, and 50 shows the server
 * reply. On success the parsed CgUser replaces the stored user.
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
 *@category 修改支付密码<br>
 ***************************************************************************************
 */
public class ModifyPayPwdActivity extends MyActivity{
	/**
	 * Written by the worker thread with the parsed reply. After that, only the copy handed to
	 * myApplication is used.
	 */
	private CgUser user;//用户对象
	private EditText oldpaypwd,newpaypwd,newpaypwd2;//旧密码 新密码 确认新密码 框
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 100:
					success();
					break;
				case 50:
					String str = msg.getData().getString("value");

					Toast.makeText(ModifyPayPwdActivity.this, str,
                            Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_paypwd);
		initview();
	}

	private void initview() {
		oldpaypwd = (EditText) findViewById(R.id.oldpaypwd);
		newpaypwd = (EditText) findViewById(R.id.newpaypwd);
		newpaypwd2 = (EditText) findViewById(R.id.newpaypwd2);
	}

	public void modify(View view) {
		// The checks run in order: empty fields, then format, then equality of the two new
		// entries. The first failure shows a toast and returns.
		if ((oldpaypwd.getText() == null)
				|| (oldpaypwd.getText().length() <= 0)
				|| ((newpaypwd.getText() == null) || (newpaypwd.getText().length() <= 0))
				|| ((newpaypwd2.getText() == null) || (newpaypwd2.getText().length() <= 0))) {
			Toast.makeText(this, "输入框不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// Both new entries must be 6 to 20 letters or digits and contain at least one of each. For
		// example, "pay2024" passes and "12345678" fails.
		if(!newpaypwd.getText().toString().matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$") || !newpaypwd2.getText().toString().matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")){
            Toast.makeText(ModifyPayPwdActivity.this, "支付密码格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }
		if(!newpaypwd.getText().toString().equals(newpaypwd2.getText().toString())){
			Toast.makeText(ModifyPayPwdActivity.this, "新支付密码输入不一致", Toast.LENGTH_SHORT).show();
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					// Both the old and new passwords are encrypted with the payment-password key.
					// The phone comes from the user stored under "cg_user".
					params.put("oldPWD", DesUtil.encryptRandom(oldpaypwd.getText().toString(),KeyUtil.paymentPasswordAPP));
					params.put("newPWD", DesUtil.encryptRandom(newpaypwd.getText().toString(),KeyUtil.paymentPasswordAPP));
					params.put("phone", myApplication.getUser("cg_user").getPhone());
					// Signed before "sign" is put in the map, so the signature covers only oldPWD,
					// newPWD and phone.
					String sign = Signature.getSignatureByDES(params);
					params.put("sign", sign);
					HTTPUtil httpUtil = new HTTPUtil(
							ModifyPayPwdActivity.this);
					// 发送请求
					String jsonString = httpUtil.sendPOSTRequestAutoSession(
							"https://www.app-host.example/app_api/main/updateUserPaymentPWD.app", params, "utf-8");
					// 转实体
					try {
						// A null parse result is turned into an exception so it takes the same
						// path as malformed JSON, where the raw reply is shown.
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
					// Failures before parsing only print a stack trace and leave the screen as it
					// is.
					e.printStackTrace();
				}
			}
		}).start();
	}
	private void success(){
		Toast.makeText(ModifyPayPwdActivity.this, "修改成功",
				Toast.LENGTH_SHORT).show();
		// Result code 1 signals a completed change to the caller.
		setResult(1);
		finish();
	}
}

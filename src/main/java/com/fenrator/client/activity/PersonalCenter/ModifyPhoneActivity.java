/*
 * Shows the current phone number underlined and offers two actions: request an SMS code for a new
 * number, or confirm the change. Each action checks its fields on the main thread and then posts a
 * request from a worker thread. The request map holds only the signature, the reply string is not
 * read, and any exception is dropped without output. No result comes back to the screen.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;

import java.util.HashMap;

public class ModifyPhoneActivity extends MyActivity{
	private EditText newphone, code;
	private TextView phone;
	private CgUser user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_phone);
		initview();
		// initview must run first because showdata writes into the phone view that initview looks
		// up.
		showdata();
	}

	private void showdata() {
		// 设置下划线
		phone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		phone.setText(myApplication.getUser("cg_user").getPhone());
	}

	private void initview() {
		phone = (TextView) findViewById(R.id.tv_modifyphone_phone);
		newphone = (EditText) findViewById(R.id.et_modifyphone_newphone);
		code = (EditText) findViewById(R.id.et_modifyphone_code);
	}

	// 获取短信验证码
	public void getCode(View view) {
		// Only emptiness is checked here, not the number's format.
		if (newphone.getText() == null || newphone.getText().length() <= 0) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					// The map is still empty at this point, so the signature is computed over no
					// parameters.
					String sign = Signature.getSignatureByDES(params);
					params.put("sign", sign);
					HTTPUtil httpUtil = new HTTPUtil(
							ModifyPhoneActivity.this);
					// 发送请求
					String jsonString = httpUtil.sendPOSTRequestAutoSession(
							"http://www.app-host.example/app_api", params, "utf-8");
				} catch (Exception e) {

				}
			}

		}).start();
	}

	// 确认修改
	public void confirmModify(View view) {
		// Both the new number and the code must be non-empty before the request thread starts.
		if ((newphone.getText() == null) || (newphone.getText().length() <= 0)
				|| (code.getText() == null) || (code.getText().length() <= 0)) {
			Toast.makeText(this, "输入框不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					String sign = Signature.getSignatureByDES(params);
					params.put("sign", sign);
					HTTPUtil httpUtil = new HTTPUtil(
							ModifyPhoneActivity.this);
					// 发送请求
					String jsonString = httpUtil.sendPOSTRequestAutoSession(
							"http://www.app-host.example/app_api", params, "utf-8");
				} catch (Exception e) {

				}
			}

		}).start();
	}
}

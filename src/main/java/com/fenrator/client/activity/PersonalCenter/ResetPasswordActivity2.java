/*
 * Second step of resetting the login password: takes the phone and verified code passed as extras
 * by ResetPasswordActivity1 and checks the two new-password fields locally. It then sends the
 * encrypted password to the server on a background thread. That thread reports through the
 * handler, where 0 toasts success and finishes and 1 toasts the server reply.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.LoginActivity;
import com.fenrator.client.MainActivity;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordActivity2 extends MyActivity implements ITaiHeAPP{
	
	private static final long serialVersionUID = 1L;

	private EditText newpwd2,newpwd;

	/**
	 * Verified code and phone read from the launching intent. Both are null if the activity was
	 * started without those extras.
	 */
	private String recode;
	private String phone;
	private CgUser user;
	private Handler handler;
	private void initHandler(){
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0:
					Toast.makeText(ResetPasswordActivity2.this, "修改成功", Toast.LENGTH_SHORT).show();
					ResetPasswordActivity2.this.finish();
					break;
				case 1:
					String str = msg.getData().getString("value");
					Toast.makeText(ResetPasswordActivity2.this, str, Toast.LENGTH_SHORT).show();
				break;
				}
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pass_word2);
		
		newpwd= (EditText) findViewById(R.id.newpwd);
		newpwd2= (EditText) findViewById(R.id.newpwd2);
		recode = getIntent().getStringExtra("recode");
		phone = getIntent().getStringExtra("phone");
		
		initHandler();
	}

	@Override
	public void next(View view) {
		// Emptiness is checked before format so an empty field gets its own toast rather than the
		// format message.
		if(newpwd.getText()==null||newpwd.getText().length()<1){
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if(newpwd2.getText()==null||newpwd2.getText().length()<1){
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// 两次输入都须为6-20位字母和数字的组合
		if(newpwd.getText().toString().matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")&&newpwd2.getText().toString().matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")){
			 if(!newpwd.getText().toString().equals(newpwd2.getText().toString())){
				 Toast.makeText(this, "登录密码不一致", Toast.LENGTH_LONG).show();
			}else{//验证成功
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Map<String, Object> map = new HashMap<String, Object>(); 
							try {
								map.put("recode", recode);
								map.put("phone", phone);
								// The password is encrypted with the login-password key before
								// signing. The sign therefore covers the encrypted value along
								// with recode and phone.
								map.put("loginPassword", DesUtil.encryptRandom(newpwd.getText().toString(),KeyUtil.loginPasswordAPP));
								map.put("sign", Signature.getSignatureByDES(map));
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							HTTPUtil httpUtil = new HTTPUtil(ResetPasswordActivity2.this);
							String str = httpUtil.sendPOSTRequestAutoSession("https://www.app-server.example/mobile_app/main/resetPassword.app",map, "utf-8");
							// Success is judged by whether the reply parses as CgUser. If parsing
							// throws, the raw reply is shown as a toast instead.
							try {
								user = gson.fromJson(str, CgUser.class);
								handler.sendEmptyMessage(0);
							} catch (Exception e) {
								Message msg = new Message();
								Bundle data = msg.getData();
								data.putString("value", str);
								msg.setData(data);
								msg.what = 1;
								handler.sendMessage(msg);
							}

						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				}).start();
			}
		}else{
			Toast.makeText(this, "登录密码格式不正确", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Function: 手机号验证
	 */
	public static boolean isMobileNO(String mobiles) {
		String telRegex = "[1][123456789]\\d{9}";// "[1]"代表第1位为数字1，"[123456789]"代表第二位可以为1～9，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	/**
	 * Leaves the reset flow for the home screen and finishes this one.
	 */
	public void gotoHome(View view) {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	/**
	 * Leaves the reset flow for login and finishes this screen.
	 */
	public void gotologin(View view) {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
	}

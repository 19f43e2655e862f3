/*
 * First step of resetting the pay password, with the same flow as the login-password reset but its
 * own layout and server endpoints. The user requests a code for the phone, the code button counts
 * down, then phone and code are verified. Background threads report to the handler by message
 * code: 0 opens ResetPayWordActivity2, 1 toasts the server reply, 5, 6 and 7 drive the code
 * button, and 99 handles a wrong-code reply. The handler field is declared further down but is set
 * in onCreate, before any button callback can post to it.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.AlertDialogUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.ThreadExecutorUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ResetPayWordActivity1 extends MyActivity implements ITaiHeAPP{
	/**
	 * Enabled state and label are changed only by handler messages 5, 6 and 7.
	 */
	private Button buttonCode;
	private EditText mphone,code;
	private CgUser user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pay_word1);
		mphone=(EditText) findViewById(R.id.et_reset_pay_phone);
		code=(EditText)findViewById(R.id.et_reset_pay_code);
		buttonCode=(Button)findViewById(R.id.btn_reset_pay_buttonCode);
		initHandler();
	}
	@Override
	public void next(View view) {
        // Only the phone format is checked here. An empty code is still sent to the server.
        if(!isMobileNO(mphone.getText().toString())){
			Toast.makeText(this, "手机号码不合法", Toast.LENGTH_LONG).show();
        }else{
			checkRecode();
		}
	}
	/**
	 * 获取验证码
	 * @param view
	 */
	public void getCode(View view){
		// Countdown: i runs from 60 down to 0, giving 61 label updates one second apart. Message 6
		// then re-enables the button about 61 seconds after the tap.
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						handler.sendEmptyMessage(5);
						// 倒计时一分钟
						for (int i = 60; i >= 0; i--) {
							Message msg = new Message();
							Bundle data = new Bundle();
							if (i == 0) {
								data.putString("value", "重新获取");
								
							} else {
								data.putString("value", "等待" + i + "秒");
							}
							msg.setData(data);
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
		// Requests the code in parallel with the countdown. Only a reply other than "1" is
		// surfaced, as a toast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> map = new HashMap<String, Object>(); 
					try {
						map.put("phone",mphone.getText().toString());
						// Sign is computed over a map holding only phone, because the argument is
						// evaluated before sign is added.
						map.put("sign", Signature.getSignatureByDES(map));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					HTTPUtil httpUtil = new HTTPUtil(ResetPayWordActivity1.this);
					String str = httpUtil.sendPOSTRequestAutoSession("http://www.app-server.example/mobile_app/main/getResetCode1.app",map, "utf-8");
					
					if (!"1".equals(str)) {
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
    /**
     * Reply "1" moves on via message 0. The server's wrong-code text triggers 99, and anything
     * else is toasted via 1.
     */
    private void checkRecode() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> map = new HashMap<String, Object>(); 
					try {
						map.put("phone",mphone.getText().toString());
						map.put("recode",code.getText().toString());
						map.put("sign", Signature.getSignatureByDES(map));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					HTTPUtil httpUtil = new HTTPUtil(ResetPayWordActivity1.this);
					String str = httpUtil.sendPOSTRequestAutoSession("http://www.app-server.example/mobile_app/main/checkResetCode1.app",map, "utf-8");
					
					if (!"1".equals(str)) {
						Message msg = new Message();
						Bundle data = msg.getData();
						data.putString("value", str);
						msg.setData(data);
						if(str.equals("验证码错误")){
							msg.what = 99;
							handler.sendMessage(msg);
						}else{
						msg.what = 1;
						handler.sendMessage(msg);
						}
					} else {//验证码正确
						handler.sendEmptyMessage(0);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}


	/**
	 * Matches exactly 11 digits with a leading 1 and a second digit from 1 to 9, e.g.
	 * "13912345678". Null or empty input returns false.
	 */
	public static boolean isMobileNO(String mobiles) {
		String telRegex = "[1][123456789]\\d{9}";// "[1]"代表第1位为数字1，"[123456789]"代表第二位可以为1～9，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	private Handler handler;
	private void initHandler(){
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
					case 0:

						// The next step receives the entered phone and code. Finishing keeps Back
						// from returning to this screen.
						startActivity(new Intent(ResetPayWordActivity1.this,ResetPayWordActivity2.class)
								.putExtra("phone", mphone.getText().toString())
								.putExtra("recode", code.getText().toString()));
						ResetPayWordActivity1.this.finish();
						break;
					case 1:
						String text = msg.getData().getString("value");
						Toast.makeText(ResetPayWordActivity1.this, text, Toast.LENGTH_SHORT).show();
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
						String vaule = msg.getData().getString("value");
						buttonCode.setText(vaule);

						break;
					// Refreshes the session id on a background thread, since the network call
					// cannot run on the main thread. It then prompts the user to request a new
					// code.
					case 99:
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									myApplication.setSessionId(HTTPUtil
											.getSessionID("http://www.app-server.example/mobile_app"));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
						AlertDialogUtil.showAlertDialog(ResetPayWordActivity1.this, "提示","服务器异常，请重新获取验证码");
						break;
				}
			}
		};
	}
}

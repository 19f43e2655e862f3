/*
 * Takes a new payment password twice, checks it locally and, if valid, sends it to the server to
 * complete a payment-password reset. The `recode` extra must come in through the starting Intent,
 * because it is sent with the request. `next` runs the checks on the UI thread and then posts the
 * request from a new thread. That thread reports back only through `handler`: message 0 means
 * success and message 1 carries a text to show in a toast. `nextbutton` is disabled while a
 * request is running and is enabled again on message 1.
 */
package com.fenrator.client.activity.PersonalCenter;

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
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;

import java.io.IOException;
import java.util.HashMap;

public class ResetPayWordActivity2 extends MyActivity implements ITaiHeAPP{
	
	private static final long serialVersionUID = 1L;

	private Button nextbutton;
	private EditText newpwd , newpwd2;
	private String recode,phone;
	private CgUser user;
	/**
	 * Created in `initHandler`, which `onCreate` calls, so it exists before `next` can start the
	 * worker thread that sends to it.
	 */
	private Handler handler ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pay_word2);
		newpwd = (EditText)findViewById(R.id.et_pay_newpwd);
		newpwd2 = (EditText)findViewById(R.id.et_pay_newpwd2);
		recode = getIntent().getStringExtra("recode");
		phone = getIntent().getStringExtra("phone");
		nextbutton = (Button)findViewById(R.id.btn_resetpaypwd_next);
		initHandler();
	}
	@Override
	public void next(View v){
		if(newpwd.getText()!=null && newpwd.getText().length()>=1){
			if(newpwd2.getText()!=null && newpwd2.getText().length()>=1){
				// Both entries must be 6 to 20 letters or digits and may not be all digits or all
				// letters. For example, "abc123" passes, while "123456" and "abcdef" are both
				// rejected by the lookaheads.
				if(newpwd.getText().toString().matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$") && newpwd2.getText().toString().matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")){
					if(!newpwd.getText().toString().equals(newpwd2.getText().toString())){
						Toast.makeText(this, "支付密码不一致", Toast.LENGTH_LONG).show();
					}else{
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								// Stops repeated taps from starting a second request while this
								// one runs. Case 1 of the handler makes the button clickable
								// again.
								nextbutton.setClickable(false);
								try {
									HashMap<String, Object>params = new HashMap<String, Object>();
									try {
										params.put("recode",recode);
										// The phone number is read from the stored `cg_user`
										// record at send time.
										params.put("phone", myApplication.getUser("cg_user").getPhone());
										params.put("paymentPassword", DesUtil.encryptRandom(newpwd.getText().toString(), KeyUtil.paymentPasswordAPP));
										// The signature is computed over the map after the other
										// three entries are in it, so it must stay the last `put`.
										params.put("sign", Signature.getSignatureByDES(params));
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									String json = new HTTPUtil(ResetPayWordActivity2.this).sendPOSTRequestAutoSession("https://www.service.example/mobile_app/main/resetPassword1.app", params , "utf-8");
									try {
										// A response that Gson turns into null is forced into the
										// catch below. There, the raw response text becomes the
										// toast message.
										user = gson.fromJson(json, CgUser.class);
										if (user == null) throw new Exception();
										handler.sendEmptyMessage(0);
									} catch (Exception e) {
										Message msg = new Message();
										Bundle data = msg.getData();
										data.putString("value", json);
										msg.setData(data);
										msg.what=1;
										handler.sendMessage(msg);
									}
								} catch (IOException e) {
									e.printStackTrace();
									Message msg = new Message();
									msg.getData().putString("value", "网络连接失败,请重试!");
									msg.what=1;
									handler.sendMessage(msg);
								}
							}
						}).start();
					}
				}else{
					Toast.makeText(this, "支付密码格式不正确", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		}
	}
	private void initHandler() {
		handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0:
					Toast.makeText(ResetPayWordActivity2.this, "修改成功", Toast.LENGTH_SHORT).show();
					// On success `againLogin` runs before the screen closes.
					againLogin();
					finish();
					break;
				case 1:
					String value = msg.getData().getString("value");
					Toast.makeText(ResetPayWordActivity2.this, value, Toast.LENGTH_SHORT).show();
					nextbutton.setClickable(true);
					break;
				}
			};
		};
		
	}
	/**
	 * Accepts exactly 11 digits: a 1, then a digit from 1 to 9, then nine more digits. Null or
	 * empty input returns false before the regex runs.
	 */
	public static boolean isMobileNO(String mobiles) {
		String telRegex = "[1][123456789]\\d{9}";
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}
}

/*
 * Takes a donation amount and payment password for the item passed under "publicWelfare" and
 * submits them on a background thread. next checks the inputs, encrypts each with its own key,
 * signs the map and posts it, then parses the reply as a CgUser. A non-null user replaces the
 * stored one, and message 99 closes the screen. Any other reply, or a failed check, goes to
 * message 0 and is shown as an error dialog.
 */
package com.fenrator.client.activity.PublicWelfare;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgPublicWelfare;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.AlertDialogUtil;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;

import java.io.IOException;
import java.util.HashMap;

public class BuyPublicWelfareActivity extends MyActivity implements ITaiHeAPP {

	private CgPublicWelfare publicWelfare;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a stored user no layout is set and the fields stay unassigned.
		if(myApplication.getUser("cg_user") == null){
			super.setSelfThis(this);
			getSettingInfo();
			return;
		}else{
			setContentView(R.layout.activity_buy_public_welfare);
			price = (EditText) findViewById(R.id.price);
			paymentPassword = (EditText) findViewById(R.id.payment_password);
			publicWelfare = (CgPublicWelfare) getIntent().getSerializableExtra("publicWelfare");
		}
	}

	private EditText price;
	private EditText paymentPassword;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String baseStr = msg.getData().getString("value");
				AlertDialogUtil.showAlertDialog(
						BuyPublicWelfareActivity.this, "错误",
						baseStr.replaceAll(" ", ""));
				break;
			case 99:
				Toast.makeText(BuyPublicWelfareActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
				BuyPublicWelfareActivity.this.setResult(Activity.RESULT_CANCELED);
				BuyPublicWelfareActivity.this.finish();
				break;
			}
		}
	};

	@Override
	public void next(View v) {
		new Thread(new Runnable(){
			@Override
			public void run(){
				try {
					HashMap<String, Object> map = new HashMap<>();
					// The checks run in order (amount present, amount numeric, password present),
					// and the first failure posts its message and stops the request.
					if(price.getText() == null || price.getText().toString().length() < 1){
						Message msg=new Message();
						Bundle data = msg.getData();
						data.putString("value","捐助金额不能为空");
						msg.setData(data);
						msg.what=0;
						handler.sendMessage(msg);
						return ;
					}
					try{
						// The parsed value is discarded: "12.5" and "1e3" pass, while "abc" and
						// "1,000" throw.
						Double.valueOf(price.getText().toString());
					}catch(Exception e){
						Message msg=new Message();
						Bundle data = msg.getData();
						data.putString("value","捐助金额格式不正确");
						msg.setData(data);
						msg.what=0;
						handler.sendMessage(msg);
						return ;
					}
					if(paymentPassword.getText() == null || paymentPassword.getText().toString().length() < 1){
						Message msg=new Message();
						Bundle data = msg.getData();
						data.putString("value","支付密码不能为空");
						msg.setData(data);
						msg.what=0;
						handler.sendMessage(msg);
						return ;
					}
					map.put("publicWelfareId", publicWelfare.getId());
					map.put("paymentPassword", DesUtil.encryptRandom(paymentPassword.getText().toString(), KeyUtil.paymentPasswordAPP));
					map.put("phone", myApplication.getUser("cg_user").getPhone());
					map.put("price", DesUtil.encryptRandom(price.getText().toString(), KeyUtil.publicWelfarePrice));
					// The sign covers every entry put before it, so it goes in last; if it throws
					// IOException, the request is still sent without it.
					try {map.put("sign", Signature.getSignatureByDES(map));} catch (IOException e1) {e1.printStackTrace();}
					String str = new HTTPUtil(BuyPublicWelfareActivity.this).sendPOSTRequestAutoSession("https://www.app-server.example/app_api/publicwelfare/buypublicWelfare.app", map, "utf-8");
					try {
						CgUser jsonTmpUser = gson.fromJson(str,CgUser.class);
						// For an empty body Gson returns null, and throwing here sends it down the
						// same error path as a reply that is not a user.
						if (jsonTmpUser == null) throw new Exception();
						myApplication.setUser(jsonTmpUser);
						handler.sendEmptyMessage(99);
					} catch (Exception e1) {
						Message msg=new Message();
						Bundle data = msg.getData();
						data.putString("value",str);
						msg.setData(data);
						msg.what=0;
						handler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.getData().putString("value", "网络连接失败,请重试!");
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

}

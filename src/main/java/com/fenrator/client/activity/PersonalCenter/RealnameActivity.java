/*
 * Collects a real name and ID number, checks the ID format locally, then posts both with the user
 * id and a signature on a worker thread. A reply of exactly "1" sends message 1, which opens
 * SuccessActivity for a result; any other reply text is shown as a toast through message 0. When
 * SuccessActivity returns, onActivityResult sets result code 1 and closes, and PersonDataActivity
 * acts on that code by refreshing.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.SuccessActivity;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RealnameActivity extends MyActivity {

	private EditText	name, cardid;

	private CgUser		user;

	private Handler		handler	= new Handler()

								{

									public void handleMessage(
											android.os.Message msg) {
										super.handleMessage(msg);
										switch (msg.what) {
											case 0:
												String str = msg.getData().getString("value");
												Toast.makeText(RealnameActivity.this, str, Toast.LENGTH_SHORT).show();
												break;
											case 1:
												success();
												break;
										}

									}

								};

	/**
	 * Returns code 1 regardless of request or result; the only screen started for a result here is
	 * SuccessActivity, so this runs after it closes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setResult(1);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realname);
		name = (EditText) findViewById(R.id.et_realname_name);
		cardid = (EditText) findViewById(R.id.et_realname_cardid);

	}

	public void modify(View view) {
		// Both fields must be non-empty; whitespace-only input passes this check and is left to
		// the pattern.
		if (name.getText() == null || name.getText().length() <= 0 || cardid.getText() == null || cardid.getText().length() <= 0) {
			Toast.makeText(RealnameActivity.this, "输入框不能为空", Toast.LENGTH_SHORT).show();
		} else {

			// Accepts 15 or 18 characters: 14 or 17 digits followed by one digit or letter.
			// matches() requires the whole string, so any extra characters fail.
			Pattern idNumPattern = Pattern.compile("(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])");
			Matcher idNumMatcher = idNumPattern.matcher(cardid.getText().toString());
			if (!idNumMatcher.matches()) {
				Toast.makeText(this, "身份证格式错误", Toast.LENGTH_SHORT).show();
			} else {

				new Thread(new Runnable() {

					@Override
					public void run() {
						try {

							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("name", name.getText().toString());
							params.put("idCard", cardid.getText().toString());
							params.put("userId", myApplication.getUser("cg_user").getId());
							params.put("sign", Signature.getSignatureByDES(params));

							String str = new HTTPUtil(RealnameActivity.this).sendPOSTRequestAutoSession("https://api.server.example/app/main/updateUserRealInfo.app", params, "utf-8");
							if (str.equals("1")) {
								handler.sendEmptyMessage(1);
							} else {
								Message message = new Message();
								Bundle data = message.getData();
								data.putString("value", str);
								message.what = 0;
								message.setData(data);
								handler.sendMessage(message);
							}
						} catch (Exception e) {
							// Failures in signing, the request or the reply comparison are only
							// logged, and no toast appears.
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Request code 0 is used here, but onActivityResult does not check it.
	 */
	private void success() {
		startActivityForResult(new Intent(this, SuccessActivity.class).putExtra("contentText", "操作成功"), 0);

	}

}

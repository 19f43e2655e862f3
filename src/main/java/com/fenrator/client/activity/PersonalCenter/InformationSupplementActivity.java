/*
 * Lets the user add an email, a backup phone, an address, a payment password and a province and
 * city, then posts them to the server and shows a success screen. onCreate builds the handler
 * first, then initHAT parses the province names and the province-to-city tree from string
 * resources on a worker thread and posts message 0. The handler then fills the province spinner,
 * and each province choice refills the city spinner with that province's cities. next gathers the
 * fields on a worker thread, signs them, posts them and reports back through the handler: 100 when
 * the reply parses into a user, and 50 with the raw reply otherwise. When the success screen
 * returns, the activity sets result 1 and finishes.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Model.HatCity;
import com.fenrator.client.Model.HatProvince;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.SuccessActivity;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 各项资料补充界面
 */
public class InformationSupplementActivity extends MyActivity implements
		ITaiHeAPP {

	private View data_container;
	private Spinner hat_province;
	private Spinner hat_city;
	/**
	 * Province names for the spinner. Each position must match the same position in hatProvinces,
	 * because the selected index is used to look up that province's cities.
	 */
	private String[] all_province;
	private List<HatProvince> hatProvinces;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_supplement);
		// Starts as an empty list so hatProvinces is never null before the worker thread replaces
		// it with the parsed tree.
		hatProvinces = new ArrayList<HatProvince>();
		// Must run before initHAT, because the worker thread started there posts to handler.
		initHandler();
		hat_province = (Spinner) findViewById(R.id.hat_province);
		hat_city = (Spinner) findViewById(R.id.hat_city);
		initHAT();
	}

	/**
	 * Created on the main thread, so messages from the worker threads are handled there and may
	 * touch views. Codes: 0 means the resources are parsed, 50 shows a toast and 100 opens the
	 * success screen.
	 */
	private Handler handler;

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 50:
					String str = msg.getData().getString("value");
					Toast.makeText(InformationSupplementActivity.this, str, Toast.LENGTH_SHORT).show();
					break;
				case 0:
					// all_province was set by the worker thread before it sent message 0.
					String[] mItems = all_province;
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							InformationSupplementActivity.this,
							android.R.layout.simple_spinner_item, mItems);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					hat_province.setAdapter(adapter);
					hat_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The spinner position indexes hatProvinces directly. For example,
							// choosing the third province (position 2) lists the cities of
							// hatProvinces.get(2).
							List<HatCity> list = hatProvinces.get(position)
									.getChildren();
							String[] mItems = new String[list.size()];
							int t = 0;
							for (HatCity s : list) {
								mItems[t] = s.getCity();
								t++;
							}
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									InformationSupplementActivity.this,
									android.R.layout.simple_spinner_item,
									mItems);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							// A new adapter replaces the previous province's cities, so the city
							// selection starts over on each province change.
							hat_city.setAdapter(adapter);
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					break;
				case 100:
					success();
					break;
				}
			}
		};

	}

	private void initHAT() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Both resources are parsed off the main thread. If either parse throws,
					// message 0 is never sent and the province spinner stays empty.
					all_province = gson.fromJson(getResources().getString(
							R.string.hat_province), String[].class);
					hatProvinces = gson.fromJson(getResources().getString(
							R.string.hat_json),
							new TypeToken<List<HatProvince>>() {
							}.getType());
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void next(View view) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String path = "http://www.health-service.example/app_api/main/updateUserInfo.app";
					HashMap<String, Object> params = new HashMap<String, Object>();
					LinearLayout l = (LinearLayout) findViewById(R.id.data_container);
					// Any failure here, such as a missing tagged view or no selected spinner item,
					// skips the remaining fields. The request is still sent with the fields put so
					// far.
					try {
						params.put("email", ((EditText) l
								.findViewWithTag("email")).getText());
						params.put("backupPhone", ((EditText) l
								.findViewWithTag("backupPhone")).getText());
						params.put("phone", myApplication.getUser("cg_user")
								.getPhone());
						// The payment password is sent only in encrypted form, using encryptRandom
						// with the paymentPasswordAPP key.
						params.put("paymentPassword", DesUtil.encryptRandom(((EditText) findViewById(R.id.payment_password)).getText().toString(), KeyUtil.paymentPasswordAPP));
						params.put("address", ((EditText) l.findViewWithTag("address")).getText());
						// Province and city are joined by one space. For example, province "P" and
						// city "C" give "P C".
						params.put("location", ((TextView) hat_province
								.getSelectedView()).getText().toString()
								+ " "
								+ ((TextView) hat_city.getSelectedView())
										.getText().toString());
					} catch (Exception e) {

					}
					try {
						// The signature covers the params as they stand at this point, so it must
						// be the last field added. On IOException the request goes out without a
						// sign field.
						params.put("sign", Signature.getSignatureByDES(params));
					} catch (IOException e) {
						e.printStackTrace();
					}
					HTTPUtil hu = new HTTPUtil(
							InformationSupplementActivity.this);
					String str = hu.sendPOSTRequestAutoSession(path, params,
							"utf-8");
					try {
						CgUser user;
						// The reply is expected to be user JSON. If parsing throws, the raw reply
						// text is shown to the user as a toast through message 50.
						user = gson.fromJson(str, CgUser.class);
						myApplication.setUser(user);
						handler.sendEmptyMessage(100);
					} catch (Exception e) {
						Message msg = new Message();
						Bundle bundle = msg.getData();
						bundle.putString("value", str);
						msg.what = 50;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				} catch (IOException e) {
					// A failed POST is only printed, so the user sees no message.
					e.printStackTrace();
				}
				
				
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any result from the success screen: it reports result 1 to the caller and
		// closes this screen.
		setResult(1);
		finish();
	}

	private void success() {
		// Request code 0. The result comes back through onActivityResult.
		startActivityForResult(
				new Intent(InformationSupplementActivity.this,
						SuccessActivity.class).putExtra("contentText",
						"尊敬的用户您好，您的资料已经补充完毕\n我们会遵守法律法规，保护您的个人隐私权"), 0);
	}

}

/*
 * Shows and edits the current user's email, backup phone, location, address and payment password,
 * then posts the changes to the user update endpoint. onCreate reads the stored user, builds the
 * handler, looks up the views and starts a thread that parses the province list and the
 * province-to-city tree. Message 0 then fills the province spinner, wires it to refill the cities
 * and binds the user's values. toggleDisplay switches between the display and edit layouts. next()
 * sends the signed form from a new thread; a reply that parses to a CgUser replaces the stored
 * user and finishes through message 100, and any other reply is toasted through message 50.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 个人信息
 */
public class InformationShowActivity extends MyActivity implements ITaiHeAPP{
	
	/**
	 * True means the next toggle switches to editing; each toggle inverts it at the end.
	 */
	private boolean isModifyModel =true;

	private LinearLayout showLocation;
	private LinearLayout modifyLocation;
	private LinearLayout modifyAddress;
	private LinearLayout showPassword;
	private View data_container; // 包含以下四个
	private EditText email;
	private EditText backupPhone;
	private EditText locationSHOW;
	private EditText address;
	private EditText paymentPassword;
	
	private Button modifybutton;
	private Button submitButton;
	
	private CgUser user;
	
	private Handler handler;
	private Spinner hat_province;
	private String[] all_province;
	private Spinner hat_city;
	/**
	 * Entry i must match all_province[i], because the province listener and initBindDate both map
	 * spinner positions to this list.
	 */
	private List<HatProvince> hatProvinces;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hatProvinces = new ArrayList<HatProvince>();
		user=myApplication.getUser("cg_user");
		setContentView(R.layout.activity_information_show);
		initHandler();
		initView();
		initHAT();
	}
	
	
	private void initView() {
		hat_province = (Spinner) findViewById(R.id.hat_province);
		hat_city = (Spinner) findViewById(R.id.hat_city);

		showLocation = (LinearLayout) findViewById(R.id.showLocation);
		modifyLocation = (LinearLayout) findViewById(R.id.modifyLocation);
		modifyAddress = (LinearLayout) findViewById(R.id.modifyAddress);
		showPassword = (LinearLayout) findViewById(R.id.showPassword);

		data_container = (LinearLayout) findViewById(R.id.data_container);
		email = (EditText) data_container.findViewWithTag("email");
		backupPhone = (EditText) data_container.findViewWithTag("backupPhone");
		locationSHOW = (EditText) data_container.findViewWithTag("locationSHOW");
		address = (EditText) modifyAddress.findViewWithTag("address");
		paymentPassword = (EditText) findViewById(R.id.payment_password);

		modifybutton = (Button) findViewById(R.id.modifybutton);
		submitButton = (Button) findViewById(R.id.submitButton);
	}
	/**
	 * 数据编辑状态 切换
	 * @param view
	 */
	public void toggleDisplay(View view) {
		if (this.isModifyModel) {
			// The flag is still true here, so the fields become editable; the else branch passes
			// false and locks them again.
			email.setEnabled(isModifyModel);
			backupPhone.setEnabled(isModifyModel);
			locationSHOW.setEnabled(isModifyModel);
			address.setEnabled(isModifyModel);
			paymentPassword.setEnabled(isModifyModel);
			
			showLocation.setVisibility(View.GONE);
			modifybutton.setVisibility(View.GONE);
			showPassword.setVisibility(View.GONE);
		
			showPassword.setVisibility(View.VISIBLE);
			modifyLocation.setVisibility(View.VISIBLE);
			modifyAddress.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.VISIBLE);
			
			// Same as isModifyModel = !isModifyModel; here true becomes false.
			isModifyModel = !isModifyModel?true:false;
		} else {

			email.setEnabled(isModifyModel);
			backupPhone.setEnabled(isModifyModel);
			locationSHOW.setEnabled(isModifyModel);
			address.setEnabled(isModifyModel);
			paymentPassword.setEnabled(isModifyModel);
			
			showLocation.setVisibility(View.VISIBLE);
			modifybutton.setVisibility(View.VISIBLE);
			showPassword.setVisibility(View.VISIBLE);

			showPassword.setVisibility(View.GONE);
			modifyLocation.setVisibility(View.GONE);
			modifyAddress.setVisibility(View.GONE);
			submitButton.setVisibility(View.GONE);
			
			isModifyModel = !isModifyModel?true:false;
		}
		
	}
	private void initBindDate(){
		email.setText(user.getEmail());
		backupPhone.setText(user.getBackupPhone());
		// The display text removes every space from the stored location and appends the address;
		// for example, location "A B" with address "C" shows "ABC".
		locationSHOW.setText(user.getLocation().replaceAll(" ", "")+user.getAddress());
		address.setText(user.getAddress());
		
		// The stored location has the form "province city" split on one space, and indexes 0 and 1
		// are read, so both parts must be present. Selections are set by position in hatProvinces
		// and its children, which must follow the adapters' order.
		String[] myLocation = user.getLocation().split(" ");
		int idx = 0;
		for(HatProvince hp : this.hatProvinces){
			if(hp.getProvince().equals(myLocation[0])){
				// The province listener also selects the user's city when it rebuilds the city
				// list.
				this.hat_province.setSelection(idx);
				int idx2 = 0;
				for(HatCity c : hp.getChildren()){
					if(c.getCity().equals(myLocation[1])){
						this.hat_city.setSelection(idx2);
					}
					idx2++;
				}
				
			}
			idx++;
		}
	}
	
	private void initHandler() {
		this.handler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0: // init地址选择数据
					String[] mItems = all_province;
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(InformationShowActivity.this,
							android.R.layout.simple_spinner_item, mItems);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					hat_province.setAdapter(adapter);
					hat_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							List<HatCity> chilren = hatProvinces.get(position).getChildren();
							int idx = 0;
							 String[] mItems = new String[chilren.size()];
							 for(HatCity city : chilren){
								 mItems[idx] = city.getCity();
								 idx++;
							 }
							 ArrayAdapter<String> adapter =  new ArrayAdapter<String>(InformationShowActivity.this, 
										android.R.layout.simple_spinner_item, mItems);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								hat_city.setAdapter(adapter);
								// getPosition returns -1 when the stored city is not in this
								// province, so max(0, ...) falls back to the first city.
								hat_city.setSelection(Math.max(0, adapter.getPosition(user.getLocation().split(" ")[1])));
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					// Binding comes after the province adapter is set, because setSelection needs
					// the spinner's items in place.
					initBindDate();
					break;
				case 50:
					Toast.makeText(InformationShowActivity.this, msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
					break;
				case 100:
					success();
					break;
				default:
					break;
				}
			};
		};
	};
	private void initHAT(){
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						try {
							// Parsed off the main thread; message 0 is sent only when both parses
							// succeed.
							all_province= gson.fromJson(getResources().getString(R.string.hat_province), String[].class);
							hatProvinces = gson.fromJson(getResources().getString(R.string.hat_json), new TypeToken<List<HatProvince>>(){}.getType());
							handler.sendEmptyMessage(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
					}
				}
				).start();
	}
	
	/**完成
	 * @param view
	 */
	@Override
	public void next(View view){
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						try {
							HashMap<String, Object> map = new HashMap<String, Object>();
							try {
								// A failure while collecting fields is caught here, and the
								// request still goes out with whatever entries were added before
								// it.
								map.put("email", ((EditText)data_container.findViewWithTag("email")).getText());
								map.put("backupPhone", ((EditText)data_container.findViewWithTag("backupPhone")).getText());
								map.put("phone", myApplication.getUser("cg_user").getPhone());
								// The payment password goes through DesUtil.encryptRandom with
								// KeyUtil.paymentPasswordAPP before it enters the map.
								map.put("paymentPassword", DesUtil.encryptRandom(((EditText)findViewById(R.id.payment_password)).getText().toString(), KeyUtil.paymentPasswordAPP));
								map.put("address", ((EditText)data_container.findViewWithTag("address")).getText());
								map.put("location", ((TextView)hat_province.getSelectedView()).getText()+" "+((TextView)hat_city.getSelectedView()).getText());
							} catch (Exception e) {
							}
							try {
								// Signed last, over all the fields gathered above.
								map.put("sign", Signature.getSignatureByDES(map));
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							String reply = new HTTPUtil(InformationShowActivity.this).sendPOSTRequestAutoSession("https://www.client-api.example/app/main/updateUserInfo.app", map, "utf-8");
							try {
								// A reply that Gson cannot parse, or that parses to null, ends up
								// in the catch and is shown as raw text.
								CgUser cgUser = gson.fromJson(reply, CgUser.class);
								if (cgUser == null) throw new Exception();
								myApplication.setUser(cgUser);
								handler.sendEmptyMessage(100);
							} catch (Exception e) {
								Message message = new Message();
								Bundle bundle = message.getData();
								bundle.putString("value", reply);
								message.setData(bundle);
								message.what = 50;
								handler.sendMessage(message);;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				).start();
		
	}
	private void success(){
		Toast.makeText(InformationShowActivity.this, "补充完毕", Toast.LENGTH_SHORT).show();
		// Result code 1 tells the calling screen that the information was updated, and finish
		// returns to it.
		setResult(1);
		finish();
	}
	 
}

/*
 * Collects a bank card's name, number and phone plus a province and city location, and posts them
 * signed to the user bank card update endpoint. On creation a background thread parses the
 * province names and the province-to-city tree from string resources. Message 0 on the handler
 * then fills the province spinner and wires it to refill the city spinner. next() checks the
 * fields and sends the request from a pool thread, and the reply comes back as message 100 for
 * success or as -2 with text to toast. Success opens SuccessActivity for a result, and any result
 * that comes back finishes this screen with result code 1.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.HatCity;
import com.fenrator.client.Model.HatProvince;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.SuccessActivity;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.ThreadExecutorUtil;
import com.fenrator.client.Util.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**绑定银行卡的界面
 */
public class BindBankCardActivity extends MyActivity implements ITaiHeAPP{
	
	private static final String path = URLUtil.getDomainName()+"/main/updateUserBankcardInfo.app";

	private EditText banlcardname;

	private EditText cardid;

	private EditText phone;

	private TextView choicebank;

	/**
	 * Province names in spinner order; entry i must match provinces.get(i), because the province
	 * listener looks up cities by spinner position.
	 */
	private String[] all_province;

	private Spinner province;

	private Spinner city;

	private List<HatProvince> provinces;

	/**
	 * Created on the main thread with the activity, so handleMessage runs there; background
	 * threads send it messages whenever views must change.
	 */
	private Handler handler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100:
				success();
				break;
			case -2:
				Bundle bundle = msg.getData();
				String value = bundle.getString("value");
				Toast.makeText(BindBankCardActivity.this, value, Toast.LENGTH_SHORT).show();
				break;
			case 0:
				String[] mItems = all_province;
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(BindBankCardActivity.this,
						android.R.layout.simple_spinner_item, mItems);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				province.setAdapter(adapter);
				province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						 // The position indexes the parsed tree, so the hat_province and hat_json
						 // resources must list provinces in the same order; for example, picking
						 // position 2 shows the cities of provinces.get(2).
						 List<HatCity> chilren = provinces.get(position).getChildren();
						 int idx = 0;
						 String[] cities=new String[chilren.size()];
						 for(HatCity city : chilren){
							 cities[idx] = city.getCity();
							 idx++;
						 }
						 ArrayAdapter<String> adapter =  new ArrayAdapter<String>(BindBankCardActivity.this, 
									android.R.layout.simple_spinner_item, cities);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							city.setAdapter(adapter);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				break;
			default:
				break;
			}
		};
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever request or result code arrives, the launched screen returning closes this one
		// and reports 1 to the caller.
		setResult(1);
		finish();
	};
	private void success() {
		startActivityForResult(new Intent(this, SuccessActivity.class).putExtra("contentText", "操作成功"), 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindbankcard);
		banlcardname=(EditText) findViewById(R.id.bindcard_bankcardname);
		cardid=(EditText) findViewById(R.id.bindcard_cardid);
		phone=(EditText) findViewById(R.id.bindcard_phone);
		province = (Spinner) findViewById(R.id.bbk_province);
		city = (Spinner) findViewById(R.id.bbk_city);
		
		provinces=new ArrayList<HatProvince>();
		initHAT();
		
	}
	private void initHAT(){
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						try {
							// Both parses run off the main thread, and the handler is told only
							// when both succeed; otherwise the spinners stay without items.
							all_province= gson.fromJson(getResources().getString(R.string.hat_province), String[].class);
							provinces = gson.fromJson(getResources().getString(R.string.hat_json), new TypeToken<List<HatProvince>>(){}.getType());
							handler.sendEmptyMessage(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
					}
				}
				).start();
	}
	
	/**下一步
	 * @param view
	 */
	@Override
	public void next(View view){
		// Each of the three text fields must be non-empty; the location is not checked here and is
		// taken from whatever the spinners currently show.
		if (banlcardname.getText()!=null&&banlcardname.getText().length()>0&&cardid.getText()!=null&&cardid.getText().length()>0&&phone.getText()!=null&&phone.getText().length()>0) {
			ThreadExecutorUtil.getPool().execute(
					new Thread(
							new Runnable() {
								@Override
								public void run() {
									try {
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("bankName", banlcardname.getText().toString());
										map.put("bankCardNumber", cardid.getText().toString());
										map.put("phone", phone.getText().toString());
										// The location is the province text and the city text
										// joined by a single space.
										map.put("bankLocation", ((TextView)province.getSelectedView()).getText()+" "+((TextView)city.getSelectedView()).getText());
										map.put("userId", myApplication.getUser("cg_user").getId());
										// The signature is computed after every other field is in
										// the map and is added last, so the sign entry is not part
										// of what it signs.
										map.put("sign", Signature.getSignatureByDES(map));
										String reply = new HTTPUtil(BindBankCardActivity.this).sendPOSTRequestAutoSession(path, map, "utf-8");
										if("-1".equals(reply)){
											// shown on the UI thread through the handler below
											reply = "请求失败，身份验证遭拒";
										}
										// Only the reply "1" counts as success; any other reply
										// text, including the replacement for "-1", is toasted
										// through message -2.
										if("1".equals(reply)){
											handler.sendEmptyMessage(100);
										}else{
											Message message = new Message();
											Bundle data = message.getData();
											data.putString("value", reply);
											message.what = -2;
											message.setData(data);
											handler.sendMessage(message);
										}
									} catch (Exception e) {
									}
								}
							}
							)
					);
		} else {
			Toast.makeText(BindBankCardActivity.this, "输入框不能为空", Toast.LENGTH_SHORT).show();
		}
	}
	/**选择银行
	 * @param view
	 */
	public void choicebank(View view){
		
	}
	
}

/*
 * Lets a user with a stored account and bound bank card request a cash withdrawal. onCreate either
 * runs the settings lookup when no user is stored, leaves when no card is bound, or builds the
 * form and fetches the tax rate on a background thread. Background threads report back only
 * through the handler: 0 shows an error, 5 shows the rate, and 99 marks success. next() asks for
 * confirmation. ok() checks the amount against the decrypted balance, then posts the encrypted
 * password and amount with a signature. The success screen's return closes this activity with
 * result 1.
 */
package com.fenrator.client.activity.PersonalCenter.WithdrawCash;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgTaxRate;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.ShowHtmlActivity;
import com.fenrator.client.SuccessActivity;
import com.fenrator.client.Util.AlertDialogUtil;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.URLUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;

public class ApplyWithdrawCashActivity extends MyActivity implements ITaiHeAPP{
	/**
	 * Runs on the main thread. Case 0 reads its text from the "value" bundle entry, case 5 expects
	 * tr to be filled, and case 99 follows a server reply that parsed as a user.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			switch(msg.what){
			case 0:
				String str = msg.getData().getString("value");
				// Spaces are removed from the text before it is shown, including spaces inside a
				// raw server reply.
				AlertDialogUtil.showAlertDialog(ApplyWithdrawCashActivity.this, "错误", str
						.replaceAll(" ", ""));
				break;
			case 5:
				// The rate is stored as a fraction. For example, BigDecimal 0.05 times 100 gives
				// 5.00, which is shown as "5.00%".
				taxRate.setText(tr.getWithdrawCashTax().multiply(new BigDecimal(100)).toString()+"%");
				break;
			case 99:
				againLogin();
				// The request code is 0. When this screen returns, onActivityResult closes the
				// activity.
				startActivityForResult(new Intent(ApplyWithdrawCashActivity.this,SuccessActivity.class).putExtra("contentText", "申请成功，请耐心等待审核结果"),0);
				break;
			}
		}
	};
	private EditText money,paymentPassword;
	private TextView bankname,bankcardid,taxRate;
	private Button withdrawcash;
	/**
	 * Written by getTaxRate's thread and read by handler case 5.
	 */
	private CgTaxRate tr;
	
	/**
	 * Posts the user id with a signature. On any failure the exception is dropped and no message
	 * is sent, so the rate label keeps its layout text.
	 */
	private void getTaxRate() {
		new Thread(new Runnable() {
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("id", myApplication.getUser("cg_user").getId());
					// The signature is computed after the id is added, so it covers that entry.
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(ApplyWithdrawCashActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainName()
							+ "/main/taxRate.app", params, "utf-8");
					tr = gson.fromJson(str, CgTaxRate.class);
					handler.sendEmptyMessage(5);
				} catch (Exception e) {
				}
			};
		}).start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no stored user, only getSettingInfo runs. No layout is set and the view fields stay
		// null.
		if(myApplication.getUser("cg_user")==null){
			super.setSelfThis(this);
			getSettingInfo();
		}
		else if(myApplication.getUser("cg_user").getBankcardInfo()==null){
			Toast.makeText(this,"请先绑定银行卡",Toast.LENGTH_SHORT).show();
			finish();
		}else{
			// The request can start before the views are found, because its result reaches taxRate
			// only through the handler after onCreate returns.
			getTaxRate();
			setContentView(R.layout.activity_withdraw_cash);
			this.money=(EditText)this.findViewById(R.id.money);
			this.paymentPassword=(EditText)this.findViewById(R.id.payment_password);
			this.withdrawcash=(Button)this.findViewById(R.id.btn_withcash_rechge);
			TextView balance=(TextView)findViewById(R.id.balance);
			// The stored balance is encrypted and is decrypted with the balance key only for
			// display.
			balance.setText(DesUtil.decryptRandom(myApplication.getUser("cg_user").getBalance(),KeyUtil.balance));
			bankname=(TextView)findViewById(R.id.tv_withdrawcash_bankname);
			bankname.setText(myApplication.getUser("cg_user").getBankcardInfo().getBankName());
			bankcardid=(TextView)findViewById(R.id.tv_withdrawcash_bankcardid);
			final String subankid = myApplication.getUser("cg_user").getBankcardInfo().getBankCardNumber();
			// Keeps only the last four characters. For example, a number ending in 2345 shows
			// "2345".
			bankcardid.setText(subankid.substring(subankid.length()-4, subankid.length()));
			taxRate=(TextView)findViewById(R.id.taxRate);
			withdrawcash_container=(LinearLayout)findViewById(R.id.withdrawcash_container);
			// The first option starts selected.
			setTabSelection(0);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only SuccessActivity is started for a result here, so its return always closes this
		// screen with result 1.
		this.setResult(1);
		this.finish();
	}
	private LinearLayout withdrawcash_container;
	
	public void choice(View view){
		// The tapped view's tag holds the option index as text. A non-numeric tag throws
		// NumberFormatException.
		int index = Integer.parseInt(view.getTag().toString());
		setTabSelection(index);
	}
	private int withdrawcash_type;
	
	/**
	 * 设置tab选择效果
	 * @param index
	 */
	private void setTabSelection(int index){
		// The index is recorded even if updating the icons below fails.
		withdrawcash_type=index;
		try{
			for(int i=0;i<withdrawcash_container.getChildCount();i++){
				// Each child must be a LinearLayout whose second child is a RelativeLayout holding
				// an ImageView first. Any other shape throws and is caught below, which can leave
				// the icons partly updated. An index out of range marks every icon unselected.
				ImageView iv = (ImageView) ((RelativeLayout)((LinearLayout)withdrawcash_container.getChildAt(i)).getChildAt(1)).getChildAt(0);
				if(i!=index){
					iv.setImageResource(R.drawable.icon_selected2);
				}else{
					iv.setImageResource(R.drawable.icon_selected1);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void ok(){
		try{
			//初始化金额
			Double d=Double.valueOf(this.money.getText().toString());
			//初始化余额
			Double myd=Double.valueOf(0);
			try{
				myd=Double.valueOf(DesUtil.decryptRandom(myApplication.getUser("cg_user").getBalance(),KeyUtil.balance));
			}catch(Exception e){
				Toast.makeText(this,"余额读取失败！",Toast.LENGTH_SHORT).show();
				return;
			}
			//金额至少为1
			if(d<1){
				Toast.makeText(this,"提现金额不合法！",Toast.LENGTH_SHORT).show();
				return;
			}
			// For example, with a balance of 100, an amount of 150 is refused. A balance of 0 or
			// less refuses every amount.
			if(d>myd||myd<=0){
				Toast.makeText(this,"您的余额不足！",Toast.LENGTH_SHORT).show();
				return;
			}else{
				if(myApplication.getUser("cg_user").getBankcardInfoId()==null){
					Toast.makeText(this,"请先绑定银行卡！",Toast.LENGTH_SHORT).show();
					return;
				}else{
					new Thread(new Runnable() {
						@SuppressWarnings("deprecation")
						public void run() {
							try {
								HashMap<String, Object> params = new HashMap<String, Object>();
								// These checks repeat on the worker thread. Failures go through
								// handler case 0 because dialogs must be shown on the main thread.
								if(money.getText()==null||money.getText().toString().length()<1){
									Message msg = new Message();
									Bundle data = msg.getData();
									data.putString("value", "提现金额不能为空");
									msg.setData(data);
									msg.what = 0;
									handler.sendMessage(msg);
									return;
								}
								try{
									Double.valueOf(money.getText().toString());
								}catch(Exception e){
									Message msg = new Message();
									Bundle data = msg.getData();
									data.putString("value", "捐助金额格式不正确");
									msg.setData(data);
									msg.what = 0;
									handler.sendMessage(msg);
									return;
								}
								if(paymentPassword.getText()==null||paymentPassword.getText().toString().length()<1){
									Message msg = new Message();
									Bundle data = msg.getData();
									data.putString("value", "支付密码不能为空");
									msg.setData(data);
									msg.what = 0;
									handler.sendMessage(msg);
									return;
								}
								// The password and the amount are each encrypted with their own
								// key, while the phone number is sent as is.
								params.put("paymentPassword", DesUtil.encryptRandom(paymentPassword.getText().toString(), KeyUtil.paymentPasswordAPP));
								params.put("phone", myApplication.getUser("cg_user").getPhone());
								params.put("money", DesUtil.encryptRandom(money.getText().toString(), KeyUtil.withdrawCash));
								try {
									// Signed after all three fields are added, so the signature
									// covers them.
									params.put("sign", Signature.getSignatureByDES(params));
								} catch (IOException e) {
									e.printStackTrace();
								}
								String str = new HTTPUtil(ApplyWithdrawCashActivity.this).sendPOSTRequestAutoSession("https://www.appserver.example/app/withdrawcash/addwithdrawcash.app", params,
										"utf-8");
								try {
									// Success is judged only by whether the reply parses as
									// CgUser. A reply that fails to parse is shown verbatim as the
									// error.
									CgUser user = gson.fromJson(str, CgUser.class);
									// The server's user replaces the stored one before the success
									// message is sent.
									myApplication.setUser(user);
									handler.sendEmptyMessage(99);
								} catch (Exception e) {
									Message msg = new Message();
									Bundle data = msg.getData();
									data.putString("value", str);
									msg.setData(data);
									msg.what = 0;
									handler.sendMessage(msg);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						};
					}).start();
				}
			}
		}catch(Exception e){
			// Only reached for unparsable amount text. The message depends on whether the field is
			// empty.
			AlertDialogUtil.showAlertDialog(this, "错误", money.getText().toString().length()<1 ? "提现金额不能为空" : "捐助金额格式不正确");
		}
	}
	@Override
	public void next(View view){
		// Only the positive button calls ok(). The negative button just dismisses the dialog.
		new AlertDialog.Builder(this).setTitle("确定要申请提现吗？")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						ok();
					}
				})
		.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
					}
				})
		.show();
	}
	
	public void gotoRecord(View view){
		startActivity(new Intent(ApplyWithdrawCashActivity.this, WithdrawCashRecordActivity.class));
	}
	public void showAgreement(View view){
		// Passes the agreement text from a string resource to ShowHtmlActivity for display.
		startActivity(new Intent(ApplyWithdrawCashActivity.this,ShowHtmlActivity.class).putExtra("content", getString(R.string.rechge_agreement)).putExtra("name", "产品购买协议"));
	}
	public void select(View view){
		// The tapped row's first child must be the CheckBox. Toggling it enables the withdraw
		// button only while it is checked, and makes the button gray and unclickable otherwise.
		LinearLayout l=(LinearLayout)view;
		CheckBox cb=(CheckBox) l.getChildAt(0);
		cb.setChecked(!cb.isChecked());
		if(cb.isChecked()){
			withdrawcash.setBackgroundColor(Color.parseColor(getString(R.color.btn_bg_color)));
			withdrawcash.setClickable(true);
		}else{
			withdrawcash.setBackgroundColor(0xFF808080);
			withdrawcash.setClickable(false);
		}
	}
}

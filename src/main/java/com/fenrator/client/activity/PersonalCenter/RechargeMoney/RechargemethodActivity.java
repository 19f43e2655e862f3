package com.fenrator.client.activity.PersonalCenter.RechargeMoney;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.unionpay.UPPayAssistEx;
import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.AlertDialogUtil;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.URLUtil;

import java.util.HashMap;

/**
 * 充值：显示绑定的银行卡和余额，输入金额和支付密码后生成银联订单并支付
 */
public class RechargemethodActivity extends MyActivity implements ITaiHeAPP {
	private static final long serialVersionUID = 1L;
	private final String mMode = "00";
	private EditText money, paymentPassword;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 1 为银联交易流水号，其余为错误信息
			if (msg.what == 1) {
				UPPayAssistEx.startPay(RechargemethodActivity.this, null, null, (String) msg.obj, mMode);
			} else {
				AlertDialogUtil.showAlertDialog(RechargemethodActivity.this, "错误", ((String) msg.obj).replaceAll(" ", ""));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CgUser user = myApplication.getUser("cg_user");
		if (user == null) {
			super.setSelfThis(this);
			getSettingInfo();
		} else if (user.getBankcardInfo() == null) {
			Toast.makeText(this, "请先绑定银行卡", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			setContentView(R.layout.activity_rechargemethod);
			money = (EditText) findViewById(R.id.et_rechgeamount_rechgemoney);
			paymentPassword = (EditText) findViewById(R.id.et_paypassword_rechgemoney);
			((TextView) findViewById(R.id.tv_rechargemethod_bankname)).setText(user.getBankcardInfo().getBankName());
			String cardNumber = user.getBankcardInfo().getBankCardNumber();
			((TextView) findViewById(R.id.tv_rechargemethod_bankcardid)).setText(cardNumber.substring(cardNumber.length() - 4));
			((TextView) findViewById(R.id.tv_rechargemethod_blance)).setText(user.getBalanceMW());
		}
	}

	/**
	 * 生成充值订单，服务端返回 状态,内容
	 */
	@Override
	public void next(View view) {
		final String m = money.getText().toString();
		final String pwd = paymentPassword.getText().toString();
		if (m.length() < 1) {
			AlertDialogUtil.showAlertDialog(this, "错误", "充值金额不能为空");
			return;
		}
		if (pwd.length() < 1) {
			AlertDialogUtil.showAlertDialog(this, "错误", "支付密码不能为空");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("paymentPassword", DesUtil.encryptRandom(pwd, KeyUtil.paymentPasswordAPP));
					params.put("phone", myApplication.getUser("cg_user").getPhone());
					params.put("money", DesUtil.encryptRandom(m, KeyUtil.rechargeMoney));
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(RechargemethodActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainName()
							+ "/rechargemoney/addrechargemoney.app", params, "utf-8");
					String[] reply = str.split(",", 2);
					msg.obj = reply[1];
					msg.what = Integer.parseInt(reply[0]);
				} catch (Exception e) {
					msg.obj = "网络连接失败,请重试!";
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 银联支付结果，返回个人中心时刷新余额
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		String str = data.getExtras().getString("pay_result");
		String msg = "支付失败！";
		if (str.equalsIgnoreCase("success")) {
			msg = "支付成功！";
		} else if (str.equalsIgnoreCase("cancel")) {
			msg = "用户取消了支付";
		}
		setResult(1);
		new AlertDialog.Builder(this).setTitle("支付结果通知").setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}
}

package com.fenrator.client.activity.Order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgOrder;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.SuccessActivity;
import com.fenrator.client.Util.AlertDialogUtil;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * 申请转让：以输入的价格把自己的订单挂到转让市场，需要支付密码
 */
public class ApplyTransferOrderActivity extends MyActivity implements ITaiHeAPP {
	private static final long serialVersionUID = 1L;
	private CgOrder order;
	private EditText price;
	private EditText paymentPassword;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				AlertDialogUtil.showAlertDialog(ApplyTransferOrderActivity.this, "错误", msg.getData().getString("value"));
				break;
			case 99:
				startActivity(new Intent(ApplyTransferOrderActivity.this, SuccessActivity.class).putExtra("contentText", "转让发布成功"));
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (myApplication.getUser("cg_user") == null) {
			super.setSelfThis(this);
			getSettingInfo();
		} else {
			setContentView(R.layout.activity_apply_transfer_order);
			order = (CgOrder) getIntent().getSerializableExtra("order");
			price = (EditText) findViewById(R.id.price);
			paymentPassword = (EditText) findViewById(R.id.payment_password);
			((TextView) findViewById(R.id.goods_name)).setText(order.getGoods().getName());
			((TextView) findViewById(R.id.goods_price)).setText(order.getPrice() + "");
		}
	}

	private void showError(String value) {
		Message msg = new Message();
		msg.getData().putString("value", value);
		msg.what = 0;
		handler.sendMessage(msg);
	}

	@Override
	public void next(View v) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					try {
						Double.valueOf(price.getText().toString());
					} catch (Exception e) {
						showError("转让价格格式不正确");
						return;
					}
					if (paymentPassword.getText().toString().length() < 1) {
						showError("支付密码不能为空");
						return;
					}
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", order.getId());
					map.put("price", DesUtil.encryptRandom(price.getText().toString(), KeyUtil.transfer));
					map.put("paymentPassword", DesUtil.encryptRandom(paymentPassword.getText().toString(), KeyUtil.paymentPasswordAPP));
					map.put("phone", myApplication.getUser("cg_user").getPhone());
					map.put("sign", Signature.getSignatureByDES(map));
					String str = new HTTPUtil(ApplyTransferOrderActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainName() + "/transfer/applytransfer.app", map, "utf-8");
					// 成功返回"1"，否则返回错误信息
					if ("1".equals(str)) {
						handler.sendEmptyMessage(99);
					} else {
						showError(str);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}

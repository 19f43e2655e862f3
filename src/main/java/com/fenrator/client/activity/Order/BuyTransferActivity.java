/*
 * Shows a single transfer listing fetched by the intent's id and leads a logged-in user to
 * ApplyPurchaseTransferActivity to buy it. onCreate checks the login, then initView collects the
 * views to fill and starts initData. initData's pool thread fetches the listing and posts message
 * 1 to bind it and -1 to hide the loading dialog. Ticking the agreement row enables the next
 * button, and whatever the purchase screen returns, this screen closes.
 */
package com.fenrator.client.activity.Order;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgTransfer;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.ShowHtmlActivity;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.ThreadExecutorUtil;
import com.fenrator.client.Util.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class BuyTransferActivity extends MyActivity implements ITaiHeAPP {

	private String id;

	/**
	 * Parsed from gettransfer.app; stays null if the load fails, and is passed whole to the
	 * purchase and detail screens.
	 */
	private CgTransfer transfer;

	private Button nextButton;// 下一步
	// 绑定部分ID等
	private ArrayList<View> views = new ArrayList<View>();
	private TextView price;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			loadingDialog.dismiss();
		} catch (Exception ex) {

		}
	}

	public void showAgreement(View view) {
		startActivity(new Intent(this, ShowHtmlActivity.class).putExtra("content", getString(R.string.product_transfer_agreement)).putExtra("name",
				"产品转让协议"));
	}

	public void showAgreementinfo(View view) {
		startActivity(new Intent(this, ShowHtmlActivity.class).putExtra("content", getString(R.string.risk_warning)).putExtra("name", "风险揭示书"));
	}

	public void showDeferredGiveDay(View view) {
		String content = getResources().getString(R.string.deferred_give_day_text);
		// Goods are reached through the transfer's order; with no goods nothing opens.
		if (transfer.getOrder().getGoods() != null) {
			startActivity(new Intent(this, ShowHtmlActivity.class).putExtra("content", String.format(content, transfer.getOrder().getGoods().getDeferredGiveDay()))
					.putExtra("name", "延期激活说明"));
		}
	}

	public void select(View view) {
		LinearLayout layout = (LinearLayout) view;
		CheckBox checkBox = (CheckBox) layout.getChildAt(0);
		checkBox.setChecked(!checkBox.isChecked());
		if (checkBox.isChecked()) {
			// The button looks active and takes clicks only while the row's first child checkbox
			// is ticked; unticking greys it and makes it unclickable.
			nextButton.setBackgroundColor(Color.parseColor(BuyTransferActivity.this.getString(R.color.btn_bg_color)));
			nextButton.setClickable(true);
		} else {
			nextButton.setBackgroundColor(0xFF808080);
			nextButton.setClickable(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a logged-in user no layout is set and nothing loads; the activity registers
		// itself and defers to getSettingInfo().
		if (myApplication.getUser("cg_user") == null) {
			super.setSelfThis(this);
			getSettingInfo();
		} else {
			setContentView(R.layout.activity_buy_transfer);

			try {
				id = getIntent().getStringExtra("id");
			} catch (Exception ex) {
				Toast.makeText(BuyTransferActivity.this, "错误", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			initView();
		}

	}

	private void initView() {
		nextButton = (Button) findViewById(R.id.nextButton);

		price = (TextView) findViewById(R.id.price);

		views.add(findViewById(R.id.deferredGiveDay));
		views.add(price);
		// initData runs last so the views exist before the handler can bind them.
		initData();
	}

	private void initData() {
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);

		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("id", id);
					params.put("sign", Signature.getSignatureByDES(params));
					String result = new HTTPUtil(BuyTransferActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainName() + "/transfer/gettransfer.app",
							params, "utf-8");
					// On "-1", parsing the message text fails, so message 1 is never sent and the
					// catch closes the screen.
					if ("-1".equals(result)) {
						result = "请求失败，身份验证遭拒";
						final String message = result;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BuyTransferActivity.this, message, Toast.LENGTH_SHORT).show();
							}
						});
					}
					transfer = gson.fromJson(result, CgTransfer.class);
					// Message 1 is posted only after the field is assigned, so bindData on the UI
					// thread sees the parsed transfer.
					handler.sendEmptyMessage(1);
				} catch (Exception ex) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(BuyTransferActivity.this, "网络连接失败,请重试!", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} finally {
					// Sent on success and failure alike, so the dialog is hidden either way.
					handler.sendEmptyMessage(-1);
				}
			}
		}));

	}

	private void bindData() {
		try {
			// Binds the collected views from the transfer using the "data." tag prefix; a failure
			// is only logged and the views stay as laid out.
			new SimpleAdapterUtil().bindViewByTag(BuyTransferActivity.this, transfer, views, "data.");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void next(View view) {
		// Request code 1 routes the return to onActivityResult below.
		startActivityForResult(new Intent(this, ApplyPurchaseTransferActivity.class).putExtra("transfer", transfer), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return, completed or cancelled, closes this screen as well.
		this.finish();
	}

	/**
	 * Created with the activity on the UI thread, so bindData and hiding the dialog run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				bindData();
				break;
			case -1:
				loadingDialog.hide();
				break;
			}
		}
	};

	@Override
	public void gotoShowGoods(View view) {
		startActivity(new Intent(BuyTransferActivity.this, ShowTransferOrderActivity.class).putExtra("transfer", transfer));
	}
}

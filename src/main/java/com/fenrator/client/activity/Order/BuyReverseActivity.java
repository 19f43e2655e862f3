/*
 * Shows one reverse listing to a logged-in user and lets them choose which of their own orders to
 * hand over against it. Loading runs as two chained background requests: first the listing by the
 * intent's id, then, once the handler gets message 1, the user's eligible orders. Message 2 binds
 * the counts, and -1 hides the loading dialog after each request. Order choice is handed to
 * BuyReverseSelectOrderActivity, whose returned id list sets the quantity and total price shown
 * here before next() passes everything to ApplyPurchaseReverseActivity.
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

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgOrder;
import com.fenrator.client.Model.CgReverse;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.ShowHtmlActivity;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.ThreadExecutorUtil;
import com.fenrator.client.Util.URLUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BuyReverseActivity extends MyActivity implements ITaiHeAPP {

	/**
	 * Set from the size of the fetched order list; next() compares my_count against it.
	 */
	private int count = 0;// 用户可出售数量
	/**
	 * Orders returned by getUserOrderCount.app; null until the second request succeeds, which
	 * selectOrder() checks before opening the picker.
	 */
	private List<CgOrder> orders;
	/**
	 * Listing parsed from getreverse.app; its id keys the second request, and the whole object is
	 * passed on to the later screens.
	 */
	private CgReverse reverse;

	private Button nextButton;// 下一步

	private String id;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any exception from dismissing the dialog is swallowed so destruction still completes.
		try {
			loadingDialog.dismiss();
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a logged-in user the layout is never set and no data loads; the activity
		// registers itself and control goes to the inherited getSettingInfo().
		if (myApplication.getUser("cg_user") == null) {
			super.setSelfThis(this);
			getSettingInfo();
		} else {
			setContentView(R.layout.activity_buy_reverse);

			try {
				id = getIntent().getStringExtra("id");
			} catch (Exception ex) {
				Toast.makeText(BuyReverseActivity.this, "错误", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			initData();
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
		// Nothing opens when the listing has no goods; the resource text is a format string filled
		// with the goods' deferred give day.
		if (reverse.getGoods() != null) {
			startActivity(new Intent(this, ShowHtmlActivity.class).putExtra("content", String.format(content, reverse.getGoods().getDeferredGiveDay())).putExtra("name",
					"延期激活说明"));
		}
	}

	private TextView price;

	private TextView my_countView;// 承兑出售数量
	private TextView my_order_count;// 用户可出售数量 所有的可承兑订单
	private TextView current_count;// 还可承兑数量

	// 绑定部分ID等
	private void initView() {
		nextButton = (Button) findViewById(R.id.nextButton);
		my_order_count = (TextView) findViewById(R.id.my_order_count);
		price = (TextView) findViewById(R.id.price);
		my_countView = (TextView) findViewById(R.id.my_count);
		current_count = (TextView) findViewById(R.id.current_count);
	}

	private void initData() {
		// The dialog is hidden by the -1 message that the finally block sends, whether or not the
		// request succeeded.
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);

		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("id", id);
					params.put("sign", Signature.getSignatureByDES(params));
					String result = new HTTPUtil(BuyReverseActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainName() + "/reverse/getreverse.app",
							params, "utf-8");
					// On "-1" the toast shows, then the message text reaches the JSON parser,
					// which cannot make a CgReverse of it, so the catch toasts again and closes
					// the screen.
					if ("-1".equals(result)) {
						result = "请求失败，身份验证遭拒";
						final String message = result;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BuyReverseActivity.this, message, Toast.LENGTH_SHORT).show();
							}
						});
					}
					reverse = gson.fromJson(result, CgReverse.class);
					// Message 1 starts the second request from the UI thread, so that request runs
					// only when the listing parsed.
					handler.sendEmptyMessage(1);
				} catch (Exception ex) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(BuyReverseActivity.this, "网络连接失败,请重试!", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} finally {
					handler.sendEmptyMessage(-1);
				}
			}
		}));

	}

	private void bindData() {
		try {
			// Stores the unit price that onActivityResult later multiplies; the price text starts
			// at 0 until orders are chosen.
			goodsPrice = reverse.getPriceMW();
			price.setText("0");
			// Remaining capacity: a maximum of 10 with 3 already taken shows 7. selectOrder()
			// passes the same difference as the selection cap.
			current_count.setText(reverse.getOrderCountMax().intValue() - reverse.getOrderCount().intValue() + "");
			my_order_count.setText(orders.size() + "");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void next(View view) {
		// my_count starts at 1 and is not reassigned in this class, so with an empty order list
		// (count 0) this check blocks.
		if (my_count > count) {
			Toast.makeText(this, "数量超出范围", Toast.LENGTH_SHORT).show();
		} else {
			// Request code 1 brings the result back to onActivityResult; the chosen ids travel
			// with the listing and count.
			startActivityForResult(new Intent(this, ApplyPurchaseReverseActivity.class).putExtra("reverse", reverse).putExtra("count", count).putExtra("selectId", (Serializable) selectId), 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 111, which BuyReverseSelectOrderActivity sets, updates the selection;
		// any other result, including backing out of the picker, closes this screen.
		switch (resultCode) {
		case 111:
			selectId = (List<String>) data.getSerializableExtra("selectId");
			my_countView.setText(selectId.size() + "");
			// Total is unit price times the number of ids: 12.5 with 3 orders gives
			// "37.5(12.5x3)".
			price.setText(goodsPrice * selectId.size() + "(" + goodsPrice + "x" + selectId.size()+")");
			break;
		default:
			finish();
			break;

		}
	}

	private Integer my_count = 1;
	private Double goodsPrice;

	private List<String> selectId = new ArrayList<String>();

	@Override
	public void gotoShowReverse(View view) {
		startActivity(new Intent(BuyReverseActivity.this, ShowReverseOrderActivity.class).putExtra("reverse", reverse));
	}

	/**
	 * Created on the UI thread with the activity, so each message is handled there while the
	 * requests run on the pool.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							HashMap<String, Object> params = new HashMap<String, Object>();
							// Needs both the logged-in user and the parsed listing id, which is
							// why this request waits for message 1.
							params.put("userId", myApplication.getUser("cg_user").getId());
							params.put("id", reverse.getId());
							params.put("sign", Signature.getSignatureByDES(params));
							String result = new HTTPUtil(BuyReverseActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainName() + "/reverse/getUserOrderCount.app",
									params, "utf-8");
							if ("-1".equals(result)) {
								result = "请求失败，身份验证遭拒";
								final String message = result;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(BuyReverseActivity.this, message, Toast.LENGTH_SHORT).show();
									}
								});
							}
							orders = gson.fromJson(result, new TypeToken<List<CgOrder>>() {
							}.getType());
							// 可转让数量
							count = orders.size();
							handler.sendEmptyMessage(2);
						} catch (Exception ex) {
							ex.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(BuyReverseActivity.this, "网络连接失败,请重试!", Toast.LENGTH_SHORT).show();
								}
							});
						} finally {
							handler.sendEmptyMessage(-1);
						}
					}
				}));

				// initView runs before message 2 can be handled, because that message is queued
				// behind this one on the same looper, so bindData finds its views.
				initView();
				break;
			case 2:
				bindData();
				break;
			case -1:
				loadingDialog.hide();
				break;
			}
		}
	};

	public void select(View view) {
		LinearLayout layout = (LinearLayout) view;
		CheckBox checkBox = (CheckBox) layout.getChildAt(0);
		// Tapping the row flips its first child checkbox; the next button is coloured and
		// clickable only while that box is ticked.
		checkBox.setChecked(!checkBox.isChecked());
		if (checkBox.isChecked()) {
			nextButton.setBackgroundColor(Color.parseColor(BuyReverseActivity.this.getString(R.color.btn_bg_color)));
			nextButton.setClickable(true);
		} else {
			nextButton.setBackgroundColor(0xFF808080);
			nextButton.setClickable(false);
		}
	}

	public void selectOrder(View view) {
		if (orders != null && orders.size() > 0) {
			// The previous selection is dropped and the shown count reset before choosing again,
			// since the returned list replaces the whole selection.
			selectId = null;
			my_countView.setText("0");
			Intent intent = new Intent(BuyReverseActivity.this, BuyReverseSelectOrderActivity.class);
			intent.putExtra("orders", (Serializable) orders);

			// 最大数量
			int max = reverse.getOrderCountMax().intValue() - reverse.getOrderCount().intValue();
			intent.putExtra("countMax", max);
			startActivityForResult(intent, 1);
		}
	}

}

/*
 * Shows one order's details. The order comes from the intent, or only its id, and is refetched
 * from getorder.app on a plain thread; message 1 then binds the tagged views and adds a WebView
 * for the goods description. getChildView collects the views whose tag carries "data." before any
 * data arrives, so bindData can fill them later. The description is pushed into a bundled HTML
 * page through its showinfo script once the page reports full progress, and two buttons open the
 * goods' service items and layout texts in ShowHtmlActivity.
 */
package com.fenrator.client.activity.Order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenrator.client.Model.CgOrder;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.ShowHtmlActivity;
import com.fenrator.client.Util.DipUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ShowOrderActivity extends MyActivity {

	private static final String BindTag = "data.";
	private static final long serialVersionUID = 1L;
	private CgOrder order;
	/**
	 * Filled once in onCreate from the inflated layout; bindData writes into these views.
	 */
	private ArrayList<View> views;

	private String content;

	private WebView contentInfo;
	private LinearLayout contentView;

	private void bindData() {
		try {
			new SimpleAdapterUtil().bindViewByTag(ShowOrderActivity.this, order, views, BindTag);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Descends only into LinearLayouts; any other view, including other view groups, is checked by
	 * its own tag and its children are not visited. The tag must contain "data." anywhere, not
	 * only at the start.
	 */
	private void getChildView(LinearLayout view) {
		for (int i = 0; i < view.getChildCount(); i++) {
			View _view = view.getChildAt(i);
			if (_view instanceof LinearLayout) {
				getChildView((LinearLayout) _view);
			} else {
				if (_view.getTag() != null && _view.getTag().toString().length() > 0 && _view.getTag().toString().indexOf(BindTag) > -1)
					views.add(_view);
			}
		}
	}

	public void showServiceItem(View view) {
		try {
			// A missing goods or service item ends in the catch, so the tap does nothing.
			startActivity(new Intent(this, ShowHtmlActivity.class).putExtra("name", order.getGoods().getServiceItems().getTitle()).putExtra("content",
					order.getGoods().getServiceItems().getContent()));
		} catch (Exception ex) {
		}
	}

	public void showLayout(View view) {
		try {
			startActivity(new Intent(this, ShowHtmlActivity.class).putExtra("name", order.getGoods().getLayout().getTitle()).putExtra("content",
					order.getGoods().getLayout().getContent()));
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_order);
		views = new ArrayList<View>();
		contentView = (LinearLayout) findViewById(R.id.content);
		getChildView(contentView);
		Intent intent = getIntent();
		try {
			order = (CgOrder) intent.getSerializableExtra("order");
			// An order without an id counts as absent, and then only the id extra is kept. Either
			// way getData refetches, so a passed order only supplies its id.
			if (order == null || order.getId() == null) {
				throw new Exception();
			}
			getData();
		} catch (Exception ex) {
			order = new CgOrder();
			order.setId(intent.getStringExtra("id"));
			getData();
		}
	}

	// 商品数据
	private void getData() {
		// If the load fails, no handler message is sent: the screen stays unbound and a toast
		// says so.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("id", order.getId());
					params.put("sign", Signature.getSignatureByDES(params));
					String result = new HTTPUtil(ShowOrderActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainName() + "/goods/getorder.app", params,
							"utf-8");
					if ("-1".equals(result)) {
						result = "请求失败，身份验证遭拒";
						final String message = result;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ShowOrderActivity.this, message, Toast.LENGTH_SHORT).show();
							}
						});
					}

					order = gson.fromJson(result, CgOrder.class);
					handler.sendEmptyMessage(1);
				} catch (Exception ex) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ShowOrderActivity.this, "网络连接失败,请重试!", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// content must be set before initWebView, which hides the view when it is empty
				// and reads it again once the page finishes loading.
				content = order.getGoods().getContent();
				initWebView();
				bindData();
				break;
			}
		}
	};

	// 初始化 商品详情
	private void initWebView() {
		// A new WebView is created and appended to the content layout each time message 1 is
		// handled.
		contentInfo = new WebView(this);
		if (content == null || content.length() < 1) {
			contentInfo.setVisibility(View.GONE);
		}
		contentInfo.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		contentInfo.getSettings().setLoadWithOverviewMode(true);
		contentInfo.getSettings().setDefaultTextEncodingName("utf-8");
		contentInfo.getSettings().setJavaScriptEnabled(true);
		// The page loads asynchronously, so the description is pushed in only at progress 100,
		// when the page's showinfo function can be called.
		contentInfo.loadUrl("file:///android_asset/index.html");
		contentInfo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		contentInfo.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Activity progress runs from 0 to 10000, so the WebView's 0 to 100 is scaled by
				// 100.
				setProgress(progress * 100);
				if (progress == 100 && content != null) {
					// Line breaks become <br/>, and "a\r\nb" gives "a<br/><br/>b" because \n is
					// replaced before \r; double quotes become single ones.
					String html = content.replaceAll("\\n", "<br/>").replaceAll("\\r", "<br/>").replaceAll("\"", "'");
					contentInfo.loadUrl("javascript:showinfo(" + toScriptString(html) + ")");
				}
			}
		});
		contentView.addView(contentInfo);
		// The cast holds because the view was just added to a LinearLayout, which gave it
		// LinearLayout params.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentInfo.getLayoutParams();
		params.setMargins(DipUtil.px2dip(this, 10), 0, DipUtil.px2dip(this, 10), 0);
		contentInfo.setLayoutParams(params);
	}

	// 将文本编码为 javascript: URL 中的字符串字面量
	private String toScriptString(String text) {
		// Gson writes the text as a quoted, escaped JavaScript string literal. % is then encoded
		// as %25 because a javascript: URL is percent-decoded before it runs, so text such as
		// 10%20 stays intact instead of turning into "10 ".
		return gson.toJson(text).replace("%", "%25");
	}
}

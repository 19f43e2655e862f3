/*
 * Shows one transfer order, whose goods sit under its order. onCreate gathers the views tagged
 * with "data." and gets the transfer from the intent, or only its id. getData posts the signed id
 * on a worker thread and keeps the parsed CgTransfer. Message 1 to handler returns control to the
 * main thread, where the goods content is loaded into a WebView and bindData fills the tagged
 * views. showServiceItem and showLayout hand the goods' service-item or layout title and content
 * to ShowHtmlActivity.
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

import com.fenrator.client.Model.CgTransfer;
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

/**
 * 转单信息展示
 * 
 */
public class ShowTransferOrderActivity extends MyActivity {

	private static final long serialVersionUID = 1L;
	private static final String BindTag = "data.";
	/**
	 * Written by the worker thread in getData and read afterwards on the main thread by handler
	 * and the show methods.
	 */
	private CgTransfer transfer;
	private ArrayList<View> views;
	private LinearLayout contentView;
	private WebView contentInfo;
	/**
	 * Taken from the transfer's goods in handler; null or empty hides the WebView in initWebView.
	 */
	private String content;

	/**
	 * 值绑定
	 */
	private void bindData() {
		try {
			SimpleAdapterUtil sau = new SimpleAdapterUtil();
			sau.bindViewByTag(this, transfer, views, BindTag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 遍历获取view
	 * 
	 * @param ll
	 */
	private void getChildView(LinearLayout ll) {
		// Recurses only into LinearLayout children; every other view is checked by its own tag,
		// and any tag containing "data." is kept.
		for (int i = 0; i < ll.getChildCount(); i++) {
			View v = ll.getChildAt(i);
			if (v instanceof LinearLayout) {
				getChildView((LinearLayout) v);
			} else {
				if (v.getTag() != null && v.getTag().toString().length() > 0
						&& v.getTag().toString().indexOf("data.") > -1) {
					views.add(v);
				}
			}
		}
	}

	/**
	 * 查看技术规范
	 * 
	 * @param v
	 */
	public void showServiceItem(View v) {
		try {
			// A null order, goods or service item, such as before the fetch completes, throws and
			// is caught here, so nothing opens.
			startActivity(new Intent(this, ShowHtmlActivity.class)
					.putExtra(
							"name",
							transfer.getOrder().getGoods().getServiceItems()
									.getTitle())
					.putExtra(
							"content",
							transfer.getOrder().getGoods().getServiceItems()
									.getContent()));
		} catch (Exception e) {
		}
	}

	/**
	 * 查看排版和教程
	 * 
	 * @param v
	 */
	public void showLayout(View v) {
		try {
			startActivity(new Intent(this, ShowHtmlActivity.class).putExtra(
					"name", transfer.getOrder().getGoods().getLayout()
							.getTitle()).putExtra(
					"content",
					transfer.getOrder().getGoods().getLayout().getContent()));
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		views = new ArrayList<View>();
		setContentView(R.layout.activity_show_transfer_order);
		contentView = (LinearLayout) this.findViewById(R.id.content);
		// The views list is filled before any data arrives; bindData later writes into exactly
		// these views.
		getChildView(contentView);
		Intent intent = getIntent();
		try {
			// With no transfer, or one without an id, the catch creates an empty CgTransfer
			// carrying just the "id" extra; both paths then fetch the full record.
			this.transfer = (CgTransfer) intent.getSerializableExtra("transfer");
			if (transfer == null || transfer.getId() == null)
				throw new Exception();
			getData();
		} catch (Exception e) {
			this.transfer = new CgTransfer();
			transfer.setId(intent.getStringExtra("id"));
			getData();
		}
	}

	/*
	 * 获取转单详情
	 */
	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("id", transfer.getId());
					params.put("sign", Signature.getSignatureByDES(params));
					String res = new HTTPUtil(ShowTransferOrderActivity.this)
							.sendPOSTRequestAutoSession(URLUtil
									.getDomainName()
									+ "/goods/gettransfer.app", params,
									"utf-8");
					// For "-1" a toast is posted to the UI thread. An exception anywhere in the
					// request or parse ends the thread quietly, without message 1.
					if ("-1".equals(res)) {
						res = "请求失败，身份验证遭拒";
						final String message = res;
						// Toast 只能在主线程显示
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ShowTransferOrderActivity.this, message,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
					transfer = gson.fromJson(res, CgTransfer.class);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	private void initWebView() {
		contentInfo = new WebView(this);
		if (content == null || content.length() < 1)
			contentInfo.setVisibility(View.GONE);
		contentInfo.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		contentInfo.getSettings().setLoadWithOverviewMode(true);
		contentInfo.getSettings().setDefaultTextEncodingName("utf-8");
		contentInfo.getSettings().setJavaScriptEnabled(true);
		contentInfo.loadUrl("file:///android_asset/index.html");
		contentInfo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		contentInfo.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Activity progress spans 0 to 10000, so a page at 100 percent reports 10000.
				ShowTransferOrderActivity.this.setProgress(progress * 100);
				if (progress == 100 && content != null) {
					// Newlines turn into <br/> and double quotes into single quotes before
					// escaping, because the text is placed between double quotes in the showinfo
					// call.
					String content1 = content.replaceAll("\\n", "<br/>")
							.replaceAll("\\r", "<br/>")
							.replaceAll("\"", "'");
					contentInfo.loadUrl("javascript:showinfo(\""
							+ escapeJsString(content1) + "\")");
				}
			}
		});
		// The cast below relies on addView having given the WebView LinearLayout params; they are
		// null before this call.
		contentView.addView(contentInfo);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentInfo
				.getLayoutParams();
		lp.setMargins(DipUtil.px2dip(this, 10.0F), 0,
				DipUtil.px2dip(this, 10.0F), 0);
		contentInfo.setLayoutParams(lp);
	}

	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '%':
				sb.append("\\x25");
				break;
			case (char) 0x2028:
				sb.append("\\u2028");
				break;
			case (char) 0x2029:
				sb.append("\\u2029");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Handled on the main thread; the WebView is built only after content is set, and
				// bindData then fills the views.
				content = transfer.getOrder().getGoods().getContent();
				initWebView();
				bindData();
				break;
			}
		}
	};
}

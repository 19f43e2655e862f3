/*
 * Shows one home-page item: its title in a TextView and its HTML body in a WebView built at run
 * time. onCreate takes the item, or just its id, from the intent, and getData always refetches it
 * by id on a worker thread. The handler then fills content and the title on the main thread and
 * calls initWebView, which passes content to the bundled page's showinfo script.
 */
package com.fenrator.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrator.client.Model.CgHomePageList;
import com.fenrator.client.Util.DipUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.URLUtil;

import java.util.HashMap;

public class ShowHomeDataListActivity extends MyActivity {
	private CgHomePageList homePageList;
	// 显示内容的webview
	private WebView contentInfo;
	private TextView name;
	// 显示基本数据列表的线性布局
	private LinearLayout contentView;
	// 详细内容
	private String content;

	private static final long serialVersionUID = 1L;
	/**
	 * Built with no Looper, so it is bound to the main thread that creates the activity. This lets
	 * the worker in getData hand view updates over through message 1.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				content = homePageList.getContent();
				name.setText(homePageList.getTitle());
				// 显示信息
				initWebView();
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_home_data_list);
		Intent intent = getIntent();
		name = (TextView) findViewById(R.id.name);
		contentView = (LinearLayout) findViewById(R.id.content);
		try {
			// 获取传递过来的数据
			homePageList = (CgHomePageList) intent
					.getSerializableExtra("homePageList");
			// A missing extra or a null id is thrown into the catch. The catch also takes other
			// failures here, such as a cast error, and falls back to a bare item whose id is the
			// int extra "id" (0 if absent).
			if (homePageList == null || homePageList.getId() == null) {
				throw new Exception();
			}
			getData();
		} catch (Exception e) {
			homePageList = new CgHomePageList();
			homePageList.setId(intent.getIntExtra("id", 0));
			getData();
		}

	}

	private void getData() {
		// 启动线程进行网络通信
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 参数
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", homePageList.getId());
					// The signature is computed before "sign" is put, so it covers only the id.
					map.put("sign", Signature.getSignatureByDES(map));
					HTTPUtil um = new HTTPUtil(ShowHomeDataListActivity.this);
					// 请求数据
					String line = um.sendPOSTRequestAutoSession(
							URLUtil.getDomainName()
									+ "/systembulletin/getHomeDataListById.app",
							map, "utf-8");
					// 如果为登陆失败
					if ("-1".equals(line)) {
						line = "请求失败，身份验证遭拒";
						final String message = line;
						// Toast必须在主线程显示
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ShowHomeDataListActivity.this, message,
										Toast.LENGTH_SHORT).show();
							}
						});
						// No message goes to the handler, so the title stays unset and no WebView
						// is added.
						return;
					}
					// This replaces the item passed in with the server's version, which the
					// handler then reads on the main thread. An empty reply is a failure.
					homePageList = gson.fromJson(line, CgHomePageList.class);
					if (homePageList == null) {
						throw new Exception();
					}
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					// Request errors and the null check above both end here with a generic retry
					// message.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ShowHomeDataListActivity.this, "网络连接失败,请重试!",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	// 初始化显示消息的webview
	@SuppressWarnings("deprecation")
	private void initWebView() {

		// 初始化webview
		contentInfo = new WebView(this);
		// Empty content hides the view, but the page is still loaded and the view still added.
		if (content == null || content.length() < 1) {
			contentInfo.setVisibility(WebView.GONE);
		}
		WebSettings settings = contentInfo.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		// 支持Javascript
		contentInfo.getSettings().setJavaScriptEnabled(true);
		// 加载需要显示的网页
		contentInfo.loadUrl("file:///android_asset/index.html");
		contentInfo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		contentInfo.setWebChromeClient(new WebChromeClient() {
			// 加载的进度
			public void onProgressChanged(WebView view, int progress) {
				// Activity progress runs from 0 to 10000, so 100 percent maps to 10000.
				ShowHomeDataListActivity.this.setProgress(progress * 100);
				if (progress == 100) {
					// \n is replaced before \r, so "a\r\nb" becomes "a<br/><br/>b".
					if (content != null) {
						// 显示内容
						contentInfo.loadUrl("javascript:showinfo("
								+ jsString(content.replaceAll("\\n", "<br/>")
										.replaceAll("\\r", "<br/>")
										.replaceAll("\"", "'")) + ")");
					}
				}
			}
		});

		// Must run before getLayoutParams: adding gives the view LinearLayout.LayoutParams for the
		// cast, and before that they are null.
		contentView.addView(contentInfo);
		// 动态添加布局属性
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) contentInfo
				.getLayoutParams();
		lp.setMargins(DipUtil.px2dip(this, 10), 0,
				DipUtil.px2dip(this, 10), 0);
		contentInfo.setLayoutParams(lp);
	}

	// 将文本转换为javascript字符串字面量
	private static String jsString(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == ' ') {
				sb.append(c);
			} else {
				String h = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = h.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(h);
			}
		}
		sb.append('"');
		return sb.toString();
	}

}

/*
 * Shows a document page: the intent's name, title and time go into text views. The intent's
 * "content" string is passed into a bundled HTML page inside a WebView once that page has finished
 * loading.
 */
package com.fenrator.client;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class ShowFilesActivity extends MyActivity {
	private String content;
	private WebView contentInfo;
	private TextView name, title, time;
	private String timestr, titlestr;
	private static final long serialVersionUID = 1L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showfiles);
		Intent intent = getIntent();
		content = intent.getStringExtra("content");
		timestr = intent.getStringExtra("time");
		titlestr = intent.getStringExtra("title");
		name = (TextView) findViewById(R.id.name);
		try {
			name.setText(intent.getStringExtra("name"));
		} catch (Exception e) {
		}
		title = (TextView) findViewById(R.id.title);
		title.setText(titlestr);
		time = (TextView) findViewById(R.id.time);
		time.setText(timestr);
		initWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		contentInfo = (WebView) findViewById(R.id.content_info);
		// Missing or empty content hides the WebView, but the asset page is still loaded.
		if (content == null || content.length() < 1) {
			contentInfo.setVisibility(View.GONE);
		}
		contentInfo.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		contentInfo.getSettings().setLoadWithOverviewMode(true);
		contentInfo.getSettings().setDefaultTextEncodingName("utf-8"); // 设置编码
		contentInfo.getSettings().setJavaScriptEnabled(true);
		contentInfo.loadUrl("file:///android_asset/index.html");
		contentInfo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		contentInfo.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {// 载入进度改变而触发
				ShowFilesActivity.this.setTitle("页面加载中，请稍候..." + progress + "%");
				ShowFilesActivity.this.setProgress(progress * 100);
				if (progress == 100 && content != null) {
					contentInfo.loadUrl("javascript:showinfo(\""
							+ content.replaceAll("\\n", "<br/>").replaceAll("\"", "\'") + "\")");
				}
			}
		});
	}
}

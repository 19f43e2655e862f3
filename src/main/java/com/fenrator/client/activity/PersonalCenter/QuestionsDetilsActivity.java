/*
 * Shows one help topic: the title comes from titles indexed by the numeric "name" extra, and the
 * "content" text is injected into a local HTML page in a WebView built in code. The text is passed
 * once the page reports 100% progress, by calling the page's showinfo JavaScript function.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.DipUtil;

public class QuestionsDetilsActivity extends MyActivity {

	private LinearLayout	contentView;

	private TextView		title;

	private WebView			contentInfo;

	private String			content, name;

	/**
	 * Indexed by the parsed "name" extra; QuestionsActivity only sends 0 to 5, so it never reaches
	 * the seventh entry.
	 */
	private String[]		titles	= new String[] { "新手必读", "资金安全", "投资与费用", "账户管理", "注册与登录", "充值与提现", "扫码下载" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_questionsdetils);
		title = (TextView) findViewById(R.id.tv_questiondetils_title);
		contentView = (LinearLayout) findViewById(R.id.detils_content);
		Intent intent = getIntent();
		content = intent.getStringExtra("content");
		name = intent.getStringExtra("name");
		int type = Integer.parseInt(name);
		settitle(type);
		initWebView();

	}

	private void settitle(int type)

	{
		title.setText(titles[type]);

	}

	private void initWebView()

	{

		contentInfo = new WebView(this);
		// Missing or empty content hides the view, but the page still loads.
		if (content == null || content.length() < 1)
			contentInfo.setVisibility(View.GONE);
		contentInfo.getSettings().setDefaultTextEncodingName("utf-8");
		contentInfo.getSettings().setJavaScriptEnabled(true);
		contentInfo.loadUrl("file:///android_asset/index.html");
		contentInfo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		contentInfo.setWebChromeClient(new WebChromeClient()

		{
			@Override

			public void onProgressChanged(WebView view, int newProgress) { // 载入进度改变而触发
				// Activity.setProgress takes 0 to 10000, so the 0–100 value is multiplied by 100.
				QuestionsDetilsActivity.this.setProgress(newProgress * 100);

				if (newProgress == 100) {
					if (content != null) {
						// The text becomes a JavaScript string literal: line breaks turn into
						// <br/>, and double quotes turn into single quotes so they cannot end the
						// literal. For example, a\nb is sent as showinfo("a<br/>b").
						contentInfo.loadUrl("javascript:showinfo(\"" + content.replaceAll("\\n", "<br/>").replaceAll("\\r", "<br/>").replaceAll("\"", "'") + "\")");
					}

				}

			}

		});
		contentView.addView(contentInfo);
		// The view has LinearLayout params only after addView, so the margins are set after adding
		// it.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentInfo.getLayoutParams();
		lp.setMargins(DipUtil.px2dip(this, 10), 0, DipUtil.px2dip(this, 10), 0);
		contentInfo.setLayoutParams(lp);
	}

}

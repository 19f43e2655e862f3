/*
 * Shows a title and an HTML body that arrive in the intent as "name" and "content", with no
 * network call. initWebView builds a WebView at run time and loads a bundled page. Once loading
 * reaches 100 percent, it hands the content to that page's showinfo script as a quoted string from
 * jsString.
 */
package com.fenrator.client;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrator.client.Util.DipUtil;

//基本数据显示的界面
public class ShowHtmlActivity extends MyActivity {

	//显示内容的webview
	private WebView contentInfo;
	
	private TextView name;
	
	//显示基本数据列表的线性布局
	private LinearLayout contentView;

	//详细内容
	private String content;
	
	private static final long serialVersionUID = 1L;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_html);
		Intent intent=getIntent();
		//获取传递过来的数据
		content=intent.getStringExtra("content");
		contentView=(LinearLayout) findViewById(R.id.content);
		name=(TextView) findViewById(R.id.name);
		try {
			// A failure while setting the title is ignored so the body still shows.
			name.setText(intent.getStringExtra("name"));
		} catch (Exception e) {
		}
		//显示信息
		initWebView();
	}
	//初始化显示消息的webview
	@SuppressWarnings("deprecation")
	private void initWebView(){
		
		//初始化webview
		contentInfo=new WebView(this);
		// Missing or empty content hides the view, yet it is still loaded and added; showinfo runs
		// only for non-null content.
		if(content==null||content.length()<1){
			contentInfo.setVisibility(WebView.GONE);
		}
		//缩放
		WebSettings settings = contentInfo.getSettings();    
		// Single-column layout and overview mode size the page to the view's width.
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 
		settings.setLoadWithOverviewMode(true); 
		settings.setDefaultTextEncodingName("utf-8"); 
		//支持Javascript
		contentInfo.getSettings().setJavaScriptEnabled(true);
		//加载需要显示的网页
		contentInfo.loadUrl("file:///android_asset/index.html");
		contentInfo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		contentInfo.setWebChromeClient(new WebChromeClient() {
			//加载的进度
			public void onProgressChanged(WebView view, int progress) {
				ShowHtmlActivity.this.setProgress(progress * 100);
				if (progress == 100) {
					if(content!=null){
						// \n is replaced before \r, so a CRLF pair gives two <br/> tags.
						contentInfo.loadUrl("javascript:showinfo("+jsString(content.replaceAll("\\n", "<br/>").replaceAll("\\r", "<br/>").replaceAll("\"", "'"))+")");
					}
				}
			}
		});			 
	        
		// Must precede getLayoutParams, which stays null until adding supplies
		// LinearLayout.LayoutParams.
		contentView.addView(contentInfo);
		//动态添加布局属性	
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) contentInfo.getLayoutParams();
		lp.setMargins(DipUtil.px2dip(this, 10), 0, DipUtil.px2dip(this, 10), 0);
		contentInfo.setLayoutParams(lp);					
	}

	//将文本转换为javascript字符串字面量
	private static String jsString(String s){
		StringBuilder sb=new StringBuilder(s.length()+2);
		sb.append('"');
		for(int i=0;i<s.length();i++){
			char c=s.charAt(i);
			if((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')||c==' '){
				sb.append(c);
			}else{
				String h=Integer.toHexString(c);
				sb.append("\\u");
				for(int j=h.length();j<4;j++){
					sb.append('0');
				}
				sb.append(h);
			}
		}
		sb.append('"');
		return sb.toString();
	}

}

/*
 * Shows the layout named by the "contentView" extra, by default activity_success, whose text
 * "contentText" may replace. close sets result 0 (RESULT_CANCELED) and finishes.
 */
package com.fenrator.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

//点击返回后跳转界面
public class SuccessActivity extends Activity {
	//显示内容
	private TextView t;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取需要显示的布局
		int viewid=getIntent().getIntExtra("contentView",R.layout.activity_success);
		setContentView(viewid);
		//如果布局为默认布局
		if(viewid==R.layout.activity_success){
			//查找控件
			t=(TextView) findViewById(R.id.content_text);
			if(getIntent().getStringExtra("contentText")!=null){
				t.setText(getIntent().getStringExtra("contentText"));
			}
		}
	}
	//关闭后跳转
	public void close(View v){
		setResult(0);
		finish();
	}
}

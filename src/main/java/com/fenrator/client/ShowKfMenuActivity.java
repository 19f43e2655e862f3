/*
 * Shows a contact from the intent extra "kf" as two buttons. The phone handler opens the dialer
 * with the number filled in. The qq handler copies the QQ number to the clipboard and confirms
 * with a toast. Each does nothing when its field is null.
 */
package com.fenrator.client;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.fenrator.client.Model.CgKf;

//客服信息的点击框
public class ShowKfMenuActivity extends MyActivity {
	//客服
	private CgKf kf;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		kf=(CgKf) getIntent().getSerializableExtra("kf");
		setContentView(R.layout.activity_show_kf_menu);
		Button qq=(Button) findViewById(R.id.qq);
		Button phone=(Button) findViewById(R.id.phone);
		// A null field leaves the button's layout text as it is.
		if(kf.getQq()!=null){
			qq.setText("QQ:"+kf.getQq());
		}
		if(kf.getContactInformation()!=null){
			phone.setText("电话:"+kf.getContactInformation());
		}
	}
	//拨打电话
	public void phone(View v){
		if(kf.getContactInformation()!=null){
			// ACTION_DIAL only prefills the dialer; the user still places the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
		    + kf.getContactInformation()));
			startActivity(intent);
		}
	}
	//复制
	public void qq(View v){
		//复制到剪切板
		if(kf.getQq()!=null){
			ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			c.setPrimaryClip(ClipData.newPlainText(null, kf.getQq()));
			if (c.hasPrimaryClip()) {
			    c.getPrimaryClip().getItemAt(0).getText();
			}
			Toast.makeText(this, "已复制QQ号码到剪切板", Toast.LENGTH_SHORT).show();
		}
	}
}

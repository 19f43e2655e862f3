package com.fenrator.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.fenrator.client.Model.CgUpdate;
import com.fenrator.client.Util.HTTPUtil;

import java.util.HashMap;

/**
 * 分享：应用介绍和下载地址交给系统的分享菜单
 */
public class ShareMenuActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
	private EditText content;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			content.setText("我正在使用" + getString(R.string.app_name) + "理财，快来下载吧：" + msg.obj);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_menu);
		content = (EditText) findViewById(R.id.share_content);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("page", 0);
					String json = new HTTPUtil(ShareMenuActivity.this).sendPOSTRequestAutoSession(
							"http://www.app-host.example/app_api/update/getDownloadURL.app", params, "utf-8");
					handler.obtainMessage(0, gson.fromJson(json, CgUpdate.class).getUrl()).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	//分享
	public void share(View view) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, content.getText().toString());
		startActivity(Intent.createChooser(intent, "分享到"));
	}
}

/*
 * Lists customer-service contacts and opens a contact view for the tapped entry. onCreate sets the
 * click listener, then starts a plain thread that fetches the list by POST and parses it into kfs.
 * The handler then binds kfs to the rows. Clicks read kfs by position, so they see whatever list
 * the worker last stored.
 */
package com.fenrator.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Model.CgKf;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 客服列表，点击客服弹出联系方式
 */
public class KFListActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
	private ListView listview;
	private List<CgKf> kfs = new ArrayList<CgKf>();
	/**
	 * Any message causes a bind, because msg.what is never checked.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				new SimpleAdapterUtil().bind(KFListActivity.this, kfs, listview, R.layout.item_kf,
						new int[] {R.id.name, R.id.qq, R.id.phone}, new String[] {"name", "qq", "contactInformation"});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kf_list);
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// CgKf is Serializable, so the whole entry travels in the intent under the key kf.
				startActivity(new Intent(KFListActivity.this, ShowKfMenuActivity.class).putExtra("kf", kfs.get(position)));
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String json = new HTTPUtil(KFListActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainName() + "/systembulletin/getKfList.app", new HashMap<String, Object>(), "utf-8");
					// Until this assignment kfs is the initial empty list. On a failed request it
					// stays empty and no message is sent.
					kfs = gson.fromJson(json, new TypeToken<List<CgKf>>() {}.getType());
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}

/*
 * Loads the list of public welfare projects from the server on a pool thread and shows it in the
 * ListView. initData shows the loading dialog, sends a signed POST, parses the JSON reply into
 * data and sends message 0 so the handler binds the rows on the UI thread; message -1 follows from
 * the finally block to hide the dialog. Tapping a row opens ShowPublicWelfareActivity with that
 * row's project under the "publicWelfare" extra. handler is created in onCreate before initData
 * starts the worker, because the worker posts to it.
 */
package com.fenrator.client.activity.PublicWelfare;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Model.CgPublicWelfare;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.ThreadExecutorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 公益项目列表
 */
public class PublicWelfareActivity extends MyActivity {

	private static final String PATH = "http://www.app-server.example/app_api/publicwelfare/showpublicWelfare.app";

	private ListView listview;
	private Handler handler;
	private List<CgPublicWelfare> data = new ArrayList<CgPublicWelfare>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_welfare);
		listview = (ListView) findViewById(R.id.listview);
		// Created on the main thread in onCreate, so this Handler uses the main looper and
		// handleMessage can touch views that the worker thread must not.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					try {
						// The id array and the key array are paired by index, so "name" fills
						// R.id.name and "progressbar" fills R.id.pb_progressbar; reordering one
						// array without the other puts values in the wrong views.
						new SimpleAdapterUtil().bind(PublicWelfareActivity.this, data,
								listview, R.layout.item_public_welfare,
								new int[] { R.id.name, R.id.maxPrice, R.id.currentPrice, R.id.pb_progressbar },
								new String[] { "name", "maxPriceMW", "currentPriceMW", "progressbar" });
						listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// position indexes the same data list that was just bound, so the
								// tapped row and the project sent as the extra match.
								startActivity(new Intent(PublicWelfareActivity.this, ShowPublicWelfareActivity.class)
										.putExtra("publicWelfare", data.get(position)));
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case -1:
					// On success the worker sends 0 and then -1, so rows are bound before the
					// dialog is hidden; on failure only -1 arrives and the list stays as it was.
					loadingDialog.hide();
					break;
				}
			}
		};
		initData();
	}

	private void initData() {
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// The signature is computed while the map is still empty, so "sign" is the
					// only parameter posted.
					map.put("sign", Signature.getSignatureByDES(map));
					String str = new HTTPUtil(PublicWelfareActivity.this).sendPOSTRequestAutoSession(PATH, map, "utf-8");
					// data is replaced as a whole; if the request or parsing throws, control skips
					// to the catch, message 0 is not sent and the old list stays.
					data = gson.fromJson(str, new TypeToken<List<CgPublicWelfare>>() {}.getType());
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Sent whether or not the request succeeded, so the loading dialog is always
					// hidden.
					handler.sendEmptyMessage(-1);
				}
			}
		}));
	}
}

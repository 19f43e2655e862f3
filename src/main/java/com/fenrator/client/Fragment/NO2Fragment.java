/*
 * Shows the list of goods on sale. onCreateView inflates the layout, finds the list and calls
 * initData, which sends a POST request to the goods list endpoint on a pool thread. The JSON reply
 * is parsed into the data field, and message 1 then hands control to the handler, which binds data
 * to the list rows. The worker and the handler share data, and only message 1 is ever sent, so the
 * list is bound at most once per view creation.
 */
package com.fenrator.client.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Model.CgGoods;
import com.fenrator.client.MyFragment;
import com.fenrator.client.R;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.ThreadExecutorUtil;
import com.fenrator.client.Util.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 产品页：在售产品列表，条目的按钮进入产品详情和购买（MyActivity的gotoShowGoods、gotoBuyGoodsActivity）
 */
public class NO2Fragment extends MyFragment {
	private View view;
	private ListView listview;
	private List<CgGoods> data = new ArrayList<CgGoods>();

	/**
	 * The no-argument Handler attaches to the looper of the thread that builds the fragment, so
	 * binding runs there and not on the pool thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// View ids and keys line up by index: goodsid gets id, name gets name, price
					// gets priceMW, and monthNumber gets monthNumber.
					new SimpleAdapterUtil().bind(self, data, listview, R.layout.item_goods, new int[] { R.id.goodsid, R.id.name, R.id.price, R.id.monthNumber },
							new String[] { "id", "name", "priceMW", "monthNumber" });
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_no2, container, false);
		listview = (ListView) view.findViewById(R.id.listview);
		initData();
		return view;
	}

	/**
	 * 获取在售产品
	 */
	private void initData() {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The request sends an empty parameter map. If the request or the parse fails,
					// the error is only printed, no message is sent and the list stays unbound.
					String result = new HTTPUtil(self).sendPOSTRequestAutoSession(URLUtil.getDomainName() + "/goods/getgoodslist.app", new HashMap<String, Object>(), "utf-8");
					data = gson.fromJson(result, new TypeToken<List<CgGoods>>() {}.getType());
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}
}

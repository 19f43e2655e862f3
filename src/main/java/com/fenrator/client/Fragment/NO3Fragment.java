/*
 * Shows two market lists in one view: transfers and reverse (buy) orders. initData runs on a pool
 * thread and posts two parameterless requests in order, first for the transfer list and then for
 * the reverse list. After each reply is parsed into its own field, an empty message tells the
 * handler which list to bind: 1 for transfers, 2 for reverse orders. Because the steps are
 * strictly ordered, the transfer list can appear before the second request starts. If the first
 * request or parse throws, the second request never runs and the reverse list stays unbound.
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
import com.fenrator.client.Model.CgReverse;
import com.fenrator.client.Model.CgTransfer;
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
 * 市场页：转让单列表和求购单列表，条目的按钮进入详情和购买/出售（MyActivity的gotoShowTransfer、gotoBuyTransferActivity、
 * gotoShowReverse、gotoBuyReverseActivity）
 */
public class NO3Fragment extends MyFragment {
	private View view;
	private ListView transferList;
	private ListView reverseList;
	private List<CgTransfer> transfers = new ArrayList<CgTransfer>();
	private List<CgReverse> reverses = new ArrayList<CgReverse>();

	/**
	 * Each message triggers exactly one bind, so a failure binding one list is printed and leaves
	 * the other list untouched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1:
					// Keys pair with view ids by index: transferid gets id, name gets
					// order.goods.name, and price gets priceMW.
					new SimpleAdapterUtil().bind(self, transfers, transferList, R.layout.item_transfer, new int[] { R.id.transferid, R.id.name, R.id.price },
							new String[] { "id", "order.goods.name", "priceMW" });
					break;
				case 2:
					// For reverse rows, the last two views receive orderCountMax and orderCount,
					// the wanted and the already collected quantities.
					new SimpleAdapterUtil().bind(self, reverses, reverseList, R.layout.item_reverse, new int[] { R.id.reverseid, R.id.name, R.id.price, R.id.orderCountMax,
							R.id.orderCount }, new String[] { "id", "goods.name", "priceMW", "orderCountMax", "orderCount" });
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_no3, container, false);
		// The two lists use different ids in fragment_no3: listview holds transfers and list_View
		// holds reverse orders.
		transferList = (ListView) view.findViewById(R.id.listview);
		reverseList = (ListView) view.findViewById(R.id.list_View);
		initData();
		return view;
	}

	/**
	 * 获取转让单和求购单
	 */
	private void initData() {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = new HTTPUtil(self).sendPOSTRequestAutoSession(URLUtil.getDomainName() + "/transfer/gettransferlist.app", new HashMap<String, Object>(), "utf-8");
					transfers = gson.fromJson(result, new TypeToken<List<CgTransfer>>() {}.getType());
					handler.sendEmptyMessage(1);
					// result is reused for the second reply, and message 1 has already handed the
					// transfer list to the handler by this point.
					result = new HTTPUtil(self).sendPOSTRequestAutoSession(URLUtil.getDomainName() + "/reverse/getreverselist.app", new HashMap<String, Object>(), "utf-8");
					reverses = gson.fromJson(result, new TypeToken<List<CgReverse>>() {}.getType());
					handler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}
}

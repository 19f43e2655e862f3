package com.fenrator.client.activity.PersonalCenter.RechargeMoney;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Model.CgRechargeMoney;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.DipUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Page;
import com.fenrator.client.Util.ScreenResolutionUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.ThreadExecutorUtil;
import com.fenrator.client.Util.URLUtil;
import com.fenrator.client.ui.RefreshableView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 充值记录：分页列出用户的充值，滑到底部加载下一页，下拉刷新取最新的记录
 */
public class RechgeRecordActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
	private static final String PATH = URLUtil.getDomainName() + "/rechargemoney/getrechargemoney.app";
	private ListView listview;
	private RefreshableView refreshable_view;
	private List<CgRechargeMoney> data = new ArrayList<CgRechargeMoney>();
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 0) {
					new SimpleAdapterUtil().bind(RechgeRecordActivity.this, data, listview, R.layout.item_rechge_cash_record, new int[] {
							R.id.moneyMW_rechge, R.id.addtime_rechge, R.id.statusSTR_rechge }, new String[] { "moneyMW", "addtime", "statusSTR" });
					listview.setSelection(startItem);
				} else if (msg.what == 1) {
					Toast.makeText(RechgeRecordActivity.this, "请求失败，身份验证遭拒", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			refreshable_view.finishRefreshing();
			loadingDialog.hide();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (myApplication.getUser("cg_user") == null) {
			super.setSelfThis(this);
			getSettingInfo();
			return;
		}
		setContentView(R.layout.activity_rechge_cash_record);
		listview = (ListView) findViewById(R.id.listview_rechge);
		refreshable_view = (RefreshableView) findViewById(R.id.refreshable_view_rechge);
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastItem = firstVisibleItem + visibleItemCount - 1;
				startItem = firstVisibleItem + 1;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItem == view.getAdapter().getCount() - 1) {
					load(false);
				}
			}
		});
		refreshable_view.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			public void onRefresh() {
				load(true);
			}
		}, 0);
		load(false);
	}

	/**
	 * 读取下一页；refresh为true时读取比第一条更新的记录
	 */
	private void load(final boolean refresh) {
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);
		ThreadExecutorUtil.getPool().execute(new Runnable() {
			public void run() {
				try {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", myApplication.getUser("cg_user").getId());
					map.put("pageSize", ScreenResolutionUtil.get(RechgeRecordActivity.this).heightPixels / DipUtil.dip2px(RechgeRecordActivity.this, 51) + 1);
					if (refresh && data.size() > 0) {
						map.put("uid", data.get(0).getUid());
					} else {
						map.put("page", data.size());
					}
					map.put("sign", Signature.getSignatureByDES(map));
					String str = new HTTPUtil(RechgeRecordActivity.this).sendPOSTRequestAutoSession(PATH, map, "utf-8");
					if ("-1".equals(str)) {
						handler.sendEmptyMessage(1);
						return;
					}
					List<CgRechargeMoney> tmp = gson.fromJson(gson.fromJson(str, Page.class).getData(), new TypeToken<List<CgRechargeMoney>>() {}.getType());
					data.addAll(refresh ? 0 : data.size(), tmp);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		});
	}
}

/*
 * Shows the logged-in user's withdrawal records in a list that loads one screen at a time.
 * onCreate stops early when no "cg_user" is stored. Otherwise it builds a main-thread Handler and
 * calls initData, whose pool thread replaces data with the first page and posts message 0 to bind
 * the adapter and listeners. Scrolling to the last row calls toPage, and pulling down calls
 * update; both append to data and post message 4 to rebind. Every fetch ends by posting -1, which
 * stops the refresh animation and hides the shared loading dialog.
 */
package com.fenrator.client.activity.PersonalCenter.WithdrawCash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Model.CgWithdrawCash;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.DipUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.MySimpleAdapter;
import com.fenrator.client.Util.Page;
import com.fenrator.client.Util.ScreenResolutionUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.ThreadExecutorUtil;
import com.fenrator.client.ui.RefreshableView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WithdrawCashRecordActivity extends MyActivity {

	private static final String PATH = "http://www.app-server.example/app_api/withdrawcash/getwithdrawCash.app";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw_cash_record);
		listview = (ListView) findViewById(R.id.listview);
		refreshable_view = (RefreshableView) findViewById(R.id.refreshable_view);
		data = new ArrayList<>();
		// Without a stored user the handler is never created and nothing loads; getSettingInfo
		// takes over.
		if(myApplication.getUser("cg_user") == null){
			super.setSelfThis(this);
			getSettingInfo();
			return;
		}
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					try {
						// Case 0 runs after the first load and is the only place the click and
						// scroll listeners are installed, so load-more works only once this
						// message has arrived.
						adapter = new SimpleAdapterUtil().bind(WithdrawCashRecordActivity.this, data, listview, R.layout.item_withdraw_cash_record, new int[] { R.id.bankCardNumber,
								R.id.moneyMW, R.id.addtime, R.id.statusSTR, }, new String[] {
								"bankcardInfo", "moneyMW", "addtime", "statusSTR" });
						listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
								startActivity(new Intent(WithdrawCashRecordActivity.this, WithdrawCashDatailsActivity.class).putExtra("money", data.get(position).getMoneyMW()));
								
							}
						});
						listview.setOnScrollListener(new myOnScrollListener());
						listview.setAdapter(adapter);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 4:
					try {
						adapter = new SimpleAdapterUtil().bind(WithdrawCashRecordActivity.this, data, listview, R.layout.item_withdraw_cash_record, new int[] { R.id.bankCardNumber,
								R.id.moneyMW, R.id.addtime, R.id.statusSTR, }, new String[] {
								"bankcardInfo", "moneyMW", "addtime", "statusSTR" });
						listview.setAdapter(adapter);
						// Rebinding puts the list back at the top, so jumping to startItem, which
						// the scroll listener records, keeps the user near their row; page then
						// records how many records are held.
						listview.setSelection(startItem);
						page.setPage(data.size());
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case -1:
					// Posted from every fetch's finally block, so it also follows message 0 or 4;
					// messages are handled in order, so the list is bound before the dialog hides.
					refreshable_view.finishRefreshing();
					loadingDialog.hide();
					break;
				}
			}
		};
		refreshable_view.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			public void onRefresh() {
				update();
			}
		}, 0);
		initData();
	}

	private Handler handler;
	private ListView listview;
	private MySimpleAdapter adapter;
	private List<CgWithdrawCash> data = new ArrayList<CgWithdrawCash>();
	private RefreshableView refreshable_view;
	@Override
	protected void onDestroy(){
		super.onDestroy();
		try{
			loadingDialog.dismiss();
		}catch(Exception e){}
	}
	private void initData() {
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", myApplication.getUser("cg_user").getId());
					// pageSize is the number of 51dp rows that fit on screen plus one, using
					// integer division: if the screen is 1920 px tall and dip2px returns 153, 1920
					// / 153 = 12, so 13 records are asked for.
					map.put("pageSize", ScreenResolutionUtil.get(WithdrawCashRecordActivity.this).heightPixels/ DipUtil.dip2px(WithdrawCashRecordActivity.this, 51) + 1);
					map.put("sign", Signature.getSignatureByDES(map));
					String str = new HTTPUtil(WithdrawCashRecordActivity.this).sendPOSTRequestAutoSession(PATH, map, "utf-8");
					page = gson.fromJson(str, Page.class);
					// data is replaced, not appended to, before message 0 is posted, so the
					// handler binds the new list; any exception skips message 0 and only the
					// finally message runs.
					data = gson.fromJson(page.getData(),new TypeToken<List<CgWithdrawCash>>() {}.getType());
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					handler.sendEmptyMessage(-1);
				}
			}
		}));
	}
	

	private long updateLastTime;

	// Loads the next page; repeated calls within one second are ignored
	private synchronized void toPage() {
		// A call less than 1000 ms after the last accepted one does nothing; synchronized stops
		// two scroll events from both passing the check, and the time is stored before the thread
		// starts.
		if (System.currentTimeMillis() - updateLastTime >= 1000) {
			loadingDialog.show();
			loadingDialog.setContentView(R.layout.layout_loading);
			updateLastTime = System.currentTimeMillis();
			ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", myApplication.getUser("cg_user").getId());
						// The count of records already held is sent as the page value, e.g. 13
						// after a first page of 13.
						map.put("page", data.size());
						map.put("sign", Signature.getSignatureByDES(map));
						String str = new HTTPUtil(WithdrawCashRecordActivity.this).sendPOSTRequestAutoSession(PATH, map, "utf-8");
						// A body of "-1" means the identity check was refused: a toast reports it
						// on the UI thread, and the parse below still runs on the message text.
						if("-1".equals(str)){
							str = "请求失败，身份验证遭拒";
							final String tip = str;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(WithdrawCashRecordActivity.this, tip, Toast.LENGTH_SHORT).show();
								}
							});
						}
						page = gson.fromJson(str, Page.class);
						List<CgWithdrawCash> tmp = gson.fromJson(page.getData(),new TypeToken<List<CgWithdrawCash>>() {}.getType());
						// An empty page means no more records: nothing is appended, but the
						// finally block still posts -1.
						if(tmp.size()<1){
							loadingDialog.hide();
							return;
						}
						data.addAll(tmp);
						handler.sendEmptyMessage(4);
					} catch (Exception e) {
					} finally {
						handler.sendEmptyMessage(-1);
					}
				}
			}));
		}
	}
	
	private class myOnScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			// With first visible 10 and 8 visible, lastItem is 17 and startItem becomes 11.
			lastItem = firstVisibleItem + visibleItemCount - 1;
			startItem = firstVisibleItem + 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int lastitem = view.getAdapter().getCount() - 1;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// The next page loads only when scrolling stops with the adapter's last row
				// visible; e.g. with 13 rows this means lastItem 12.
				if (lastItem == lastitem) {
					toPage();
				}
			}
		}
	}
	
	private void update(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With no records the spinner is released at once, but the request still goes
					// out.
					if(data.size()<1){
						refreshable_view.finishRefreshing();
					}
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", myApplication.getUser("cg_user").getId());
					map.put("pageSize", ScreenResolutionUtil.get(WithdrawCashRecordActivity.this).heightPixels/ DipUtil.dip2px(WithdrawCashRecordActivity.this, 51) + 1);
					// The first record's uid is sent when one exists; on an empty list get(0)
					// throws and the key is left out.
					try{map.put("uid", data.get(0).getUid());}catch(Exception e){}
					map.put("sign", Signature.getSignatureByDES(map));
					String str = new HTTPUtil(WithdrawCashRecordActivity.this).sendPOSTRequestAutoSession(PATH, map, "utf-8");
					if("-1".equals(str)){
						str = "请求失败，身份验证遭拒";
						final String tip = str;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(WithdrawCashRecordActivity.this, tip, Toast.LENGTH_SHORT).show();
							}
						});
					}
					page = gson.fromJson(str, Page.class);
					List<CgWithdrawCash> tmp = gson.fromJson(page.getData(),new TypeToken<List<CgWithdrawCash>>() {}.getType());
					if(tmp.size()<1){
						loadingDialog.hide();
						return;
					}
					// New records are appended to the end of the list and shown through message 4,
					// the same path as load-more.
					data.addAll(tmp);
					Message msg=new Message();
					msg.what=4;
					handler.sendMessage(msg);
					refreshable_view.finishRefreshing();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					handler.sendEmptyMessage(-1);
				}
			}
		}).start();
	}
}

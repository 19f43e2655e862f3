/*
 * Shows the donation records of the public-welfare item passed in the intent as "publicWelfare",
 * in a pull-to-refresh list that loads more rows when scrolled to the bottom. initData fetches a
 * first page when the screen is created, toPage fetches more when scrolling stops on the last row,
 * and update runs on pull-to-refresh. Each request runs off the UI thread, signs its parameters
 * and posts them to PATH, then parses a Page whose data holds the record list. It then sends
 * message 0 for the first bind or 4 for a rebind to the handler, and sends -1 from its finally
 * block to end the refresh and hide the loading dialog. initData replaces the shared data list,
 * and the other two append to it.
 */
package com.fenrator.client.activity.PublicWelfare;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Model.CgPublicWelfare;
import com.fenrator.client.Model.CgPublicWelfareRecord;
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

public class PublicWelfareRecordActivity extends MyActivity {
	private static final String PATH = "http://www.app-server.example/yyzzt_app/publicwelfare/showpublicWelfareRecord.app";
	private CgPublicWelfare publicWelfare;
	private MySimpleAdapter adapter;
	private List<CgPublicWelfareRecord> data = new ArrayList<CgPublicWelfareRecord>();
	private RefreshableView refreshable_view;
	private Handler handler;
	private ListView listview;
	private long updateLastTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		{
			data = new ArrayList<CgPublicWelfareRecord>();
			setContentView(R.layout.activity_public_welfare_record);
			Intent intent = getIntent();
			publicWelfare = (CgPublicWelfare) intent
					.getSerializableExtra("publicWelfare");
			listview = (ListView) this.findViewById(R.id.listview);
			refreshable_view = (RefreshableView) findViewById(R.id.refreshable_view);
			// The no-argument Handler is created here on the main thread, so background requests
			// post messages to it instead of touching views themselves.
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					switch (msg.what) {
					case 0:
						try {
							// Maps each row's name, money and time views to the record's
							// user.name, priceMW and addtime values, in matching order.
							adapter = new SimpleAdapterUtil().bind(
									PublicWelfareRecordActivity.this, data,
									listview,R.layout.item_public_welfare_record,
									new int[] { R.id.name, R.id.money, R.id.time },
									new String[] { "user.name", "priceMW",
											"addtime" });
							listview.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(
										AdapterView<?> adapterView, View view,
										int positon, long id) {
									positon = positon - 1;
								}
							});
							// The scroll listener is only attached after the first page is bound,
							// so paging cannot start before the initial rows exist.
							listview.setOnScrollListener(new myOnScrollListener());
							listview.setAdapter(adapter);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 4:
						try {
							adapter = new SimpleAdapterUtil().bind(
									PublicWelfareRecordActivity.this, data,
									listview, R.layout.item_public_welfare_record,
									new int[] { R.id.name, R.id.money, R.id.time },
									new String[] { "user.name", "priceMW",
											"addtime" });
							listview.setAdapter(adapter);
							// Rebuilding the adapter resets the scroll position, so it is restored
							// to startItem, which is one past the first visible row.
							listview.setSelection(startItem);
							// The page is set to the number of rows now loaded.
							page.setPage(data.size());
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					// Every request sends -1 from its finally block, so the spinner and dialog
					// close whether it succeeded or failed.
					case -1:
						refreshable_view.finishRefreshing();
						loadingDialog.hide();
						break;
					}
				};
			};

			refreshable_view
					.setOnRefreshListener(
							new RefreshableView.PullToRefreshListener() {
								@Override
								public void onRefresh() {
									update();
								}
							}, 0);
			initData();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from dismissing the dialog is swallowed so teardown continues.
		try {
			loadingDialog.dismiss();
		} catch (Exception e) {
		}
	}

	private void initData() {
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<>();
					params.put("id", publicWelfare.getId());

					// enough rows of 51dp to fill the screen height, plus one
					params.put(
							"pageSize",
							ScreenResolutionUtil.get(
									PublicWelfareRecordActivity.this).heightPixels
									/ DipUtil
											.dip2px(
													PublicWelfareRecordActivity.this,
													51) + 1);
					// The sign is added after every other parameter, so it is computed over the
					// complete map.
					params.put("sign", Signature.getSignatureByDES(params));
					String json = new HTTPUtil(PublicWelfareRecordActivity.this)
							.sendPOSTRequestAutoSession(PATH, params, "utf-8");
					// Kept in the page field so the handler can update it when handling message 4.
					page = gson.fromJson(json, Page.class);
					// Replaces data with a new list, which message 0 then binds to the list view.
					data = gson
							.fromJson(page.getData(),
									new TypeToken<List<CgPublicWelfareRecord>>() {
									}.getType());
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					// A Toast has to be shown on the UI thread, not on this pool thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(PublicWelfareRecordActivity.this, "网络连接失败,请重试!", Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					handler.sendEmptyMessage(-1);
				}
			}
		}));
	}

	private class myOnScrollListener implements OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Records the last visible index for the bottom check, and a restore position one past
			// the first visible row.
			lastItem = firstVisibleItem + visibleItemCount - 1;
			startItem = firstVisibleItem + 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// More rows are only requested when scrolling has stopped with the last row in view.
			// For example, with 13 rows lastIndex is 12, so lastItem must be 12.
			int lastIndex = view.getAdapter().getCount() - 1;
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
					&& lastItem == lastIndex) {
				toPage();
			}
		}

	};

	private synchronized void toPage() {
		// Calls that arrive within 1000 ms of the previous start are ignored, and the synchronized
		// method makes callers see the updated time.
		if (System.currentTimeMillis() - updateLastTime < 1000) {
			return;
		}
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);
		updateLastTime = System.currentTimeMillis();
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<>();
					params.put("id", publicWelfare.getId());
					// The page parameter is the count of rows already loaded, for example 13 after
					// a first page of 13.
					params.put("page", data.size());
					params.put("sign", Signature.getSignatureByDES(params));
					String json = new HTTPUtil(PublicWelfareRecordActivity.this)
							.sendPOSTRequestAutoSession(PATH, params, "utf-8");
					// A "-1" response means the request was refused, and the user is shown a fixed
					// message.
					if ("-1".equals(json)) {
						json = "请求失败，身份验证遭拒";
						final String message = json;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PublicWelfareRecordActivity.this, message, Toast.LENGTH_SHORT).show();
							}
						});
					}
					page = gson.fromJson(json, Page.class);
					List<CgPublicWelfareRecord> l = gson.fromJson(
							page.getData(),
							new TypeToken<List<CgPublicWelfareRecord>>() {
							}.getType());
					// An empty result means there are no more rows, so only the dialog is hidden.
					// The finally block still sends -1.
					if (l.size() < 1) {
						loadingDialog.hide();
						return;
					} else {
						// Rows are appended here on the worker thread, and message 4 rebuilds the
						// adapter on the UI thread.
						data.addAll(l);
						handler.sendEmptyMessage(4);
					}
				} catch (Exception e) {
				} finally {
					handler.sendEmptyMessage(-1);
				}
			}
		}));

	}

	private void update() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With no rows loaded, the refresh indicator is ended at once, while the
					// request still goes ahead.
					if (data.size() < 1) {
						refreshable_view.finishRefreshing();
					}
					HashMap<String, Object> params = new HashMap<>();
					params.put("id", publicWelfare.getId());
					params.put(
							"pageSize",
							ScreenResolutionUtil.get(
									PublicWelfareRecordActivity.this).heightPixels
									/ DipUtil
											.dip2px(
													PublicWelfareRecordActivity.this,
													51) + 1);
					try {
						// Sends the uid of the first record when there is one. On an empty list
						// get(0) throws, and the catch leaves uid out of the request.
						params.put("uid", data.get(0).getUid());
					} catch (Exception e) {
					}
					params.put("sign", Signature.getSignatureByDES(params));
					String json = new HTTPUtil(PublicWelfareRecordActivity.this)
							.sendPOSTRequestAutoSession(PATH, params, "utf-8");
					if ("-1".equals(json)) {
						json = "请求失败，身份验证遭拒";
						final String message = json;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PublicWelfareRecordActivity.this, message, Toast.LENGTH_SHORT).show();
							}
						});
					}
					page = gson.fromJson(json, Page.class);
					List<CgPublicWelfareRecord> l = gson.fromJson(
							page.getData(),
							new TypeToken<List<CgPublicWelfareRecord>>() {
							}.getType());
					if (l.size() < 1) {
						loadingDialog.hide();
						return;
					}
					// Fetched rows are added at the end of data, after the existing ones.
					data.addAll(l);
					Message msg = new Message();
					msg.what = 4;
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

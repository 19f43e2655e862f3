/*
 * Shows system bulletins in a list with pull-to-refresh and load-more paging. `initData` fetches
 * the first page on a pool thread, replaces `data`, and sends message 0 so the UI thread binds the
 * adapter and listeners. Scrolling to the last row and stopping calls `toPage`, which asks for
 * more rows using the current item count as the offset. Pull-to-refresh runs `update`, which sends
 * the uid of the first item. Both `toPage` and `update` hand new rows to message 4, which appends
 * them to `data` and rebinds the list. Message 1 reports a failure. `data` and `page` are shared
 * by the worker threads and the handler.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Model.CgSystemBulletin;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.ShowFilesActivity;
import com.fenrator.client.Util.DipUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.MySimpleAdapter;
import com.fenrator.client.Util.Page;
import com.fenrator.client.Util.ScreenResolutionUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.ThreadExecutorUtil;
import com.fenrator.client.ui.RefreshableView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SystemBulletinActivity extends MyActivity{
	private TextView title;
	private ListView listview;
	private MySimpleAdapter adapter;
	private Handler handler = null;
	private List<CgSystemBulletin> data = new ArrayList<CgSystemBulletin>();
	private RefreshableView refreshable_view;
	
	/**
	 * Time of the last `toPage` request, used to throttle load-more calls to one per second.
	 */
	private long updateLastTime;
	/**
	 * All three requests go to this one endpoint and differ only in their parameters: `pageSize`
	 * for the first load, `page` for more rows, `uid` for refresh.
	 */
	private static final String PATH = "http://www.service.example/mobile_app/systembulletin/getSystemBulletin.app";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		data = new ArrayList<CgSystemBulletin>();
		setContentView(R.layout.activity_system_bulletin);
		data = new ArrayList<CgSystemBulletin>();
		
		title = (TextView)findViewById(R.id.title);
		listview = (ListView)findViewById(R.id.listview);
		refreshable_view = (RefreshableView)findViewById(R.id.refreshable_view);
		
		try{
			String titleSTR = getIntent().getStringExtra("title");
			// Uses the title passed by the caller if it is non-empty. Otherwise, and also if
			// reading it throws, a default title is shown.
			title.setText(titleSTR!=null && titleSTR.length()>=1?titleSTR:"公告列表");
		}catch(Exception e){
			title.setText("公告列表");
		}
		
		handler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					try{
						// Binds six item views to six bulletin properties in matching order, so
						// both arrays must be edited together.
						adapter = new SimpleAdapterUtil().bind(
								SystemBulletinActivity.this,
								data,
								listview,
								R.layout.item_system_bulletin,
								new int[]{R.id.text, R.id.time, R.id.system_id, R.id.preview, R.id.image, R.id.content},
								new String[]{"title", "timeSTR", "id", "summary", "imageNo1Url", "content"},
								8);
						listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// Opens the bulletin's content, formatted time and title in the
								// file viewer. The row is looked up in `data` by its list
								// position.
								SystemBulletinActivity.this.startActivity(new Intent(SystemBulletinActivity.this,ShowFilesActivity.class).putExtra("content",data.get(position).getContent())
												.putExtra("name","公告").putExtra("time",
												new SimpleDateFormat("yyy-MM-dd HH:mm:ss").format(data.get(position).getTime()))
												.putExtra("title",data.get(position).getTitle()));
							}
						});
						
						listview.setOnScrollListener(new myOnScrollListener());
						
						listview.setAdapter(adapter);
					}catch(Exception e){
						e.printStackTrace();
					}
					
					loadingDialog.hide();
					break;
				case 1:
					loadingDialog.hide();
					Toast.makeText(SystemBulletinActivity.this, "网络连接失败,请重试!", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					try{
						// Data from `toPage` and `update` alike is appended to the end of `data`,
						// and the adapter is rebuilt over the whole list.
						data.addAll((List<CgSystemBulletin>) msg.obj);
						adapter = new SimpleAdapterUtil().bind(
								SystemBulletinActivity.this,
								data,
								listview,
								R.layout.item_system_bulletin,
								new int[]{R.id.text, R.id.time, R.id.system_id, R.id.preview, R.id.image, R.id.content},
								new String[]{"title", "timeSTR", "id", "summary", "imageNo1Url", "content"},
								8);
						listview.setAdapter(adapter);
						// Moves the list back to the row that was near the top before rebinding,
						// so the new adapter does not jump to the start.
						listview.setSelection(startItem);
						
						// Records how many items are loaded so far.
						page.setPage(data.size());
					}catch(Exception e){
						e.printStackTrace();
					}
					
					loadingDialog.hide();
					break;
				}
			};
		};
		
		refreshable_view.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				update();
			}
		}, 0);
		initData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			// The dialog may already be gone when the activity is destroyed, so any exception here
			// is swallowed.
			loadingDialog.dismiss();
		}catch(Exception e){
		}
	}
	
	private void  initData(){
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String,Object> params = new HashMap<String, Object>();
					if(myApplication.getUser("cg_user")!=null){
						params.put("id",myApplication.getUser("cg_user").getId());
					}
					// `pageSize` is the number of 110dp rows that fit on the screen plus one. For
					// example, a 1920 px screen at a density of 3 gives 330 px rows, and 1920 /
					// 330 = 5 with integer division, so 6.
					params.put("pageSize", ScreenResolutionUtil.get(SystemBulletinActivity.this).heightPixels / DipUtil.dip2px(SystemBulletinActivity.this, 110) + 1);
					params.put("sign", Signature.getSignatureByDES(params));
					String json=new HTTPUtil(SystemBulletinActivity.this).sendPOSTRequestAutoSession(PATH, params,"utf-8");
					page = gson.fromJson(json, Page.class);
					// `data` is replaced on this worker thread before message 0 makes the handler
					// bind it on the UI thread.
					data = gson.fromJson(page.getData(), new TypeToken<List<CgSystemBulletin>>() {}.getType());
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}));
	}
	
	private class myOnScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// These track the last visible index and one past the first visible index.
			// `onScrollStateChanged` uses the first, and case 4 of the handler uses the second to
			// restore the position.
			lastItem = firstVisibleItem + visibleItemCount - 1;
			startItem = firstVisibleItem + 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int itemsLastIndex = view.getAdapter().getCount() - 1;// 数据集最后一项的索引
			// More rows are fetched only once scrolling stops with the final row visible. For
			// example, with 6 rows, a first visible index of 2 and 4 visible rows, `lastItem` is
			// 5, which equals the last index, so `toPage` runs.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItem == itemsLastIndex) {
				toPage();
			}
		}
	}
	
	
	private synchronized void toPage() {
		//防止二次刷新，导致数据重复
		if(System.currentTimeMillis()-updateLastTime < 1000){
			return;
		}
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);
		updateLastTime = System.currentTimeMillis();
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try { 
					HashMap<String, Object> params = new HashMap<String, Object>();
					// The current item count is sent as the `page` value, acting as an offset into
					// the bulletin list.
					params.put("page",data.size());
					params.put("sign", Signature.getSignatureByDES(params));
					String json=new HTTPUtil(SystemBulletinActivity.this).sendPOSTRequestAutoSession(PATH, params,"utf-8");
					// A response of exactly "-1" is treated as rejected authentication and shown
					// as a toast instead of being parsed.
					if("-1".equals(json)){
						json = "请求失败，身份验证遭拒";
						final String tip = json;
						runOnUiThread(new Runnable() {
							public void run() {
								loadingDialog.hide();
								Toast.makeText(SystemBulletinActivity.this, tip, Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}
					page = gson.fromJson(json, Page.class);
					List<CgSystemBulletin> list = gson.fromJson(page.getData(), new TypeToken<List<CgSystemBulletin>>(){}.getType());
					// An empty page means there is nothing more to load, so the spinner is just
					// hidden and no message is sent.
					if(list.size()<1){
						runOnUiThread(new Runnable() {
							public void run() {
								loadingDialog.hide();
							}
						});
						return;
					}
					handler.sendMessage(handler.obtainMessage(4, list));
				} catch (Exception e) {
					handler.sendEmptyMessage(1);
				}
			}
		}));
	}
	private void update() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With an empty list, the refresh indicator is stopped at once, but the
					// request below still runs.
					if(data.size()<1){
						refreshable_view.finishRefreshing();
					}
					HashMap<String, Object> params = new HashMap<String, Object>();
					if(myApplication.getUser("cg_user")!=null){
						params.put("id",myApplication.getUser("cg_user").getId());
					}
					params.put("pageSize", ScreenResolutionUtil.get(SystemBulletinActivity.this).heightPixels / DipUtil.dip2px(SystemBulletinActivity.this, 110) + 1);
					String json;
					try{
						// The newest known item's uid is sent. When `data` is empty, `get(0)`
						// throws and the request goes out without a `uid`.
						params.put("uid",data.get(0).getUid());
					}catch(Exception e){
					}
					params.put("sign", Signature.getSignatureByDES(params));
					json = new HTTPUtil(SystemBulletinActivity.this).sendPOSTRequestAutoSession(PATH, params,"utf-8");
					if("-1".equals(json)){
						json = "请求失败，身份验证遭拒";
						final String tip = json;
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(SystemBulletinActivity.this, tip, Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}
					page = gson.fromJson(json, Page.class);
					List<CgSystemBulletin> list = gson.fromJson(page.getData(), new TypeToken<List<CgSystemBulletin>>() {}.getType());
					if(list.size()<1){
						runOnUiThread(new Runnable() {
							public void run() {
								loadingDialog.hide();
							}
						});
						return;
					}
					Message msg = new Message();
					msg.obj = list;
					// Refreshed rows use the same message 4 as load-more, so they are appended
					// after the existing items.
					msg.what = 4;
					handler.sendMessage(msg);
					refreshable_view.finishRefreshing();
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				} finally {
					//防止线程异常，导致下拉控件一直处于刷新状态
					refreshable_view.finishRefreshing();
				}
			}
		}).start();
	}
	
}

/*
 * Loads a paged list of system news from one POST endpoint into a ListView that supports
 * pull-to-refresh and loading more at the bottom. Three loaders send the request off the UI
 * thread. initData replaces the list on start, update fetches on pull-down, and toPage fetches the
 * next chunk when scrolling stops at the last row. Workers report back through one Handler by
 * message code: 0 for the first bind, 4 to append items, 1 for failure. The handler rebuilds the
 * adapter over the shared data list.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Model.CgSystemNews;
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

/**
 * 系统公告
 */
public class SystemNewsActivity extends MyActivity {

	private List<CgSystemNews> data = new ArrayList<CgSystemNews>();

	private static final String PATH = "http://www.news-app.example/app_api/systembulletin/getSystemNews.app";
	private MySimpleAdapter adapter;
	private ListView listview;

	/**
	 * Created in onCreate on the main thread, so handleMessage runs on the UI thread and can touch
	 * views.
	 */
	private Handler handler;

	private RefreshableView refreshable_view;

	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_system_bulletin);
	    data = new ArrayList<CgSystemNews>();
	    title = (TextView) findViewById(R.id.title);
	    listview = (ListView) findViewById(R.id.listview);
	    refreshable_view = (RefreshableView) findViewById(R.id.refreshable_view);
	    try {
	    	String titleSTR = getIntent().getStringExtra("title");
	    	// Falls back to the default heading when the "title" extra is missing or empty.
	    	title.setText(titleSTR==null||titleSTR.length()<1?"新闻列表":titleSTR);
		} catch (Exception e) {
			title.setText("新闻列表");
		}
	    handler = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg) {
	    		switch (msg.what) {
				case 0:
					try {
						// Code 0 follows initData, which has already replaced data with the first
						// page; only this bind attaches the scroll listener that drives toPage.
						adapter = new SimpleAdapterUtil().bind(SystemNewsActivity.this, data, listview, R.layout.item_system_bulletin, new int[] {R.id.text,R.id.time,R.id.system_id,R.id.preview,R.id.image,R.id.content}, new String[] {"title","timeSTR","id","summary","imageNo1Url","content"},8);
						listview.setOnScrollListener(new myOnScrollListener());
						listview.setAdapter(adapter);
					} catch (Exception e) {
						e.printStackTrace();
					}
					loadingDialog.hide();
					break;
				case 1:
					loadingDialog.hide();
					Toast.makeText(SystemNewsActivity.this, "网络连接失败,请重试!", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					try {
						// Code 4 carries a non-empty list from toPage or update. The list is
						// appended to data, the adapter is rebuilt, and the view scrolls back to
						// startItem.
						data.addAll((List<CgSystemNews>) msg.obj);
						adapter = new SimpleAdapterUtil().bind(SystemNewsActivity.this, data, listview, R.layout.item_system_bulletin, new int[] {R.id.text,R.id.time,R.id.system_id,R.id.preview,R.id.image,R.id.content}, new String[] {"title","timeSTR","id","summary","imageNo1Url","content"},8);
						listview.setAdapter(adapter);
						listview.setSelection(startItem);
						page.setPage(data.size());
					} catch (Exception e) {
						e.printStackTrace();
					}
					loadingDialog.hide();
					break;
				default:
					break;
				}
	    	};
	    };
	    refreshable_view.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
	    	public void onRefresh() {
	    		update();
	    	}
	    },0);
	    initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			loadingDialog.dismiss();
		} catch (Exception e) {}
	}

	private void initData(){
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params2 = new HashMap<String, Object>();
					if(myApplication.getUser("cg_user")!=null)params2.put("id", myApplication.getUser("cg_user").getId());
					// Page size is the number of 51dp rows that fit the screen height, plus one:
					// if dip2px gives 153 on a 1920-pixel screen, 1920/153 is 12 by integer
					// division, so 13 are requested.
					params2.put("pageSize", ScreenResolutionUtil.get(SystemNewsActivity.this).heightPixels/DipUtil.dip2px(SystemNewsActivity.this, 51)+1);
					// The signature covers the map as filled so far, so it is added after every
					// other parameter.
					params2.put("sign", Signature.getSignatureByDES(params2));
					String str = new HTTPUtil(SystemNewsActivity.this).sendPOSTRequestAutoSession(PATH,params2, "utf-8");
					page = gson.fromJson(str, Page.class);
					// Replaces data outright on the worker thread before code 0 binds it.
					data = gson.fromJson(page.getData(), new TypeToken<List<CgSystemNews>>() {}.getType());
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}));
	}

	private long updateLastTime;
	/**
	 * The timestamp check runs under the lock, so scroll events less than 1000 ms apart start at
	 * most one request.
	 */
	private synchronized void toPage() {
		if(System.currentTimeMillis()-updateLastTime>=1000){
			loadingDialog.show();
			loadingDialog.setContentView(R.layout.layout_loading);
			updateLastTime = System.currentTimeMillis();
	    	ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
	    		@Override
	    		public void run() {
	    			try {
	    				HashMap<String, Object> params2 = new HashMap<String, Object>();
	    				// The offset sent is the number of items already held; no user id or page
	    				// size goes with this request.
	    				params2.put("page", data.size());
	    				params2.put("sign", Signature.getSignatureByDES(params2));
	    				String str = new HTTPUtil(SystemNewsActivity.this).sendPOSTRequestAutoSession(PATH, params2, "utf-8");
	    				// A body of "-1" means the server refused the request's identity, so the
	    				// loader shows a toast and stops without parsing.
	    				if("-1".equals(str)){
	    					str="请求失败，身份验证遭拒";
	    					final String tip = str;
	    					// Toast must be shown on the UI thread
	    					runOnUiThread(new Runnable() {
	    						@Override
	    						public void run() {
	    							loadingDialog.hide();
	    							Toast.makeText(SystemNewsActivity.this, tip, Toast.LENGTH_SHORT).show();
	    						}
	    					});
	    					return;
	    				}
	    				page = gson.fromJson(str, Page.class);
	    				List<CgSystemNews> data2 = gson.fromJson(page.getData(), new TypeToken<List<CgSystemNews>>() {}.getType());
	    				// An empty page only hides the dialog and leaves the list unchanged.
	    				if(data2.size()<1){
	    					runOnUiThread(new Runnable() {
	    						public void run() {
	    							loadingDialog.hide();
	    						}
	    					});
	    				}else{
	    					handler.sendMessage(handler.obtainMessage(4, data2));
	    				}
	    			} catch (Exception e) {
	    				handler.sendEmptyMessage(1);
	    			}
	    		}
	    	}));
		}
	}
	/**
	 * Pull-to-refresh loader. It runs on a plain new thread, not the shared pool, and has no
	 * throttle.
	 */
	private void update() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With no items loaded, the refresh header closes at once, but the request
					// still goes out.
					if (data.size()<1) {
						refreshable_view.finishRefreshing();
					}
					HashMap<String, Object> params2 = new HashMap<String, Object>();
					if(myApplication.getUser("cg_user")!=null)params2.put("id", myApplication.getUser("cg_user").getId());
					params2.put("pageSize", ScreenResolutionUtil.get(SystemNewsActivity.this).heightPixels/DipUtil.dip2px(SystemNewsActivity.this, 51)+1);
					try {
						// Sends the uid of the first loaded item if there is one; with an empty
						// list the lookup throws and the key is left out.
						params2.put("uid", data.get(0).getUid());
					} catch (Exception e) {}
					params2.put("sign", Signature.getSignatureByDES(params2));
					String str = new HTTPUtil(SystemNewsActivity.this).sendPOSTRequestAutoSession(PATH, params2, "utf-8");
					if("-1".equals(str)){
	    				str="请求失败，身份验证遭拒";
	    				final String tip = str;
	    				// Toast must be shown on the UI thread
	    				runOnUiThread(new Runnable() {
	    					@Override
	    					public void run() {
	    						Toast.makeText(SystemNewsActivity.this, tip, Toast.LENGTH_SHORT).show();
	    					}
	    				});
	    				return;
	    			}
					page = gson.fromJson(str, Page.class);
					List<CgSystemNews> data2 = gson.fromJson(page.getData(), new TypeToken<List<CgSystemNews>>() {}.getType());
					// No new items: only the loading dialog is hidden, and the finally block
					// closes the refresh header.
					if(data2.size()<1){
						runOnUiThread(new Runnable() {
							public void run() {
								loadingDialog.hide();
							}
						});
						return ;
					}else{
						Message msg = new Message();
						msg.obj = data2;
						msg.what = 4;
						handler.sendMessage(msg);
						refreshable_view.finishRefreshing();
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}finally{
					// Runs on every exit path, including the early returns, so the refresh header
					// is always closed.
					refreshable_view.finishRefreshing();
				}
			}
		}).start();
	}
	
	/**监听器*/
	private class myOnScrollListener implements AbsListView.OnScrollListener{
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// lastItem is the index of the last visible row and startItem is one past the first.
			// They feed the bottom check below and the selection restored after appending.
			lastItem = firstVisibleItem + visibleItemCount - 1;
			startItem = firstVisibleItem + 1;
		}
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int itemsLastIndex = view.getAdapter().getCount()-1;    //数据集最后一项的索引
			// Loads more only after scrolling stops with the final row visible: with first row 5
			// and 10 visible rows, lastItem is 14, which matches an adapter of 15 items.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItem == itemsLastIndex ){
				toPage();
			}
		}
	}
}

/*
 * Builds the home tab. On view creation it inflates the layout, sizes the banner to the screen
 * width and starts four background POST requests: bulletins, home data, home list and latest
 * version. Each worker thread stores its parsed result in a field and posts a message code to a
 * main-thread Handler, which updates the UI. Code 110 fills the featured goods and builds the
 * image pager, 115 appends list rows, 120 raises bulletin notifications, 99 offers an update and
 * 140 opens the about page. A separate thread posts code 2 every seven seconds to rotate the pager
 * until the view is destroyed.
 */
package com.fenrator.client.Fragment;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Model.CgAppInfo;
import com.fenrator.client.Model.CgHomePageData;
import com.fenrator.client.Model.CgHomePageList;
import com.fenrator.client.Model.CgSystemBulletin;
import com.fenrator.client.Model.CgUpdate;
import com.fenrator.client.MyFragment;
import com.fenrator.client.R;
import com.fenrator.client.ShowFilesActivity;
import com.fenrator.client.ShowHomeDataListActivity;
import com.fenrator.client.ShowHtmlActivity;
import com.fenrator.client.Util.Function_Utility;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.Util.ScreenResolutionUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.URLUtil;
import com.fenrator.client.service.DownloadService;
import com.fenrator.client.ui.ViewPagerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class NO1Fragment extends MyFragment{
	private View view;
	private TextView newSystemBulletinTitle;
	private TextView newSystemNewstitle;
	private LinearLayout newGoods;
	private List<View> views;
	private ViewPager vp;
	private ViewPagerAdapter vpAdapter;
	/**
	 * 记录view下标
	 */
	private int vpIndex = 0;
	/**
	 * Starts empty so the pager code has a non-null array before getHomeData replaces it from a
	 * background thread.
	 */
	private String[] imageUrls = new String[0];
	/**
	 * Loop flag and period in milliseconds of the rotation thread; init resets both and
	 * onDestroyView clears isRun to end the loop.
	 */
	private boolean isRun = true;
	private int sleepTime = 7000;
	private LinearLayout content;
	private CgAppInfo appInfo;
	private CgUpdate update;
	private List<CgSystemBulletin> systemBulletins = new ArrayList<CgSystemBulletin>();
	private List<CgHomePageList> homePageLists = new ArrayList<CgHomePageList>();
	private CgHomePageData homePageData;
	private TextView goodsId;
	private TextView goodsName;
	private TextView goodsPrice;
	private TextView goodsStock;
	private TextView goodsMonthNumber;
	private TextView goodsValidityYearNumber;
	/**
	 * Created with the no-argument constructor while init runs in onCreateView, so messages are
	 * handled on the main thread that owns the views.
	 */
	private Handler handler = null;
	
	private void initHandler(){
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try{
					switch (msg.what) {
					case 2:
						// Advances one page per tick and wraps: with 3 images, vpIndex 0,1,2,3
						// shows pages 0,1,2,0. With no images the modulo throws and the outer
						// catch drops the tick.
						vp.setCurrentItem(vpIndex++%imageUrls.length);
						break;
					case 99:
						new AlertDialog.Builder(self).setTitle("有新版本，确认更新吗？").setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Function_Utility.setAppContext(self.getApplicationContext());
								try {
									// The server returns a path, which is joined to the domain
									// from URLUtil.getDomainName.
									download(URLUtil.getDomainName() + update.getUrl());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).show();
						break;
					case 120:
						if(systemBulletins != null && systemBulletins.size() >= 1 ){
							NotificationManager mNotificationManager = (NotificationManager) self.getSystemService(Context.NOTIFICATION_SERVICE);
							// Earlier notifications are cleared before new ones are posted.
							mNotificationManager.cancelAll();
							for(CgSystemBulletin sb:systemBulletins){
								// A bulletin with no stored properties for its id counts as
								// unseen, so its id is written and a notification posted. The
								// first bulletin that already has properties ends the loop, so
								// bulletins after it are skipped.
								Properties prop = PropertiesUtil.getNetConfigProperties(self, sb.getId());
								if(prop == null){
									PropertiesUtil.writeConfiguration(self, sb.getId(), prop);
									Intent intent=new Intent(self, ShowFilesActivity.class)
									.putExtra("content", sb.getContent())
									.putExtra("name", "公告")
									.putExtra("time", sb.getTimeSTR())
									.putExtra("title", sb.getTitle());
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									// The id's hash is both the PendingIntent request code and the
									// notification id, so each bulletin gets its own intent and
									// slot, and a repeated id replaces the earlier one.
									PendingIntent pendingIntent = PendingIntent.getActivity(self, sb.getId().hashCode(),
											intent, 0);
									Notification notification = new NotificationCompat.Builder(self)
											.setContentIntent(pendingIntent)
											.setTicker("公告")
											.setContentTitle(sb.getTitle())
											.setContentText(sb.getSummary())
											.setAutoCancel(true)
											.setSmallIcon(R.drawable.ic_launcher)
											.setWhen(System.currentTimeMillis())
											.setDefaults(Notification.DEFAULT_ALL).build();
									// Adds the ongoing-event flag on top of what the builder set.
									notification.flags |= Notification.FLAG_ONGOING_EVENT;
									mNotificationManager.notify(sb.getId().hashCode(), notification);
								}else{
									break;
								}
							}
						}
						break;
					case 140:
						String name = "关于"+self.getString(R.string.app_name);
						// appInfo is set by the header-image click thread just before it posts
						// 140.
						String content = appInfo.getContent();
						startActivity(new Intent(self, ShowHtmlActivity.class).putExtra("content", content).putExtra("name", name));
						break;
					case 110:
						// Reached after getHomeData has stored both homePageData and imageUrls.
						if(homePageData != null){
							/*
							 * 给界面加数据
							 */
							new SimpleAdapterUtil().bindImageBackground(self, homePageData.getNewGoodsImageUrl(), newGoods);
							ArrayList<View> views = new ArrayList<View>();
							views.add(newSystemNewstitle);
							views.add(newSystemBulletinTitle);
							views.add(goodsId);
							views.add(goodsName);
							views.add(goodsPrice);
							views.add(goodsStock);
							views.add(goodsMonthNumber);
							views.add(goodsValidityYearNumber);
							try{
								// If binding throws, the empty catch also skips initViewPager,
								// leaving the pager unbuilt.
								new SimpleAdapterUtil().bindViewByTag(self, homePageData, views, "data.");
								// The pager is built only here, once the image URLs are known, and
								// building it starts the rotation thread.
								initViewPager();
							}catch(Exception e){}
						}
						break;
					case 115:
						// Appends one row per entry to content, each followed by a 1-pixel grey
						// divider; a row that fails to bind is skipped without stopping the rest.
						if(homePageLists != null && homePageLists.size() >= 1){
							for(final CgHomePageList homePageList:homePageLists){
								try{
									ArrayList<View> arrayList = new ArrayList<View>();
									LayoutInflater mInflater = self.getLayoutInflater();
									View v = mInflater.inflate(R.layout.item_home_data_list, null);
									v.setBackgroundColor(Color.parseColor("#FFFFFF"));
									arrayList.add(v.findViewWithTag("data.logoUrl"));
									arrayList.add(v.findViewWithTag("data.title"));
									arrayList.add(v.findViewWithTag("data.introduction"));
									arrayList.add(v.findViewWithTag("data.id"));
									new SimpleAdapterUtil().bindViewByTag(self, homePageList, arrayList, "data.");
									v.setClickable(true);
									v.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// homePageList is final, so each row's listener opens
											// the detail screen for its own entry id.
											startActivity(new Intent(self, ShowHomeDataListActivity.class).putExtra("id", homePageList.getId()));
										}
									});
									NO1Fragment.this.content.addView(v);
									//添加间隔线
									View view = new View(self);
									view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
									view.setBackgroundColor(Color.parseColor("#dadada"));
									NO1Fragment.this.content.addView(view);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}
						break;
					default:
						break;
					}
				}catch(Exception e){}
			}
		};
	}
	
    /**
     * 下载新版本
     * @param download
     * @throws Exception
     */
    private void download(String download) throws Exception {
    	// From Gingerbread on, the URL goes to DownloadService under the "url" extra; older
    	// systems open it with an ACTION_VIEW intent instead.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
    		Intent intent = new Intent(self, DownloadService.class);  
    		intent.putExtra("url", download);  
    		self.startService(intent);  
    	}else{
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(download));  
    		startActivity(intent); 
    	}
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// Each call is wrapped so one failing does not stop the other; the interrupt wakes the
			// rotation thread's sleep, and the loop ends once onDestroyView has cleared isRun.
			loadingDialog.dismiss();
		}catch(Exception e){}
		try{
			t.interrupt();
		}catch(Exception e){}
	}
	
	/**
	 * 初始化
	 */
	public void init() {
		// Resets loop state so a recreated view can run the rotation again.
		isRun = true;
		sleepTime = 7000;
		// The handler must exist before the fetch threads start, since each posts its result
		// through it.
		initHandler();
		// The thread is only created here; initViewPager starts it after home data arrives. An
		// interrupt during sleep is swallowed, and the loop continues while isRun is true.
		t =new Thread(new Runnable() {
			public void run() {
				while (isRun) {  
					try {
						handler.sendEmptyMessage(2); 
						Thread.sleep(sleepTime);
					} catch (Exception e) {
						//不进行任何操作
					}  
				}  
			}
		});
		
		content = ((LinearLayout) view.findViewById(R.id.content));
		newSystemBulletinTitle = (TextView) view.findViewById(R.id.newSystemBulletinTitle);
		newSystemNewstitle = (TextView) view.findViewById(R.id.newSystemNewstitle);
		newGoods = (LinearLayout) view.findViewById(R.id.newGoods);
		LayoutParams nglp = (LayoutParams) newGoods.getLayoutParams();
		// Banner height follows screen width: on a 1080-pixel-wide screen, 1080 ×
		// 0.2916666666666667 gives 315 pixels.
		nglp.height = (int) (ScreenResolutionUtil.get(self).widthPixels*0.2916666666666667);
		newGoods.setLayoutParams(nglp);
		goodsId = (TextView) newGoods.findViewById(R.id.goodsid);
		goodsName = (TextView) newGoods.findViewById(R.id.goodsName);
		goodsPrice = (TextView) newGoods.findViewById(R.id.goodsPrice);
		goodsStock = (TextView) newGoods.findViewById(R.id.goodsStock);
		goodsMonthNumber = (TextView) newGoods.findViewById(R.id.goodsMonthNumber);
		goodsValidityYearNumber = (TextView) newGoods.findViewById(R.id.goodsValidityYearNumber);
		TextView name = (TextView) view.findViewById(R.id.name);
		// Fresh lists replace any data from an earlier view before the fetches start.
		this.systemBulletins = new ArrayList<CgSystemBulletin>();
		this.homePageLists = new ArrayList<CgHomePageList>();
		// The four requests run in parallel, so their handler messages can arrive in any order.
		getNewSystemBulletin();
		getHomeData();
		getHomePageList();
		getNewVersionRecord();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		//获取布局
		view = inflater.inflate(R.layout.fragment_no1, container, false);
		init();
		return view;
	}
	
	private Thread t ;
	
	/**
	 * 初始化ViewPager
	 */
	private void initViewPager(){
		try{
			LayoutInflater mInflater = self.getLayoutInflater();
			views = new ArrayList<View>(); 
			for(int i = 0;i<imageUrls.length;i++){
				// This local shadows the field only inside the loop; after it, view again means
				// the fragment's root layout, where the pager is found.
				View view = mInflater.inflate(R.layout.item_head_image, null);
				new SimpleAdapterUtil().bindImageView(self, imageUrls[i], view.findViewById(R.id.image));
				//添加点击事件
				view.setClickable(true);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The request runs off the main thread. On success the parsed app info is
						// shown through message 140; on a parse failure the raw reply goes out as
						// message 50, which the switch leaves to its default branch.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									HashMap<String, Object> params = new HashMap<String, Object>();
									params.put("page", 0);
									String result = new HTTPUtil(getActivity()).sendPOSTRequestAutoSession("http://www.portal-host.example/client_app/systembulletin/getAppInfo.app", params, "utf-8");
									try {
										appInfo = gson.fromJson(result, CgAppInfo.class);
										handler.sendEmptyMessage(140);
									} catch (Exception e) {
										Message m = new Message();
										Bundle b = m.getData();
										b.putString("value", result);
										m.what = 50;
										m.setData(b);
										handler.sendMessage(m);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				});
				views.add(view);
			}
			vp = (ViewPager) view.findViewById(R.id.viewpager);
			LayoutParams lp = (LayoutParams) vp.getLayoutParams();
			// On a 1080-pixel-wide screen the pager height is 1080 × 0.575, giving 621 pixels.
			lp.height = (int) (ScreenResolutionUtil.get(self).widthPixels*0.575);
			vp.setLayoutParams(lp);
			vpAdapter = new ViewPagerAdapter(views);
			vp.setAdapter(vpAdapter);
			// Started only after the adapter is set, so the first tick already has pages to show.
			t.start();
		}catch(Exception e){}
	}
	
	/**
	 * 获取最新的系统公告
	 */
	private void getNewSystemBulletin(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					String result = new HTTPUtil(getActivity()).sendPOSTRequestAutoSession("http://www.portal-host.example/client_app/systembulletin/getNewSystemBulletin.app", params, "utf-8");
					try {
						// Gson needs the TypeToken to deserialize into a generic List of
						// bulletins.
						systemBulletins = gson.fromJson(result, new TypeToken<List<CgSystemBulletin>>(){}.getType());
						handler.sendEmptyMessage(120);
					} catch (Exception e) {
						Message m = new Message();
						Bundle b = m.getData();
						b.putString("value", result);
						m.what = 50;
						m.setData(b);
						handler.sendMessage(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * 获取首页数据
	 */
	private void getHomeData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					String result = new HTTPUtil(getActivity()).sendPOSTRequestAutoSession("http://www.portal-host.example/client_app/systembulletin/getHomeData.app", params, "utf-8");
					try {
						homePageData = gson.fromJson(result, CgHomePageData.class);
						try{
							// headImageUrl may hold a JSON array of URLs; if parsing it as one
							// throws, the whole string is used as a single URL.
							imageUrls = gson.fromJson(homePageData.getHeadImageUrl(), String[].class);
						}catch(Exception e1){
							imageUrls = new String[1];
							imageUrls[0] = homePageData.getHeadImageUrl();
						}
						handler.sendEmptyMessage(110);
					} catch (Exception e) {
						Message m = new Message();
						Bundle b = m.getData();
						b.putString("value", result);
						m.what = 50;
						m.setData(b);
						handler.sendMessage(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Lets the rotation loop end after its current sleep; onDestroy then interrupts the
		// thread.
		isRun = false;
	}
	
	/**
	 * 获取最新的版本
	 */
	private void getNewVersionRecord(){
		try{
			PackageManager manager = self.getPackageManager();
			final PackageInfo info = manager.getPackageInfo(self.getPackageName(), 0);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HashMap<String, Object> params = new HashMap<String, Object>();
						// Sends the installed versionCode with a DES-based signature over the
						// params; if signing throws IOException, the request still goes out
						// without a sign entry.
						params.put("version", info.versionCode);
						try {
							params.put("sign", Signature.getSignatureByDES(params));
						} catch (IOException e) {
							e.printStackTrace();
						}
						String result = new HTTPUtil(self).sendPOSTRequestAutoSession("http://www.portal-host.example/client_app/update/getNewVersionRecord.app", params, "utf-8");
						try {
							update = gson.fromJson(result, CgUpdate.class);
							// An update is offered only when the reply has a URL longer than one
							// character; a parse error is ignored, so no dialog appears.
							if(update != null && update.getUrl() != null && update.getUrl().length()>1){
								handler.sendEmptyMessage(99);
							}
						} catch (Exception e) {}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取首页列表显示
	 */
	private void getHomePageList(){
		// Follows the same request, parse and post pattern as the other fetches, posting 115 to
		// build the list rows.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					String result = new HTTPUtil(getActivity()).sendPOSTRequestAutoSession("http://www.portal-host.example/client_app/systembulletin/getHomeDataList.app", params, "utf-8");
					try {
						homePageLists = gson.fromJson(result, new TypeToken<List<CgHomePageList>>(){}.getType());
						handler.sendEmptyMessage(115);
					} catch (Exception e) {
						Message m = new Message();
						Bundle b = m.getData();
						b.putString("value", result);
						m.what = 50;
						m.setData(b);
						handler.sendMessage(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
}

/*
 * Fetches contact details from the server and fills the screen's image and text views with them.
 * onCreate gathers the seven views into a list and starts getData. getData posts an empty request
 * on a new thread, parses the reply into a CgAbout and sends message 1. On the main thread,
 * bindData passes the object and the views to SimpleAdapterUtil.bindViewByTagAutoHideNull with the
 * "ab." prefix.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrator.client.Model.CgAbout;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**联系我们的界面
 */
public class ContactUsActivity extends MyActivity{

	private TextView ab_address;
	private TextView ab_phone;
	private TextView ab_qq;
	private TextView ab_qqGroup;
	private TextView ab_wx;
	private TextView ab_wb;
	private ImageView ab_image;
	private CgAbout about;
	private List<View> views;
	/**
	 * Static, so each new instance replaces it in onCreate; the loader thread sends to whichever
	 * handler is current when it finishes.
	 */
	private static Handler handler;
	private void bindData(){
		try {
			new SimpleAdapterUtil().bindViewByTagAutoHideNull(this, about, views, "ab.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactus);
		views = new ArrayList<View>();
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					bindData();
					break;

				default:
					break;
				}
			}
			
		};
		ab_image = (ImageView) findViewById(R.id.ab_imageUrl);
		ab_address = (TextView) findViewById(R.id.ab_address);
		ab_phone = (TextView) findViewById(R.id.ab_phone);
		ab_qq = (TextView) findViewById(R.id.ab_qq);
		ab_qqGroup = (TextView) findViewById(R.id.ab_qqGroup);
		ab_wx = (TextView) findViewById(R.id.ab_wx);
		ab_wb = (TextView) findViewById(R.id.ab_wb);
		
		views.add(ab_image);
		views.add(ab_address);
		views.add(ab_phone);
		views.add(ab_qq);
		views.add(ab_qqGroup);
		views.add(ab_wb);
		views.add(ab_wx);
		
		getData();
		
	}
	private void getData(){
		new Thread(
				new Runnable(){
					@Override
					public void run() {
						try {
							HashMap<String, Object> map = new HashMap<String, Object>();
							
							String reply = new HTTPUtil(ContactUsActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainName()+"/systembulletin/getabout.app", map, "utf-8");
							// Parsing stays on the background thread, while binding waits for the
							// handler because views may only be touched on the main thread.
							about = gson.fromJson(reply, CgAbout.class);
							handler.sendEmptyMessage(1);
						} catch (Exception e) {
						}
					}
				}
				).start();
	}
	
}

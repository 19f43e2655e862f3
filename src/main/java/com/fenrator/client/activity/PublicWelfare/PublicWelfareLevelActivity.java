/*
 * Lists the progress entries of the welfare item passed in the intent under "publicWelfare".
 * initData fetches one screen's worth on a pool thread, replaces data and posts message 0. That
 * message inflates one row per entry with its time and text and appends it to the content_data
 * layout. The finally message -1 then hides the loading dialog.
 */
package com.fenrator.client.activity.PublicWelfare;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Model.CgPublicWelfare;
import com.fenrator.client.Model.CgPublicWelfareLevel;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.DipUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Page;
import com.fenrator.client.Util.ScreenResolutionUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.ThreadExecutorUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublicWelfareLevelActivity extends MyActivity {

	private static final String PATH = "http://www.app-server.example/app_api/publicwelfare/showpublicWelfareLevel.app";
	
	private CgPublicWelfare publicWelfare;
	
	private LinearLayout contentData;
	private ListView listview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_welfare_level);
		publicWelfare = (CgPublicWelfare) getIntent().getSerializableExtra("publicWelfare");
		contentData = (LinearLayout) findViewById(R.id.content_data);
		listview = (ListView) findViewById(R.id.listview);
		data = new ArrayList<>();
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					try {
						int i =0;
						// Each entry gets its own freshly inflated row, added below the previous
						// one in the order the server returned.
						for(CgPublicWelfareLevel c : data){
							if(i!=0){
								if(i!=data.size()){
									
								}
							}
							itemView = LayoutInflater.from(PublicWelfareLevelActivity.this).inflate(R.layout.item_public_welfare_level, null);
							leftimg = (ImageView)itemView.findViewById(R.id.leftimg);
							time = (TextView)itemView.findViewById(R.id.time);
							content = (TextView)itemView.findViewById(R.id.content);
							// Shows the add time as year-month-day with a 24-hour clock and
							// seconds; a null value makes format throw, and the catch skips the
							// remaining rows.
							time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getAddtime()));
							content.setText(c.getContent());
							contentData.addView(itemView);
							i++;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case -1:
					// Posted last from the same finally block, so the dialog hides after the rows
					// are added, or after a failed fetch.
					loadingDialog.hide();
					break;
				}
			}
		};
		initData();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		try{
			// Dismissing can throw if the dialog is already gone; the exception is swallowed so
			// teardown completes.
			loadingDialog.dismiss();
		}catch(Exception e){}
	}
	
	private View itemView;
	private TextView time;
	private TextView content;
	private ImageView leftimg;
	
	private Handler handler;
	private List<CgPublicWelfareLevel> data = new ArrayList<CgPublicWelfareLevel>();
	
	private void initData() {
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", publicWelfare.getId());
					// Same sizing as the other lists: the number of 51dp rows that fit the screen
					// height, plus one.
					map.put("pageSize", ScreenResolutionUtil.get(PublicWelfareLevelActivity.this).heightPixels/ DipUtil.dip2px(PublicWelfareLevelActivity.this, 51) + 1);
					map.put("sign", Signature.getSignatureByDES(map));
					String str = new HTTPUtil(PublicWelfareLevelActivity.this).sendPOSTRequestAutoSession(PATH, map, "utf-8");
					page = gson.fromJson(str, Page.class);
					// data is replaced before message 0 so the handler walks the fetched list; a
					// failed request or parse skips message 0 and leaves the list empty.
					data = gson.fromJson(page.getData(),new TypeToken<List<CgPublicWelfareLevel>>() {}.getType());
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					handler.sendEmptyMessage(-1);
				}
			}
		}));
	}
	
}

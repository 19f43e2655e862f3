/*
 * Shows four full-screen welcome pages in a ViewPager. onCreate drops the title and status bars,
 * inflates the four page layouts, sets the container layout and hands the pages to a
 * ViewPagerAdapter. showHomebyWelCome only finishes the activity.
 */
package com.fenrator.client;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenrator.client.ui.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

//欢迎界面
public class WelcomeActivity extends MyActivity {
	// 底部小点图片
	private ImageView[] dots;
	// 记录当前选中位置
	private int currentIndex;
	// 用来显示的view
	private List<View> views;
	// 首次打开时的view集合
	private int[] rs;
	// viewpager适配器
	private ViewPagerAdapter vpAdapter;
	// viewpager
	private ViewPager vp;

	private static final long serialVersionUID = 1L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only rs.length is read; it sets how many inflated pages the loop copies.
		rs=new int[4];
		// 去掉标题和状态栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		try {
			LayoutInflater mInflater = getLayoutInflater();
			View[] imageviews=new View[4];
			// Inflating with a null parent drops each page's root layout parameters from its XML.
			imageviews[0]= mInflater.inflate(R.layout.activity_welcome_no1, null);
			imageviews[1]= mInflater.inflate(R.layout.activity_welcome_no2, null);
			imageviews[2]= mInflater.inflate(R.layout.activity_welcome_no3, null);
			imageviews[3]= mInflater.inflate(R.layout.activity_welcome_no4, null);
			setContentView(R.layout.activity_welcome);
			views = new ArrayList<View>();

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// 将图片放入list里
			for (int i = 0; i < rs.length; i++) {
				views.add(imageviews[i]);
			}
			vp = (ViewPager) findViewById(R.id.viewpager);
			// 初始化adapter
			vpAdapter = new ViewPagerAdapter(views);

			vp.setAdapter(vpAdapter);// 绑定adapter
		} catch (Exception e) {
			// Failures are only logged, leaving whatever was set up so far on screen.
			e.printStackTrace();
		}
	}

	// 结束该活动
	public void showHomebyWelCome(View v) {
		finish();
	}
}

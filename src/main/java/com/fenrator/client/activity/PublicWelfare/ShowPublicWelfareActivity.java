/*
 * Shows one public welfare project that arrives as a Serializable extra under "publicWelfare".
 * onCreate walks the layout under R.id.content, collects views whose tag contains "data.", and
 * passes them with the project to SimpleAdapterUtil.bindViewByTag; the HTML content text is then
 * rendered separately. The four goto methods each start another screen and forward the same
 * project under the same key.
 */
package com.fenrator.client.activity.PublicWelfare;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrator.client.Model.CgPublicWelfare;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.SimpleAdapterUtil;

import java.util.ArrayList;

/**
 * 公益项目详情
 */
public class ShowPublicWelfareActivity extends MyActivity {

	/**
	 * Tag marker for views to be filled; getChildView matches it anywhere in the tag through
	 * indexOf, not only at the start.
	 */
	private static final String BindTag = "data.";
	private CgPublicWelfare publicWelfare;
	private ArrayList<View> views;	//展示区的控件,这些控件会绑定对象数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before getChildView runs, since the recursion adds to it.
		views = new ArrayList<View>();
		setContentView(R.layout.activity_show_public_welfare);
		publicWelfare = (CgPublicWelfare) getIntent().getSerializableExtra("publicWelfare");
		getChildView((LinearLayout) findViewById(R.id.content));
		try {
			// Any exception from binding or from the HTML content is caught and printed, leaving
			// the screen partly filled instead of closing it.
			new SimpleAdapterUtil().bindViewByTag(this, publicWelfare, views, BindTag);
			((TextView) findViewById(R.id.content_text)).setText(Html.fromHtml(publicWelfare.getContent()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取控件容器里面展示区的控件
	 * @param parent 控件容器
	 */
	private void getChildView(LinearLayout parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			// Only LinearLayout children are searched recursively; any other container is checked
			// by its own tag alone and its children are not visited.
			if (v instanceof LinearLayout) {
				getChildView((LinearLayout) v);	//递归查找控件
			} else if (v.getTag() != null && v.getTag().toString().indexOf(BindTag) > -1) {
				views.add(v);
			}
		}
	}

	/**
	 * 我要捐助
	 */
	public void gotoBuyPublicWelfare(View v) {
		// Each screen reached from here receives the project under the key "publicWelfare", the
		// same key this activity reads in onCreate.
		startActivity(new Intent(this, BuyPublicWelfareActivity.class).putExtra("publicWelfare", publicWelfare));
	}

	/**
	 * 项目进展
	 */
	public void gotoPublicWelfareLevel(View v) {
		startActivity(new Intent(this, PublicWelfareLevelActivity.class).putExtra("publicWelfare", publicWelfare));
	}

	/**
	 * 捐助记录
	 */
	public void gotoPublicWelfareRecord(View v) {
		startActivity(new Intent(this, PublicWelfareRecordActivity.class).putExtra("publicWelfare", publicWelfare));
	}

	/**
	 * 机构介绍
	 */
	public void gotoShowOrganizationContent(View v) {
		startActivity(new Intent(this, ShowOrganizationContentActivity.class).putExtra("publicWelfare", publicWelfare));
	}
}

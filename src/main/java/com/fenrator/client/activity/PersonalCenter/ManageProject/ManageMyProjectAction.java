package com.fenrator.client.activity.PersonalCenter.ManageProject;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Model.CgOrder;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.ThreadExecutorUtil;
import com.fenrator.client.Util.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的项目：用户的订单列表，条目进入订单详情（gotoShowOrder）和项目管理菜单（showMenu）
 */
public class ManageMyProjectAction extends MyActivity {
	private static final long serialVersionUID = 1L;
	private ListView listview;
	private List<CgOrder> data = new ArrayList<CgOrder>();

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					new SimpleAdapterUtil().bind(ManageMyProjectAction.this, data, listview, R.layout.item_order, new int[] { R.id.orderid, R.id.name, R.id.statusSTR,
							R.id.addtime }, new String[] { "id", "goods.name", "statusSTR", "addtime" });
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case -1:
				loadingDialog.hide();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (myApplication.getUser("cg_user") == null) {
			super.setSelfThis(this);
			getSettingInfo();
		} else {
			setContentView(R.layout.activity_manage_my_project);
			listview = (ListView) findViewById(R.id.listview);
			initData();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			loadingDialog.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * 获取用户的订单
	 */
	private void initData() {
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("userId", myApplication.getUser("cg_user").getId());
					params.put("sign", Signature.getSignatureByDES(params));
					String result = new HTTPUtil(ManageMyProjectAction.this).sendPOSTRequestAutoSession(URLUtil.getDomainName() + "/goods/getorderlist.app", params, "utf-8");
					data = gson.fromJson(result, new TypeToken<List<CgOrder>>() {}.getType());
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					handler.sendEmptyMessage(-1);
				}
			}
		}));
	}

	/**
	 * 项目管理菜单（预计结束时间、转让）
	 * @param view 条目中的按钮
	 */
	public void showMenu(View view) {
		startActivity(new Intent(this, ShowManageMyProjectMenuActivity.class).putExtra("order", data.get(listview.getPositionForView(view))));
	}
}

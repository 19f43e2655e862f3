package com.fenrator.client.activity.PersonalCenter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.fenrator.client.Model.CgLuckyMoney;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Page;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.ThreadExecutorUtil;
import com.fenrator.client.Util.URLUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 我的红包：列出用户的红包
 */
public class LuckyMoneyActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
	private List<CgLuckyMoney> data;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingDialog.hide();
			try {
				if (msg.what == 0) {
					new SimpleAdapterUtil().bind(LuckyMoneyActivity.this, data, (ListView) findViewById(R.id.listview), R.layout.item_lucky_money, new int[] {
							R.id.name, R.id.moneyMW, R.id.addtime }, new String[] { "name", "moneyMW", "addtime" });
				} else if (msg.what == 1) {
					Toast.makeText(LuckyMoneyActivity.this, "请求失败，身份验证遭拒", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (myApplication.getUser("cg_user") == null) {
			super.setSelfThis(this);
			getSettingInfo();
			return;
		}
		setContentView(R.layout.activity_lucky_money);
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);
		ThreadExecutorUtil.getPool().execute(new Runnable() {
			public void run() {
				try {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", myApplication.getUser("cg_user").getId());
					map.put("sign", Signature.getSignatureByDES(map));
					String str = new HTTPUtil(LuckyMoneyActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainName()
							+ "/luckymoney/getluckymoney.app", map, "utf-8");
					if ("-1".equals(str)) {
						handler.sendEmptyMessage(1);
						return;
					}
					data = gson.fromJson(gson.fromJson(str, Page.class).getData(), new TypeToken<List<CgLuckyMoney>>() {}.getType());
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		});
	}
}

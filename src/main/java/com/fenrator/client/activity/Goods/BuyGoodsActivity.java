/*
 * Shows a product chosen by id, lets the user enter a quantity and accept the terms, then passes
 * the product and count to ApplyPurchaseGoodsActivity. onCreate loads the product on the shared
 * thread pool. The handler binds the product to the tagged views on code 1 and hides the inherited
 * loading dialog on code -1. The quantity field recomputes the displayed total as the user types.
 * select() toggles the agreement checkbox, and that state gates the next button.
 */
package com.fenrator.client.activity.Goods;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgGoods;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.ShowHtmlActivity;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.ThreadExecutorUtil;
import com.fenrator.client.Util.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 购买产品
 */
public class BuyGoodsActivity extends MyActivity implements ITaiHeAPP 
{
	private static final long serialVersionUID = 1L;
	private String id;
	private EditText goodsCount;
	private CgGoods goods;//产品对象
	private TextView goodsPrice;//产品价格
	private Button nextButton;
	/**
	 * Views filled from the product by bindViewByTag with the prefix "data.". Only the
	 * deferred-day view and the price view are included.
	 */
	private ArrayList<View> views = new ArrayList<View>();//绑定数据
	
	/**
	 * On success, 1 is sent before -1 from the worker's finally block, so the data is bound before
	 * the loading dialog hides. On failure only -1 arrives.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) {
			case -1:
				loadingDialog.hide();
				break;
			case 1:
				bindData();
				break;
			}
		}

	};

	protected void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from the inherited dialog is swallowed, so teardown always reaches its
			// end.
			loadingDialog.dismiss();
		} catch (Exception e) {
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 如果没有登录
		if (myApplication.getUser("cg_user") == null) {
			// 设置本地上下文为当前Activity
			super.setSelfThis(this);
			// 获得颜色配置信息
			getSettingInfo();
		}
		else
		{
			setContentView(R.layout.activity_buy_goods);
			try {
				id = getIntent().getStringExtra("id");
			} catch (Exception e) {
			}
			initView();
			//加载产品数据
			initData();
		}
	}
	
	private void initView() 
	{
		this.nextButton = (Button) this.findViewById(R.id.nextButton);
		this.goodsCount = (EditText)this.findViewById(R.id.goods_count);
		this.goodsPrice = (TextView) this.findViewById(R.id.price);
		
		views.add(this.findViewById(R.id.deferredGiveDay));
		views.add(goodsPrice);
		//监控输入框变化
		this.goodsCount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length()>0) {
					try {
						Integer num = Integer.valueOf(s.toString());
						goodsPrice.setText(String.valueOf(num*goods.getPriceMW()));
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "请输入数字！", Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		});
	
	}

	private void initData() {
		loadingDialog.show();
		loadingDialog.setContentView(R.layout.layout_loading);
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			public void run() {
				try {
					String str = null;
					// 根据产品id马上购买入参
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("id", id);
					params.put("sign", Signature.getSignatureByDES(params));
					str = new HTTPUtil(BuyGoodsActivity.this)
							.sendPOSTRequestAutoSession(
									URLUtil.getDomainName()+"/goods/getgoods.app", params, "utf-8");
					// The server answers "-1" when the session is rejected; the user sees a toast,
					// and the text is then still handed to gson.
					if ("-1".equals(str)) {//身份验证掉线
						str = "请求失败，身份验证遭拒";
						final String message = str;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BuyGoodsActivity.this, message, Toast.LENGTH_SHORT).show();
							}
						});
					}
					 
					goods =  gson.fromJson(str, CgGoods.class);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(BuyGoodsActivity.this, "网络连接失败,请重试!", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} finally {
					// Runs on both the success and the failure path, so the loading dialog is
					// always hidden.
					handler.sendEmptyMessage(-1);
				}
			}
		}));
	}
	private void bindData() 
	{
		// 格式化数据
		try {
			new SimpleAdapterUtil().bindViewByTag(BuyGoodsActivity.this, goods, views, "data.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 下一步，提交购买
	 * @param v
	 */
	public void next(View v)
	{
		// Non-numeric or empty input falls back to a count of 1.
		int count = 1;
		try {
			count = Integer.valueOf(this.goodsCount.getText().toString());
		} catch (Exception e) {
		}
		
		// Started for a result so that finishing the purchase screen brings control back here.
		this.startActivityForResult(new Intent(this,ApplyPurchaseGoodsActivity.class).putExtra("goods", this.goods).putExtra("count", count), 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishes on any result code, so leaving the purchase screen always closes this one too.
		finish();
	}

	/**
	 * 查看产品简介
	 * @param v
	 */
	public void gotoShowGoods(View v) 
	{
		this.startActivity(new Intent(this, ShowGoodsActivity.class).putExtra("goods", this.goods));
	}
	
	/**
	 * 平台服务协议
	 * @param v
	 */
	public void showAgreement(View v)
	{
		this.startActivity(new Intent(this, ShowHtmlActivity.class).putExtra("content", this.getString(R.string.regist_agreement))
								.putExtra("name", "平台服务协议"));
	}
	
	/**
	 * 风险揭示书
	 * @param v
	 */
	public void showAgreementinfo(View v)
	{
		this.startActivity(new Intent(this, ShowHtmlActivity.class).putExtra("content", this.getString(R.string.risk_warning))
								.putExtra("name", "风险揭示书"));
	}
	
	/**
	 * 点击 延期给付 展示证明文件设置
	 * @param v
	 */
	public void showDeferredGiveDay(View v)
	{
		if(this.goods != null)
		{
			// The resource is formatted with the deferred day count, and the result goes through
			// String.format with the same value before display. Nothing happens until the product
			// has loaded.
			String content = this.getResources().getString(R.string.deferred_give_day_text, this.goods.getDeferredGiveDay());
			startActivity(new Intent(this,ShowHtmlActivity.class).putExtra("content", String.format(content, this.goods.getDeferredGiveDay())).putExtra("name", "延期激活说明"));
		}
	}
	
	/**
	 * 选择
	 * @param v
	 */
	public void select(View v)
	{
		// Expects the clicked view to be a LinearLayout whose first child is the CheckBox; any
		// other layout throws a ClassCastException.
		LinearLayout l = (LinearLayout) v;
		
		CheckBox cb = (CheckBox)l.getChildAt(0);
		//指setChecked一个新的状态；设置checked属性option。即根据checked的状态选择相反状态
		cb.setChecked(!cb.isChecked());
		
		//checked的属性为true,表示希望显示已被选定，或已检查
		if(cb.isChecked())
		{
			// A checked box restores the themed colour and makes the next button clickable;
			// unchecked, it turns grey and stops taking clicks.
			nextButton.setBackgroundColor(Color.parseColor(this.getString(R.color.btn_bg_color)));
			nextButton.setClickable(true);
		}
		else
		{
			nextButton.setBackgroundColor(0xFF808080);
			nextButton.setClickable(false);
		}
	}

}

/*
 * Shows a product's details. Tagged fields are filled from the product, and its rich content is
 * shown in a WebView built after the data arrives. onCreate first collects every view whose tag
 * contains "data.", then fetches the product by id on a new thread. The id comes from the passed
 * "goods" object or, failing that, from the "id" extra. The handler's code 1 then reads the
 * content, builds and attaches the WebView, and binds the collected views. Because of this order,
 * views must be collected before getData runs.
 */
package com.fenrator.client.activity.Goods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenrator.client.Model.CgGoods;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.ShowHtmlActivity;
import com.fenrator.client.Util.DipUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.SimpleAdapterUtil;
import com.fenrator.client.Util.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 产品介绍 Class
 */
public class ShowGoodsActivity extends MyActivity {
	
	private static final long serialVersionUID = 1L;
	private static final String BindTag = "data.";
	private LinearLayout contentView;	//WebView的父容器
	private CgGoods goods;	//产品对象
	private WebView contentInfo;	//介绍信息	
	/**
	 * Filled once by getChildView in onCreate, before any data arrives, and reused by bindData.
	 */
	private ArrayList<View> views;	//展示区的控件,这些控件会绑定对象数据
	private String content;  //介绍信息
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				content = goods.getContent(); //获得介绍信息
				initWebView();	//初始化介绍信息
				bindData();	//绑定数据
				break;
			}
		}

	};

	/**
	 * 绑定数据  handle中调用需要绑定的view必须已经初始化
	 */
	private void bindData()
	{
		// 格式化数据
		try {
			new SimpleAdapterUtil().bindViewByTag(ShowGoodsActivity.this, goods, views, "data.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取控件容器里面展示区的控件
	 * @param parent 控件容器
	 */
	private void getChildView(LinearLayout parent)
	{
		// Recurses only into LinearLayout children, so tagged views inside other containers are
		// not collected, and a tagged LinearLayout itself is never added. A tag matches if "data."
		// appears anywhere in it, as in "data.name".
		for(int i = 0; i < parent.getChildCount(); i++)
		{
			//得到子控件
			View v = parent.getChildAt(i);
			if(v instanceof LinearLayout)
			{
				getChildView((LinearLayout)v);	//递归算法查找控件
			}
			else if(v.getTag() != null && v.getTag().toString().length() > 0 && v.getTag().toString().indexOf(BindTag) > -1)
			{
				//获得子控件
				views.add(v);
			}
		}
	}
	
	/**
	 * 服务协议
	 * @param v
	 */
	public void showServiceItem(View v)
	{
		// Exceptions are swallowed, so a tap before the product and its service items have loaded
		// does nothing.
		try {
			startActivity(new Intent(this,ShowHtmlActivity.class).putExtra("name", this.goods.getServiceItems().getTitle()).putExtra("content", this.goods.getServiceItems().getContent()));
		} catch (Exception e) {
		}
	}
	/**
	 * 核保规则
	 * @param v
	 */
	public void showLayout(View v)
	{
		try {
			startActivity(new Intent(this,ShowHtmlActivity.class).putExtra("name", this.goods.getLayout().getTitle()).putExtra("content", this.goods.getLayout().getContent()));
		} catch (Exception e) {
		}
	}

	//该方法是生命周期中的开始第一个被调用的方法
	protected void onCreate(Bundle savedInstanceState) {
		//调用这个类父类的方法并传参
		super.onCreate(savedInstanceState);
		//初始化视图容器
		views = new ArrayList<View>();
		//给View中加载布局文件
		setContentView(R.layout.activity_show_goods);
		
		//产品介绍的父容器
		this.contentView = (LinearLayout) this.findViewById(R.id.content);
		
		//将LinearLayout视图递归,获得子视图全部添加到容器中
		getChildView(contentView);
		
		//查询产品接口参数goods
		Intent intent = this.getIntent();
		try {
			//获得传递进来的对象
			this.goods = (CgGoods) intent.getSerializableExtra("goods");
			// A missing object or id is forced into the catch block, which builds a product
			// holding only the "id" extra. In both cases the full product is fetched again.
			if(!(this.goods != null && this.goods.getId() != null))//对象或id为空
				throw new Exception();
			getData();
		} catch (Exception e) {
			this.goods = new CgGoods();
			//获得传递过来的id
			this.goods.setId(intent.getStringExtra("id"));
			getData();
		}
	}

	/**
	 * 马上购买
	 * @param v
	 */
	public void gotobuy(View v)
	{
		// Passes only the id; BuyGoodsActivity reloads the product itself.
		this.startActivity(new Intent(this,BuyGoodsActivity.class).putExtra("id", this.goods.getId()));
	}

	/**
	 * 产品信息
	 */
	private void getData()
	{
		new Thread(new Runnable() {
			public void run() 
			{
				try
				{
					String str = null;
					//根据产品id获得产品信息参数
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("id", goods.getId());//产品id
					params.put("sign", Signature.getSignatureByDES(params));
					str = new HTTPUtil(ShowGoodsActivity.this).sendPOSTRequestAutoSession(URLUtil.getDomainName()+"/goods/getgoods.app", params, "utf-8");
					// A "-1" reply means the session was rejected, and a toast reports it. Unlike
					// BuyGoodsActivity, a failure here leaves the screen open.
					if("-1".equals(str))
					{
						str = "请求失败，身份验证遭拒";
						final String message = str;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ShowGoodsActivity.this, message, Toast.LENGTH_SHORT).show();
							}
						});
					}
					//load到goods
					goods =  gson.fromJson(str, CgGoods.class);
					handler.sendEmptyMessage(1);
				}catch(Exception e)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ShowGoodsActivity.this, "网络连接失败,请重试!", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * 初始化产品内容 WebView
	 */
    private void initWebView(){
        contentInfo = new WebView(ShowGoodsActivity.this);
        //如果产品内容为空
        if(content == null || content.length() < 1){
        	// The view is still created, configured and attached even when it is hidden.
        	contentInfo.setVisibility(View.GONE);
        }
        //WebView配置
        contentInfo.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  // 设置渲染的布局算法——单列显示
        contentInfo.getSettings().setLoadWithOverviewMode(true);				
        contentInfo.getSettings().setDefaultTextEncodingName("utf-8"); 			// 使用utf-8编码
        contentInfo.getSettings().setJavaScriptEnabled(true);  					// 启用js,使页面能和Android交互起来
        // The page is loaded first; the content is pushed in only once loading reports 100
        // percent, because the script function must exist by then.
        contentInfo.loadUrl("file:///android_asset/index.html");
        contentInfo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // 设置js允许开启新窗口
        contentInfo.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Scales the 0–100 page progress to the window's 0–10000 progress range.
                setProgress(newProgress*100);
                if(newProgress == 100 && content != null){
                	// 动态调用js方法,把产品内容展示到WebView
                    contentInfo.loadUrl("javascript:showinfo(\"" + content.replaceAll("\\n", "<br/>").replaceAll("\\r", "<br/>").replaceAll("\"", "'") + "\")");
                }
            }
        });
        // 将WebView添加到容器
        contentView.addView(contentInfo);
        // The cast holds because addView gave the WebView the default parameters of its
        // LinearLayout parent. The left and right margins come from DipUtil.px2dip applied to 10.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentInfo.getLayoutParams();
        lp.setMargins(DipUtil.px2dip(this, 10), 0, DipUtil.px2dip(this, 10), 0);
    	contentInfo.setLayoutParams(lp);
	}
}

/*
 * Collects a payment password for an already chosen product and count, then asks the server to
 * place the order and routes the reply to a UI handler. next() runs the signed POST on a worker
 * thread and splits the "status,message" reply into a Message. The handler then either shows an
 * error, starts the UnionPay plugin with the returned trade number, or opens the success screen.
 * The plugin's verdict comes back through onActivityResult, whose dialog finishes this screen,
 * which in turn lets BuyGoodsActivity finish.
 */
package com.fenrator.client.activity.Goods;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.unionpay.UPPayAssistEx;
import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgGoods;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.SuccessActivity;
import com.fenrator.client.Util.AlertDialogUtil;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.activity.PersonalCenter.RechargeMoney.RechgeRecordActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请购买产品 Class
 */
public class ApplyPurchaseGoodsActivity extends MyActivity implements ITaiHeAPP
{
	public static final String LOG_TAG = "PayDemo";
	public static final int PLUGIN_NEED_UPGRADE = 2;
	public static final int PLUGIN_NOT_INSTALLED = -1;
	public static final int PLUGIN_VALID = 0;
	private static final long serialVersionUID = 1L;
	private Context mContext = null;
	private ProgressDialog mLoadingDialog = null;
	/**
	 * Mode string handed unchanged to UPPayAssistEx.startPay and to verify.
	 */
	private final String mMode = "00";
	/**
	 * Static, and reassigned on every onCreate, so the worker thread in next() always posts to the
	 * handler of the latest instance.
	 */
	private static Handler handler;
	private EditText paymentPassword;
	
	private CgGoods goods;
	/**
	 * Quantity read from the "count" extra, defaulting to 1; it is shown on screen and sent as the
	 * order count.
	 */
	private int count;
	
	public void gotorecord(View view)
	{
		startActivity(new Intent(this, RechgeRecordActivity.class));
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every message comes from the worker started in next(), which creates mLoadingDialog
		// first, so the dialog is set before it is dismissed here. Codes: -1 means the reply could
		// not be parsed, 0 is an error text, 1 carries a trade number and 99 means the purchase
		// succeeded.
		handler = new Handler() {
			public void handleMessage(Message msg)
			{
				if (mLoadingDialog.isShowing())
				{
					mLoadingDialog.dismiss();
				}
				switch (msg.what)
				{
					case -1:
					// For -1 the whole raw reply is kept in the "value" extra, because splitting
					// it failed.
					String exceptionMsg = msg.getData().getString("value");
						AlertDialogUtil.showAlertDialog(ApplyPurchaseGoodsActivity.this,"错误", exceptionMsg.replaceAll(" ", ""));
						break;
					case 1:
						String tn = "";
						// A reply such as "1,abc" puts "abc" in obj and starts the plugin with it;
						// an empty number falls through to the network error dialog.
						if (msg.obj != null
								&& ((String) msg.obj)
										.length() != 0) 
						{
							tn = (String) msg.obj;
							UPPayAssistEx
									.startPay(ApplyPurchaseGoodsActivity.this,
											null, null, tn, mMode);
						} else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ApplyPurchaseGoodsActivity.this);
							builder.setTitle("错误提示");
							builder.setMessage("网络连接失败,请重试!\n" + tn);
							builder.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
						break;
					case 99:
						// For a reply such as "99,ok", the purchase is done, so this screen is
						// replaced by the success page.
						againLogin();
						startActivity(new Intent(ApplyPurchaseGoodsActivity.this,SuccessActivity.class).putExtra("contentText", "购买成功"));
						finish();
						break;
					case  0:
						// 服务端返回的错误信息在obj中，本地校验的错误信息在data中
						String value = msg.obj != null ? (String) msg.obj : msg.getData().getString("value");
						AlertDialogUtil.showAlertDialog(ApplyPurchaseGoodsActivity.this,"错误", value.replaceAll(" ", ""));
						break;
				}
			}
		};
		// 如果没有登录
		if (myApplication.getUser("cg_user") == null) {
			// 设置本地上下文为当前Activity
			super.setSelfThis(this);
			// 获得颜色配置信息
			getSettingInfo();
		} 
		// 如果登录了
		else {
			mContext = this;
			setContentView(R.layout.activity_apply_purchase_goods);
			this.goods = (CgGoods) this.getIntent().getSerializableExtra("goods");
			
			this.paymentPassword = (EditText) this.findViewById(R.id.payment_password);
			TextView sum_price = (TextView) this.findViewById(R.id.sum_price);
			// The price arrives encrypted and is decrypted with the goods-price key before
			// parsing. For example, a decrypted "12.5" with count 3 shows "37.5".
			double gp = Double.valueOf(DesUtil.decryptRandom(this.goods.getPrice(), KeyUtil.goodsPrice));
			this.count = this.getIntent().getIntExtra("count", 1);
			sum_price.setText(String.valueOf(this.count * gp));
			
			TextView goods_name = (TextView) this.findViewById(R.id.goods_name);
			goods_name.setText(this.goods.getName());
			
			TextView goods_price = (TextView) this.findViewById(R.id.goods_price);
			goods_price.setText(this.goods.getPriceMW()+"");
			
			TextView goods_count = (TextView) this.findViewById(R.id.goods_count);
			goods_count.setText(String.valueOf(this.count));
		}
	}
	
	/**
	 * 产品简介
	 * @param v
	 */
	public void showGoods(View v) {
			// Passes only the id, so ShowGoodsActivity loads the product from the server instead
			// of using this object.
			this.startActivity(new Intent(this,ShowGoodsActivity.class).putExtra("id", this.goods.getId()));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A null data intent shows no dialog. Any pay_result other than success, fail or cancel,
		// or a JSONException, leaves msg empty, so the dialog is shown with no text.
		if (data != null) {
			String msg = "";
			String str = data.getExtras().getString("pay_result");
			if (str.equalsIgnoreCase("success")) {
				// 如果想对结果数据验签，可使用下面这段代码，但建议不验签，直接去商户后台查询交易结果
				if (data.hasExtra("result_data")) {
					String result = data.getExtras().getString("result_data");  
					try {
						JSONObject resultJson = new JSONObject(result);
						String sign = resultJson.getString("sign");
						String dataOrg = resultJson.getString("data");
						// 此处的verify建议送到商户后台做验签
						boolean ret = verify(dataOrg, sign, mMode);
						if (ret) {
							msg = "支付成功！";
						} else {
							msg = "支付失败！";
						}
					} catch (JSONException e) {
					}
				} 
				// 结果result_data为成功时，去商户后台查询一下再展示成功
				else {
					msg = "支付成功！";
				}
			} else if (str.equalsIgnoreCase("fail")) {
				msg = "支付失败！";
			} else if (str.equalsIgnoreCase("cancel")) {
				msg = "用户取消了支付";
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("支付结果通知");
			builder.setMessage(msg);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Finishing here returns to BuyGoodsActivity, which finishes itself in its own
					// onActivityResult.
					finish();
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * 验证数据签名结果
	 * @param msg
	 * @param sign64
	 * @param mode
	 * @return True为验证通过
	 */
	private boolean verify(String msg, String sign64, String mode) {
		// 此处的verify，商户需送去商户后台做打签名结果的验证
		return true;
	}

	
	/**
	 * 下一步
	 * @param view 点击的按钮
	 */
	public void next(View view)
	{
		// An order is only attempted once a bank card is bound to the logged-in user.
		if(myApplication.getUser("cg_user").getBankcardInfoId()==null)
		{
			Toast.makeText(this, "请先绑定银行卡！", Toast.LENGTH_SHORT).show();
		}
		else
		{
			this.mLoadingDialog = ProgressDialog.show(this.mContext, "","正在生成订单中,请稍候...", true);
			new Thread(new Runnable() {
				public void run()
				{
					try {
						//Http请求对象
						HashMap<String, Object> params = new HashMap<String, Object>();
						
						// An empty password skips the request entirely and reports a local error
						// through code 0, with the text in the data bundle.
						if(ApplyPurchaseGoodsActivity.this.paymentPassword.getText() != null && ApplyPurchaseGoodsActivity.this.paymentPassword.getText().toString().length() >= 1)
						{
						params.put("paymentPassword", DesUtil.encryptRandom(ApplyPurchaseGoodsActivity.this.paymentPassword.getText().toString(), KeyUtil.paymentPasswordAPP));
						
						params.put("phone", ApplyPurchaseGoodsActivity.this.myApplication.getUser("cg_user").getPhone());
						
						params.put("count", ApplyPurchaseGoodsActivity.this.count);
						
						params.put("id", ApplyPurchaseGoodsActivity.this.goods.getId());
						
						try {
							// The signature is added last so that it is computed over the other
							// four fields only. An IOException is printed and the request goes out
							// without "sign".
							params.put("sign", Signature.getSignatureByDES(params));
						} catch (IOException e1) {
							e1.printStackTrace();
						}

						HTTPUtil httpUtil = new HTTPUtil(ApplyPurchaseGoodsActivity.this);
						String str=null;
						//HTTPUtil发送Http请求,返回参数
						str = httpUtil.sendPOSTRequestAutoSession("https://www.shop-host.example/mall_app/goods/buygoods.app",params, "utf-8");
						// str 格式: status,msg  	status:0 为错误,1 为正常返回,99 为购买成功
						
						
						String[] newString = str.split(",");
						try
						{
							Message msg = handler.obtainMessage();
							msg.obj=newString[1];
							msg.what =  Integer.parseInt(newString[0]);
							handler.sendMessage(msg);
						}catch(Exception e)
						{
							Message msg = new Message();
							Bundle data = msg.getData();
							data.putString("value", str);
							msg.setData(data);
							msg.what = -1;
							handler.sendMessage(msg);
						}
						}
						else
						{
							Message msg = new Message();
							Bundle data = msg.getData();
							data.putString("value", "支付密码不能为空");
							msg.setData(data);
							msg.what = 0;
							handler.sendMessage(msg);
						}
						
					} catch (IOException e) {
						e.printStackTrace();
						Message msg = new Message();
						// msg.obj stays null here, so the handler's code-0 branch takes the text
						// from the data bundle.
						msg.getData().putString("value", "网络连接失败,请重试!");
						msg.what = 0;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}
	
	public static String getCurrentTime() {
		// Returns the current local time as a 14-digit string.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
	
}

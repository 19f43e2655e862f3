/*
 * Base activity that sets up shared UI helpers and restores a saved login, then routes to login,
 * the gesture-unlock screen or item detail screens. getSettingInfo reads the encrypted
 * userinfo.properties into the Application and into the pending user u, and may start autoLogin.
 * The login calls send a POST from a pool thread and report back through message codes to Handler
 * h, whose handleMessage shows toasts, opens login or the gesture screen, or finishes this
 * activity. The gotoXxx(View) methods climb from a clicked view to an ancestor tagged "top" and
 * pass an id text from it to the target screen.
 */
package com.fenrator.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fenrator.client.Application.MyApplication;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Page;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.ThreadExecutorUtil;
import com.fenrator.client.activity.Goods.BuyGoodsActivity;
import com.fenrator.client.activity.Goods.ShowGoodsActivity;
import com.fenrator.client.activity.Order.BuyReverseActivity;
import com.fenrator.client.activity.Order.BuyTransferActivity;
import com.fenrator.client.activity.Order.ShowOrderActivity;
import com.fenrator.client.activity.Order.ShowReverseOrderActivity;
import com.fenrator.client.activity.Order.ShowTransferOrderActivity;
import com.fenrator.client.activity.PersonalCenter.RechargeMoney.RechargemethodActivity;
import com.fenrator.client.activity.PersonalCenter.SystemBulletinActivity;
import com.fenrator.client.activity.PersonalCenter.SystemNewsActivity;
import com.fenrator.client.activity.PublicWelfare.PublicWelfareActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

//所有activity的基类，封装页面跳转以及自动登录等后端交互。
public class MyActivity extends Activity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public MyApplication myApplication;
	/**
	 * Optional context that overrides this activity for building intents and reading the
	 * properties file.
	 */
	private Context selfThis;
	public DisplayMetrics mDisplayMetrics;
	public int currentapiVersion;// 获取当前手机的API版本
	public Gson gson;
	public Page page;
	public AlertDialog loadingDialog;
	public int lastItem;// 获取listview的当前最后一条的序号
	public int startItem;// ListView展示的开始item
	/**
	 * Returns the context set through setSelfThis, or this activity when none was set.
	 */
	public Context getSelfThis() {
		return selfThis != null ? selfThis : this;
	}
	
	public void setSelfThis(Context selfThis) {
		this.selfThis = selfThis;
	}
	
	private Handler h;
	
	private CgUser u;//用户通过手势密码时，暂存用户对象
	
	//成员变量h绑定一个handler对象，所有使用h的处理方法将基于此处理。
	private void initHandler() {
		// Created inside onCreate, so a no-argument Handler uses the main looper, and messages
		// sent from the login worker threads are handled on the UI thread.
		h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Codes: 1 is an account mismatch and 2 an empty server reply, both toast and open
				// login; 100 is a finished auto-login; 110 and 0 finish this activity.
				switch (msg.what) {
				case 1:
					Toast.makeText(MyActivity.this, "账号信息不匹配，请重新登录", Toast.LENGTH_SHORT).show();
					gotoLogin();
					break;
				case 2:
					Toast.makeText(MyActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
					gotoLogin();
					break;
				// Launching the gesture screen and then finishing through 110 drops this activity
				// from the back stack, so going back from the gesture screen skips it.
				case 100:
					//登录完成后，进入手势密码页
					gotoGesturePasswordActivity();
					//直接跨过解锁界面，回到上一级页面
					h.sendEmptyMessage(110);
					break;
				case 110:
					success();
					break;
				case 0:
					finish();
					break;

				default:
					break;
				}
			}
		};
	}
	
	/**
	 * 登录成功后的顺利操作
	 */
	private void success() {
		finish();
	}

	/**
	 * 进入手势密码页
	 */
	private void gotoGesturePasswordActivity() {
		// A stored pattern that is missing or has fewer than 4 points counts as unset, and the
		// user is sent to login instead.
		if (myApplication.getGesturePassword() == null 
				|| myApplication.getGesturePassword().length < 4) {//没有设置过手势密码
			gotoLogin();
		}else {
			// Reads u, which autoLogin has just replaced with the server's user; the name extra
			// falls back to "consumer" when that user has no name.
			startActivity(new Intent(getSelfThis(), GesturePasswordActivity.class)
			.putExtra("gesturePassword", myApplication.getGesturePassword())
			.putExtra("title", "请输入手势密码")
			.putExtra("user", u)
			.putExtra("name", u.getName() == null ? "consumer" : u.getName()));
		}
	}

	/**
	 * 初始化公共成员
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Subclasses should call super.onCreate before setContentView, because
		// requestWindowFeature only works before content is added.
		super.onCreate(savedInstanceState);
		myApplication = (MyApplication) getApplication();
		loadingDialog = new AlertDialog.Builder(this).create();
		initHandler();
		page = new Page();
		gson = new Gson();
		//去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 获取手机的分辨率
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		// 获取当前手机的API版本
		currentapiVersion = Build.VERSION.SDK_INT;
	}


	/**
	 * 关闭当前页面
	 */
	public void close(View v) {
		finish();
	}

	/**
	 * 退回，返回上一个页面
	 */
	public void back(View v) {
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from dismissing the dialog is swallowed, so teardown always completes.
		try {
			loadingDialog.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * 获取配置信息
	 */
	public void getSettingInfo() {
		// finish() only marks this activity to close, so the rest of the method still runs and any
		// screen it opens appears in its place.
		finish();
		//读取配置文件中保存的用户信息
		try {
			// A null result means no saved settings, which goes straight to login.
			Properties prop = PropertiesUtil.getNetConfigProperties(getSelfThis(),
					"userinfo.properties");
			if (prop != null) {
				u = new CgUser();
				try {
					// The stored user is decrypted with characters 1 to 8 of the device id as the
					// key: substring(1, 9) yields 8 characters.
					TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
					String DEVICE_ID = tm.getDeviceId();
					//userinfo.properties中用户信息对应的key为user
					u = new Gson().fromJson(
							DesUtil.decryptRandom(prop.get(DesUtil.encryptFixed("user", "KEY_USER"))
									.toString(), DEVICE_ID.substring(1, 9)), CgUser.class);
				} catch (Exception e) {
					// On failure u keeps the empty CgUser created above, and the method goes on to
					// read the other flags.
					gotoLogin();
				}
				//1为自动登录
				boolean isAutoLogin = true;
				// If the auto-login entry is missing or cannot be decrypted, isAutoLogin stays
				// true and auto-login is still tried.
				try {
					isAutoLogin = DesUtil.decryptRandom(prop.get(DesUtil.encryptFixed("isAutoLogin", "KEY_AUTO")).toString(), "KEY_AUTO").equals("1");
				} catch (Exception e) {
				}
				myApplication.setAutoLogin(isAutoLogin);
				try {
					boolean openGesturePassword = "1".equals(DesUtil.decryptRandom(prop.get(DesUtil.encryptFixed("openGesturePassword", "KEY_OGPW")).toString(), "KEY_OGPW"));
					myApplication.setOpenGesturePassword(openGesturePassword);
				} catch (Exception e) {
					//没有设置过手势密码开关时忽略
				}
				//userinfo.properties中手势密码对应的key为gesturePassword
				try {
					// The entry is looked up with key KEY_GPWN but decrypted with KEY_GPWV; the
					// JSON result is the int array of pattern points.
					myApplication.setGesturePassword(
							new Gson().fromJson(DesUtil.decryptRandom(
									prop.get(DesUtil.encryptFixed("gesturePassword", "KEY_GPWN")).toString(), "KEY_GPWV"), int[].class));
				} catch (Exception e) {
					//没有设置过手势密码时忽略
				}
				if (isAutoLogin) {//进行自动登录
					autoLogin();
				}
			} else {//如果没有配置信息
				gotoLogin();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 重新登录
	 */
	public void againLogin() {
		// Re-authenticates the user the Application stores under "cg_user"; on success the reply
		// replaces that user and code 110 finishes this activity.
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String path = "https://api.example/client_app/main/AUTOlogin.app";
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("phone", myApplication.getUser("cg_user").getPhone());
					params.put("loginPassword", DesUtil.encryptRandom(myApplication.getUser("cg_user").getLoginPassword(), KeyUtil.loginPasswordAPP));
					// The signature is computed from the map as it stands, so it must be added
					// after phone and loginPassword.
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(MyActivity.this).sendPOSTRequestAutoSession(path, params, "utf-8");
					// An empty reply queues the code-2 toast and also starts login from this
					// worker thread, so login is opened twice.
					if (str == null || str.isEmpty()) {
						h.sendEmptyMessage(2);
						gotoLogin();
				    }else {
						myApplication.setUser(gson.fromJson(str, CgUser.class));
						h.sendEmptyMessage(110);
					}
				} catch (Exception e) {
					e.printStackTrace();
					h.sendEmptyMessage(1);
				}
			}
		}));
	}
	
	/**
	 * 重新登录 ,执行h内handleMessage的第code处方法
	 */
	public void againLogin(final Handler h,final int code) {
		// Same request, but success is reported to the caller's handler with the caller's code;
		// this h parameter hides the field. An empty reply sends nothing.
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String path = "https://api.example/client_app/main/AUTOlogin.app";
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("phone", myApplication.getUser("cg_user").getPhone());
					params.put("loginPassword", DesUtil.encryptRandom(myApplication.getUser("cg_user").getLoginPassword(), KeyUtil.loginPasswordAPP));
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(MyActivity.this).sendPOSTRequestAutoSession(path, params, "utf-8");
					if (str != null && !str.isEmpty()) {
						myApplication.setUser(gson.fromJson(str, CgUser.class));
						h.sendEmptyMessage(code);
					}
				} catch (Exception e) {
					// On any failure the stored user info is cleared and code 1 goes to the
					// caller's handler, which decides what 1 means.
					e.printStackTrace();
					myApplication.clearUserInfo();
					h.sendEmptyMessage(1);
				}
			}
		}));
	}
	
	/**
	 * 自动登录
	 */
	private void autoLogin(){
		// Uses the user restored by getSettingInfo, so it must run after u is filled.
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String path = "https://api.example/client_app/main/AUTOlogin.app";
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("phone", u.getPhone());
					params.put("loginPassword", DesUtil.encryptRandom(u.getLoginPassword(), KeyUtil.loginPasswordAPP));
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(MyActivity.this).sendPOSTRequestAutoSession(path, params, "utf-8");
					if (str == null || str.isEmpty()) {
						h.sendEmptyMessage(2);
						gotoLogin();
				    }else {
						// The server's user replaces u before code 100 runs, so the gesture screen
						// receives the fresh user.
						u = gson.fromJson(str, CgUser.class);
						h.sendEmptyMessage(100);
					}
				} catch (Exception e) {
					// Clearing user info before code 1 means the login screen starts without a
					// saved user.
					e.printStackTrace();
					myApplication.clearUserInfo();
					h.sendEmptyMessage(1);
				}
			}
		}));
	}
	
	/**
	 * 进入登录界面
	 */
	private void gotoLogin(){
		// Built from getSelfThis, unlike the detail navigation below, which always uses this.
		startActivity(new Intent(getSelfThis(), LoginActivity.class));
	}

	/**
	 * 进入商品详情界面
	 */
	public void gotoShowGoods(View view) {
		// Checks the parent and up to four more ancestors for tag "top"; if none matches, vp ends
		// at the sixth ancestor. For example, a button two levels below the top row stops on its
		// second parent.
		View vp = (View) view.getParent();
		for (int i = 0; i < 5; i++) {//防止父容器过多，进入死循环
			if (vp.getTag() != null && vp.getTag().equals("top")) {
				break;
			} else {
				vp = (View) vp.getParent();
			}
		}
		// The id view is looked up under the ancestor found, so each list row must contain a view
		// with this id.
		TextView id = (TextView) vp.findViewById(R.id.goodsid);
		startActivity(new Intent(this, ShowGoodsActivity.class).putExtra(
				"id", id.getText()));
	}

	/**
	 * 进入反向单详情界面
	 */
	public void gotoShowReverse(View view) {
		View vp = (View) view.getParent();
		for (int i = 0; i < 5; i++) {//防止父容器过多，进入死循环
			if (vp.getTag() != null && vp.getTag().equals("top")) {
				break;
			} else {
				vp = (View) vp.getParent();
			}
		}
		TextView id = (TextView) vp.findViewById(R.id.reverseid);
		startActivity(new Intent(this, ShowReverseOrderActivity.class)
				.putExtra("id", id.getText()));
	}
	
	/**
	 * 进入购物订单模板详情界面
	 */
	public void gotoShowTransfer(View view) {
		View vp = (View) view.getParent();
		for (int i = 0; i < 5; i++) {//防止父容器过多，进入死循环
			if (vp.getTag() != null && vp.getTag().equals("top")) {
				break;
			} else {
				vp = (View) vp.getParent();
			}
		}
		TextView id = (TextView) vp.findViewById(R.id.transferid);
		startActivity(new Intent(this, ShowTransferOrderActivity.class)
				.putExtra("id", id.getText()));
	}
	
	/**
	 * 进入订单详情界面
	 */
	public void gotoShowOrder(View view) {
		View vp = (View) view.getParent();
		for (int i = 0; i < 5; i++) {//防止父容器过多，进入死循环
			if (vp.getTag() != null && vp.getTag().equals("top")) {
				break;
			} else {
				vp = (View) vp.getParent();
			}
		}
		TextView id = (TextView) vp.findViewById(R.id.orderid);
		startActivity(new Intent(this, ShowOrderActivity.class).putExtra("id",
				id.getText()));
	}

	/**
	 * 购买商品，获取id跳转进入购买商品界面
	 */
	public void gotoBuyGoodsActivity(View view) {
		View vp = (View) view.getParent();
		for (int i = 0; i < 5; i++) {//防止父容器过多，进入死循环
			if (vp.getTag() != null && vp.getTag().equals("top")) {
				break;
			} else {
				vp = (View) vp.getParent();
			}
		}
		TextView id = (TextView) vp.findViewById(R.id.goodsid);
		startActivity(new Intent(this, BuyGoodsActivity.class).putExtra("id",
				id.getText()));
	}
	
	/**
	 * 进入购物订单模板购买界面
	 */
	public void gotoBuyTransferActivity(View view) {
		View vp = (View) view.getParent();
		for (int i = 0; i < 5; i++) {//防止父容器过多，进入死循环
			if (vp.getTag() != null && vp.getTag().equals("top")) {
				break;
			} else {
				vp = (View) vp.getParent();
			}
		}
		TextView id = (TextView) vp.findViewById(R.id.transferid);
		startActivity(new Intent(this, BuyTransferActivity.class).putExtra("id",
				id.getText()));
	}

	/**
	 * 购买反向单，获取id跳转进入购买反向单界面
	 */
	public void gotoBuyReverseActivity(View view) {
		View vp = (View) view.getParent();
		for (int i = 0; i < 5; i++) {//防止父容器过多，进入死循环
			if (vp.getTag() != null && vp.getTag().equals("top")) {
				break;
			} else {
				vp = (View) vp.getParent();
			}
		}
		TextView id = (TextView) vp.findViewById(R.id.reverseid);
		startActivity(new Intent(this, BuyReverseActivity.class).putExtra("id",
				id.getText()));
	}

	/**
	 * 获取内容和标题，跳转进入网页展示界面
	 */
	public void gotoShowSystemNews(View view) {
		// Starts from the clicked view itself and checks six levels, so the view itself may carry
		// the "top" tag.
		View vp = view;
		for (int i = 0; i < 6; i++) {//防止父容器过多，进入死循环
			if (vp.getTag() != null && vp.getTag().equals("top")) {
				break;
			} else {
				vp = (View) vp.getParent();
			}
		}
		TextView content = (TextView) vp.findViewById(R.id.content);
		TextView text = (TextView) vp.findViewById(R.id.text);
		startActivity(new Intent(this, ShowHtmlActivity.class)
				.putExtra("content", content.getText().toString())
				.putExtra("name", text.getText().toString()));
	}

	/**
	 * 进入充值方式界面
	 */
	public void gotoRechargemethodActivity(View view) {
		startActivity(new Intent(this, RechargemethodActivity.class));
	}

	/*
	 * 进入公告列表界面
	 */
	public void gotoSystemBulletinActivity(View view) {
		// The bulletin and news screens receive their heading as the title extra; the recharge and
		// welfare screens get no extras.
		startActivity(new Intent(this, SystemBulletinActivity.class).putExtra(
				"title", "公告列表"));
	}

	/*
	 * 进入公益项目列表界面
	 */
	public void gotoPublicWelfareActivity(View view) {
		startActivity(new Intent(this, PublicWelfareActivity.class));
	}


	/*
	 * 进入新闻列表界面
	 */
	public void gotoSystemNewsActivity(View view) {
		startActivity(new Intent(this, SystemNewsActivity.class).putExtra(
				"title", "新闻列表"));
	}
}

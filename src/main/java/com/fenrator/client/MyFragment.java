/*
 * Base fragment that holds the host activity, Application, Gson and a loading dialog for
 * subclasses, and can log the stored user in again in the background. onCreateView must run before
 * againLogin, which reads self and myApplication; a successful login stores the returned user and
 * posts the caller's code to the caller's handler.
 */
package com.fenrator.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.fenrator.client.Application.MyApplication;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Page;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.ThreadExecutorUtil;

import java.util.HashMap;

//所有fragment的基类，用于封装后端交互信息
public class MyFragment extends Fragment {
	
	public Activity self;
	public MyApplication myApplication;
	public DisplayMetrics mDisplayMetrics;
	public int currentapiVersion;// 获取当前手机的API版本
	public Gson gson;
	public Page page;
	public LinearLayout.LayoutParams lp;
	public AlertDialog loadingDialog;
	public int lastItem;// 获取listview的当前最后一条的序号
	public int startItem;// ListView展示的开始item
	
	public MyFragment() {
		
		// Gson is made in the constructor, so it exists before the fragment is attached.
		gson = new Gson();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Subclasses should call super.onCreateView first so these fields are set before they
		// build their views.
		self = getActivity();
		myApplication = (MyApplication) self.getApplication();
		loadingDialog = new AlertDialog.Builder(self).create();
		// Layout params that fill the parent in both directions, available to subclasses.
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	
	/**
	 * 重新登录
	 */
	public void againLogin(final Handler h,final int code) {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Failures are only printed: the caller's handler gets no message on an empty
				// reply or an error.
				try {
					String path = "https://api.example/client_app/main/AUTOlogin.app";
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("phone", myApplication.getUser("cg_user").getPhone());
					params.put("loginPassword", DesUtil.encryptRandom(myApplication.getUser("cg_user").getLoginPassword(), KeyUtil.loginPasswordAPP));
					params.put("sign", Signature.getSignatureByDES(params));
					String str = new HTTPUtil(self).sendPOSTRequestAutoSession(path, params, "utf-8");
					if (str != null && !str.isEmpty()) {
						myApplication.setUser(gson.fromJson(str, CgUser.class));
						h.sendEmptyMessage(code);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			loadingDialog.dismiss();
		} catch (Exception e) {
		}
	}
}

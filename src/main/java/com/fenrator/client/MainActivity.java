/*
 * Hosts a five-tab screen where a bottom menu of icon-and-label items swaps fragments into the
 * content area, and the last tab needs a logged-in user. Opening that tab without a user reads
 * encrypted settings from userinfo.properties and restores the auto-login and gesture-password
 * preferences. When auto-login is on, it posts the saved credentials from a pool thread. The
 * worker reports back through a main-thread Handler using message codes, and code 100 either opens
 * the gesture-password screen or stores the user and selects tab 4.
 */
package com.fenrator.client;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fenrator.client.Fragment.NO1Fragment;
import com.fenrator.client.Fragment.NO2Fragment;
import com.fenrator.client.Fragment.NO3Fragment;
import com.fenrator.client.Fragment.NO4Fragment;
import com.fenrator.client.Interface.ITaiHeAPP;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.ThreadExecutorUtil;

import java.util.HashMap;
import java.util.Properties;

public class MainActivity extends MyActivity implements ITaiHeAPP{
	private static final long serialVersionUID = 1L;
	private LinearLayout menu_container;
	private FragmentManager fragmentManager;
	private CgUser user;
	/**
	 * Created in onCreate on the main thread, so messages from the auto-login worker run on the UI
	 * thread: 0 closes the screen, 1 and 2 show error toasts, and 100 completes a successful
	 * login.
	 */
	private Handler handler;

	/**
	 * Indexed by tab number 0 to 4, matching the menu tags and the rows of menuPictureResources;
	 * slots 2 and 3 hold separate NO3Fragment instances.
	 */
	private Fragment fragments[] = new Fragment[]{new NO1Fragment(),new NO2Fragment(),new NO3Fragment(),new NO3Fragment(),new NO4Fragment()};

	/**
	 * Each row is one tab: column 0 is the normal icon, column 1 the selected icon.
	 */
	private int[][] menuPictureResources =new int[][]{
		    {R.drawable.icon_nav_home,R.drawable.icon_nav_home_pre},
		    {R.drawable.icon_nav_pro,R.drawable.icon_nav_pro_pre},
		    {R.drawable.icon_nav_shop,R.drawable.icon_nav_shop_pre},
		    {R.drawable.icon_nav_thb,R.drawable.icon_nav_thb_pre},
		    {R.drawable.icon_nav_mine,R.drawable.icon_nav_mine_pre}};

	private void initHandler() {
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					finish();
					break;
				case 1:
					Toast.makeText(MainActivity.this, "账号信息不匹配，请重新登录", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(MainActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
					break;
				case 100:
					// With the gesture lock on, the user is stored only after the gesture check;
					// otherwise the fetched user is stored right away before switching to tab 4.
					if(myApplication.isOpenGesturePassword()){
						gotoGesturePasswordActivity();
					}else{
						myApplication.setUser(user);
						setTabSelection(4);
					}
					break;

				default:
					break;
				}
			}
		};
	}

	private void gotoWelcomeActivity() {
		startActivity(new Intent(this,WelcomeActivity.class));
	}

	@Override
	public void getSettingInfo() {
		try{
			Properties prop = PropertiesUtil.getNetConfigProperties(this, "userinfo.properties");			
			if(prop!=null){
				user = new CgUser();
				try {
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// The stored user is decrypted with an eight-character key cut from the device
					// id (characters 1 through 8), so a different device id gives a different key.
					String DEVICE_ID = tm.getDeviceId();
					user = new Gson().fromJson(
							DesUtil.decryptRandom(
									prop.get(DesUtil.encryptFixed("user", "KEY_USER")).toString(), DEVICE_ID.substring(1,9)),
							CgUser.class);
				} catch (Exception e) {
					// A failed decrypt opens login but does not stop here: the remaining flags are
					// still read, and user stays the empty CgUser created above.
					gotoLogin();
				}
				// Defaults to true, so a missing or unreadable flag still triggers auto-login.
				boolean isAutoLogin = true;
				try {
					isAutoLogin =DesUtil.decryptRandom(
							prop.get(DesUtil.encryptFixed("isAutoLogin", "KEY_AUTO")).toString(), "KEY_AUTO").equals("1");
				} catch (Exception e) {
				}
				myApplication.setAutoLogin(isAutoLogin);
				try{
					boolean openGesturePassword = "1".equals(DesUtil.decryptRandom(
							prop.get(DesUtil.encryptFixed("openGesturePassword", "KEY_OGPW")).toString(), "KEY_OGPW"));
					myApplication.setOpenGesturePassword(openGesturePassword);
				}catch(Exception e){
				}
				try{
					// The gesture is stored as a JSON int array, and it is decrypted with a
					// different key string than the one used to find its entry.
					myApplication.setGesturePassword(new Gson().fromJson(
							DesUtil.decryptRandom(prop.get(DesUtil.encryptFixed("gesturePassword", "KEY_GPWN")).toString(), "KEY_GPWV"),
							int[].class));
				}catch(Exception e){
				}
				if(isAutoLogin){
					autoLogin();
				}
			}else{
				gotoLogin();
			}
		}catch(Exception e){
			// Errors reading the file are only logged, and the screen stays on its current tab.
			e.printStackTrace();
		}
	}

	public void autoLogin(){
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {

			@Override
			public void run() {
				try{
					String path="https://www.app-server.example/mobile_app/main/AUTOlogin.app";
					HashMap<String,Object> params=new HashMap<String,Object>();
					params.put("phone", user.getPhone());
					// The sign is computed after phone and the encrypted password are in the map,
					// because getSignatureByDES receives the map as it stands at that point.
					params.put("loginPassword", DesUtil.encryptRandom(user.getLoginPassword(),KeyUtil.loginPasswordAPP));
					params.put("sign",Signature.getSignatureByDES(params));

					HTTPUtil httpUtil=new HTTPUtil(MainActivity.this);
					String str=httpUtil.sendPOSTRequestAutoSession(path, params, "utf-8");
					// A non-empty body is parsed as the logged-in user, while an empty or null
					// body counts as no server response.
					if(str!=null && !str.isEmpty()){
						user = gson.fromJson(str, CgUser.class);
						handler.sendEmptyMessage(100);
					}else{
						handler.sendEmptyMessage(2);
						gotoLogin();
					}
				}catch(Exception e){
					// Any failure, including a JSON parse error, wipes the saved user info and
					// shows the account-mismatch toast.
					myApplication.clearUserInfo();
					handler.sendEmptyMessage(1);
					e.printStackTrace();
				}

			}
		}));

	}

	private void initView() {
		menu_container=(LinearLayout) findViewById(R.id.menu_container);
	}

	private void gotoLogin() {
		startActivity(new Intent(this, LoginActivity.class));
	}

	/**
	 * Expects each menu child to be a RelativeLayout wrapping a LinearLayout with the icon at 0
	 * and the label at 1, and child i uses row i of menuPictureResources. For index 2, the third
	 * tab gets its selected icon and green text while the others turn grey.
	 */
	private void clearSelection(int index) {
		try{
			for(int i=0;i<menu_container.getChildCount();i++){
				LinearLayout layout=(LinearLayout) ((RelativeLayout)menu_container.getChildAt(i)).getChildAt(0);
				TextView tv=(TextView)layout.getChildAt(1);
				ImageView iv=(ImageView)layout.getChildAt(0);
				if(i !=index){
					iv.setImageDrawable(getResources().getDrawable(menuPictureResources[i][0]));
					tv.setTextColor(Color.parseColor("#7e7e7e"));
				}else{
					iv.setImageDrawable(getResources().getDrawable(menuPictureResources[i][1]));
					tv.setTextColor(Color.parseColor("#3bb958"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the activity, and index must be 0 to 4. Index 4 without a stored user loads
	 * settings instead of switching, so that tab shows only after message 100 or a gesture result
	 * of 0.
	 */
	private synchronized void setTabSelection(int index) {
		try{
			if(index==4 && myApplication.getUser("cg_user") == null){
				getSettingInfo();
			}else{
				clearSelection(index);
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.content, fragments[index]);
				transaction.commit();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The handler exists before anything can post to it, the layout is set before initView
		// looks up the menu, and fragmentManager is ready before the first tab switch.
		initHandler();
		setContentView(R.layout.activity_main);
		initView();
		fragmentManager = getFragmentManager();
		setTabSelection(0);
		try {
			// i.properties serves as a first-run marker: when it is absent, the welcome screen
			// opens and a one-entry file is written so later launches skip it.
			Properties prop = PropertiesUtil.getNetConfigProperties(this, "i.properties");			
			if(prop==null){
				gotoWelcomeActivity();
				Properties prop1 = new Properties();
				prop1.setProperty("1", "1");
				PropertiesUtil.writeConfiguration(this, "i.properties", prop1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	private void gotoGesturePasswordActivity() {
		// A stored gesture shorter than four points counts as unusable and sends the user to
		// login.
		if(myApplication.getGesturePassword()==null || myApplication.getGesturePassword().length<4){
			gotoLogin();
		}else{
			startActivityForResult(new Intent(this,GesturePasswordActivity.class)
			.putExtra("gesturePassword", myApplication.getGesturePassword())
			.putExtra("title", "请输入手势密码")
			.putExtra("user", user)
			.putExtra("name", user.getName()==null? "consumer":user.getName()), 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is checked, not requestCode, and 0 is the value of
		// Activity.RESULT_CANCELED.
		switch (resultCode) {
		case 0:
			setTabSelection(4);
			break;
		default:
			break;
		}
	}

	@Override
	public void next(View view){
		// The tapped view's tag holds the tab index as text, so tag "3" selects fragments[3].
		int index =Integer.parseInt(view.getTag().toString());
		setTabSelection(index);
	}

	public void gotoHome(){
		setTabSelection(0);
	}

	public void gotoKFList(View view) {
		startActivity(new Intent(this,KFListActivity.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			new AlertDialog.Builder(this).setTitle("系统提示")//设置对话框标题 
			.setMessage("确定要退出吗？")//设置显示的内容 
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}

			}).setNegativeButton("取消",new DialogInterface.OnClickListener() {//添加取消 

				@Override 
				public void onClick(DialogInterface dialog, int which) {//响应事件 

				}  
			}).show();//在按键响应事件中显示此对话框 
		}
		// Returns false for every key without calling super, and back only shows the confirm
		// dialog, whose OK button closes the screen.
		return false;
	}


}

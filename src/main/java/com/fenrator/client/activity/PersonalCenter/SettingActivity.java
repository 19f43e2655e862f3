/*
 * Settings screen behind the personal-data page. A switch turns the gesture password on or off,
 * and that choice is saved to `userinfo.properties`. A confirm dialog logs the user out. Other
 * buttons open the screens for changing the nickname, the login password, the payment password,
 * the gesture password, or for recovering the payment password. Most of those screens are started
 * with request code 1. When a child screen returns result code 1, this screen closes and a fresh
 * `PersonDataActivity` is opened.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.PropertiesUtil;
import com.fenrator.client.ui.WiperSwitch;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class SettingActivity extends MyActivity {
	private WiperSwitch wiperSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_persondata_setting);
		wiperSwitch = (WiperSwitch) findViewById(R.id.wiperSwitch);
		// The switch starts from the application's current flag, not from the properties file.
		wiperSwitch.setChecked(myApplication.isOpenGesturePassword());
		wiperSwitch
				.setOnChangedListener(new WiperSwitch.OnChangedListener() {
					public void OnChanged(WiperSwitch wiperSwitch,
							boolean checkState) {
						Properties prop = PropertiesUtil
								.getNetConfigProperties(SettingActivity.this, "userinfo.properties");
						if (prop != null) {
							// The handler flips the application flag and ignores `checkState`. The
							// switch is then reset from the flag at the end of this block, so the
							// flag decides what the user sees. If the properties cannot be loaded,
							// the flag stays as it was and nothing is written.
							myApplication
									.setOpenGesturePassword(!myApplication
											.isOpenGesturePassword());
							// The property name goes through `encryptFixed` and the value ("1" or
							// "0") through `encryptRandom`, both with the key name `KEY_OGPW`.
							// Code that reads this setting back has to use the same scheme.
							prop.setProperty(
									DesUtil.encryptFixed(
											"openGesturePassword", "KEY_OGPW"),
									DesUtil.encryptRandom(
											myApplication
													.isOpenGesturePassword() ? "1"
													: "0", "KEY_OGPW"));
							Toast.makeText(
									SettingActivity.this,
									myApplication.isOpenGesturePassword() ? "手势密码已打开"
											: "手势密码已关闭", Toast.LENGTH_SHORT)
									.show();
							try {
								// A failed write is only logged. The in-memory flag has already
								// changed, so it may differ from the file until the next
								// successful save.
								PropertiesUtil.writeConfiguration(SettingActivity.this, "userinfo.properties", prop);
							} catch (IOException e) {
								e.printStackTrace();
							}
							wiperSwitch.setChecked(myApplication
									.isOpenGesturePassword());
						}
					}
				});
	}

	// 个人资料-设置-退出
	public void out(View v) {
		new AlertDialog.Builder(this)
				.setTitle("确认退出吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
                                    DialogInterface dialog,
                                    int which) {
								// 清除缓存
								PackageManager pm = getPackageManager();
								ApplicationInfo info = getApplicationInfo();
								String name = info.loadLabel(pm).toString();
								// The path is built from the app's label. With a label of "Foo"
								// and external storage mounted, it becomes the external storage
								// directory plus "/Foo". Otherwise it is the cache directory plus
								// "/Foo".
								String path = "/" + name;
								if (Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {
									path = Environment
											.getExternalStorageDirectory()
											+ path;
								} else {
									path = getCacheDir() + path;
								}
								File file = new File(path);
								try {
									// `File.delete` returns false instead of throwing when it
									// cannot delete, for example on a directory that is not empty,
									// and that result is ignored.
									file.delete();
								} catch (Exception e) {
								}
								// 清除用户信息
								myApplication.clearUserInfo();
								
								// 返回
								setResult(999);
								finish();
							}
						})
				.setNegativeButton("返回", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	// 跳转到修改昵称界面，昵称只能修改一次
	public void modifyname(View v){
		// A nickname can be set only once. Any non-empty name on the stored user blocks the rename
		// screen.
		if(myApplication.getUser("cg_user").getName()!=null && myApplication.getUser("cg_user").getName().length()>= 1){
			Toast.makeText(this, "您已更改过昵称，不能再次更改", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent(this, ModifynameActivity.class);
			startActivityForResult(intent, 1);
		}
	}
	// 跳转到修改登录密码界面
	public void gotomodifyloginpwd(View v){
		Intent intent = new Intent(this, ModifyLoginPwdActivity.class);
		startActivityForResult(intent, 1);
	}
	// 跳转到修改支付密码界面
	public void gotomodifypaypwd(View v){
		Intent intent = new Intent(this, ModifyPayPwdActivity.class);
		startActivityForResult(intent, 1);
	}
	// 跳转到修改手势密码界面
	public void gotomodifygestuepwd(View v){
		Intent intent = new Intent(this, ModifyGesturePasswordActivity.class);
		// Started without a request code, so whatever this screen returns never reaches
		// `onActivityResult`.
		startActivity(intent);
	}
	// 跳转到找回支付密码的第一步
	public void gotofoundpaypwd(View v){
		Intent intent = new Intent(this, ResetPayWordActivity1.class);
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is on `resultCode`, not `requestCode`. Any child started for a result that
		// returns 1 causes this screen to close and reopen the personal-data page.
		switch(resultCode){
		case 1:
			finish();
			Intent intent = new Intent(this, PersonDataActivity.class);
			startActivity(intent);
			break;
		}
	}
	
}

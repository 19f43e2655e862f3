/*
 * Hosts a menu screen. Tapping a child of the content layout opens the activity indexed by that
 * child's tag. Separate buttons fetch an update record, the app or partner info pages, or a
 * download link. Each fetch runs on a worker thread, stores the parsed reply in a field, then
 * posts a code to handler. handler reads that field on the main thread to show a toast, an update
 * dialog, a QR-code screen or an HTML page. Because the field is written before the message is
 * sent, handler sees the value set by that reply.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenrator.client.Model.CgAppInfo;
import com.fenrator.client.Model.CgUpdate;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.ShareMenuActivity;
import com.fenrator.client.ShowHtmlActivity;
import com.fenrator.client.ShowQRCodeActivity;
import com.fenrator.client.Util.Function_Utility;
import com.fenrator.client.Util.HTTPUtil;
import com.fenrator.client.Util.Signature;
import com.fenrator.client.Util.URLUtil;
import com.fenrator.client.service.DownloadService;

import java.io.IOException;
import java.util.HashMap;

/****************************************************************************************
 *@category 更多<br>
 ***************************************************************************************
 */
public class MoreActivity extends MyActivity {
	/**
	 * appInfo and zxInfo back codes 140 and 141. update backs the dialog for 99, and cgUpdate
	 * backs the QR screen for 110.
	 */
	private CgAppInfo appInfo,zxInfo;
	private CgUpdate update,cgUpdate;
    private Handler handler = new Handler(){
        @Override
        public void handleMessage( Message msg) {
            switch (msg.what) {
            case 1:
                Toast.makeText(MoreActivity.this, "没有新版本", Toast.LENGTH_SHORT).show();
                break;
            // -2 comes from codedownload when the download-link reply does not parse to a
            // CgUpdate.
            case -2:
            	Toast.makeText(MoreActivity.this, "未找到下载地址", Toast.LENGTH_SHORT).show();
                break;
            case 99:
            	new AlertDialog.Builder(MoreActivity.this)
        		.setTitle("有新版本，确认更新吗？")
        		.setIcon(android.R.drawable.ic_dialog_info)
        		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				Function_Utility.setAppContext(getApplicationContext());
        				try {
        					// The update's url is appended to URLUtil's domain name to form the
        					// address handed to download.
        					download(URLUtil.getDomainName()+update.getUrl());
						} catch (Exception e) {
							e.printStackTrace();
						}
        			}
        		})
        		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        			}
        		}).show();
            	break;
            case 110:
            	// cgUpdate is set by codedownload before it posts 110, so it is non-null here.
            	Intent intent = new Intent(MoreActivity.this,ShowQRCodeActivity.class).putExtra("url", cgUpdate.getUrl());
            	startActivity(intent);
            	break;
            case 140:
            	startActivity(new Intent(MoreActivity.this,ShowHtmlActivity.class).putExtra("content", appInfo.getContent()).putExtra("name", "关于"+getString(R.string.app_name)));
            	break;
            case 141:
            	startActivity(new Intent(MoreActivity.this,ShowHtmlActivity.class).putExtra("content", zxInfo.getContent()).putExtra("name", "关于众信"));
            	break;
            }
        }
    };
    //activitys 跳转的页面与布局文件控件的tag对应
	private Class[] activitys = {SystemBulletinActivity.class,SystemNewsActivity.class,QuestionsActivity.class,ShareMenuActivity.class,OpinionsSuggestionsActivity.class,ContactUsActivity.class};
	
	/**
	 * On API level 9 and above, the download is handed to DownloadService with the address in the
	 * "url" extra. Below that level, the address is opened with an ACTION_VIEW intent.
	 */
	private void download(String dl) throws Exception {
		if(Build.VERSION.SDK_INT>=9){
			Intent intent = new Intent(MoreActivity.this,DownloadService.class);
			intent.putExtra("url", dl);
			startService(intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(dl));
            startActivity(intent);
		}
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        clickview();
    }

    private void clickview() {
        LinearLayout root = (LinearLayout) findViewById(R.id.content_more);
        // Every child of the content layout gets a listener, so each child must carry a numeric
        // tag that is a valid index into activitys. For example, tag "2" opens QuestionsActivity,
        // while a missing or non-numeric tag throws when tapped.
        int count = root.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = root.getChildAt(i);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = Integer.parseInt(v.getTag().toString());

                    startActivity(new Intent(MoreActivity.this, activitys[index]));
                }
            });
        }
    }

    public void getNewVersionRecord(View view){
    	try {
			// 获取packagemanager的实例
			PackageManager packageManager = getPackageManager();
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			final PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
			new Thread(new Runnable() {
				public void run() {
					// 模块发出请求
					try {
						HashMap<String, Object> params = new HashMap<String, Object>();
						// The installed package's versionCode is sent as "version" in the signed
						// request.
						params.put("version", info.versionCode );
						try {
							String sign = Signature.getSignatureByDES(params);
							params.put("sign", sign);
						} catch (IOException e1) {
							e1.printStackTrace();
						}

						HTTPUtil httpUtil = new HTTPUtil(
								MoreActivity.this);
						String jsonString = httpUtil.sendPOSTRequestAutoSession(
								"http://www.app-host.example/app_api/update/getNewVersionRecord.app", params, "utf-8");
						try {
							// Any reply that parses to a non-null CgUpdate opens the update
							// dialog. A null or unparsable reply is reported as no new version.
							update = gson.fromJson(jsonString, CgUpdate.class);
							if (update == null) throw new Exception();
							handler.sendEmptyMessage(99);
						} catch (Exception e) {
							handler.sendEmptyMessage(1);
						}
					} catch (IOException e) {
						// When the request throws an IOException, only a stack trace is printed
						// and no message is posted, so no toast appears.
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			// Catches a failure to read the app's own package info; no request is started in that
			// case.
			e.printStackTrace();
		}
    }
	public void fx(View view){
        startActivity(new Intent(this, ShareMenuActivity.class));
    }
	public void getZXInfo(View view){
		
		new Thread(new Runnable() {
			public void run() {
				// 模块发出请求
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					// This request sends an empty map without a signature.
					HTTPUtil httpUtil = new HTTPUtil(
							MoreActivity.this);
					String jsonString = httpUtil.sendPOSTRequestAutoSession(
							"http://www.app-host.example/app_api/systembulletin/getZXInfo.app", params, "utf-8");
					try {
						zxInfo = gson.fromJson(jsonString, CgAppInfo.class);
						if (zxInfo == null) throw new Exception();
						handler.sendEmptyMessage(141);
					} catch (Exception e) {
						// On a failed parse, an empty CgAppInfo is substituted so the info page
						// still opens, showing blank content.
						zxInfo = new CgAppInfo();
						zxInfo.setContent("");
						handler.sendEmptyMessage(141);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	public void getAppInfo(View view){
		
		new Thread(new Runnable() {
			public void run() {
				// 模块发出请求
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					// "page" is fixed at 0, and the map is sent without a signature.
					params.put("page", 0 );
					HTTPUtil httpUtil = new HTTPUtil(
							MoreActivity.this);
					String jsonString = httpUtil.sendPOSTRequestAutoSession(
							"http://www.app-host.example/app_api/systembulletin/getAppInfo.app", params, "utf-8");
					try {
						appInfo = gson.fromJson(jsonString, CgAppInfo.class);
						if (appInfo == null) throw new Exception();
						handler.sendEmptyMessage(140);
					} catch (Exception e) {
						// Same fallback as for zxInfo: blank content rather than no page.
						appInfo = new CgAppInfo();
						appInfo.setContent("");
						handler.sendEmptyMessage(140);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	public void codedownload(View view){
		
		new Thread(new Runnable() {
			public void run() {
				// 模块发出请求
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("page", 0 );
					HTTPUtil httpUtil = new HTTPUtil(
							MoreActivity.this);
					String jsonString = httpUtil.sendPOSTRequestAutoSession(
							"http://www.app-host.example/app_api/update/getDownloadURL.app", params, "utf-8");
					try {
						// A non-null CgUpdate leads to the QR-code screen showing its url. A
						// failed parse shows the "no download address" toast via -2.
						cgUpdate = gson.fromJson(jsonString, CgUpdate.class);
						if (cgUpdate == null) throw new Exception();
							handler.sendEmptyMessage(110);
					} catch (Exception e) {
						handler.sendEmptyMessage(-2);
					}
				} catch (Exception e) {
					// Failures of the request itself only print a stack trace, so neither a screen
					// nor a toast appears.
					e.printStackTrace();
				}
			}
		}).start();
	}
}

/*
 * Lets the user pick up to three card images, store each as a JPEG in the cache directory, and
 * upload them with the phone and encrypted payment password. replace records the slot from the
 * tapped view's tag and opens SelectImage. onActivityResult shows the chosen image, copies it into
 * the slot's file and empties the source file. check disables the button, shows a loading dialog
 * and asks the server whether an earlier upload is still pending. A reply of "1" asks the user
 * before calling upload, while any other reply uploads directly. The handler turns the worker
 * threads' results into UI changes, and message -1 always restores the button and dialog.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fenrator.client.Model.CgUser;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;
import com.fenrator.client.SelectImage;
import com.fenrator.client.SuccessActivity;
import com.fenrator.client.Util.DesUtil;
import com.fenrator.client.Util.KeyUtil;
import com.fenrator.client.Util.HTTPUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * 更改收款银行卡界面
 */
public class ModifyBankcardActivity extends MyActivity {

	/**
	 * One file per image slot, with the same index as ivs. A slot stays null until an image is
	 * picked there, and it is sent in the upload part of the same position.
	 */
	private File[] files;
	// 图片下标
	private int index;
	/**
	 * Image views for slots 0 to 2, matching tags "1" to "3" on the replace buttons.
	 */
	private ImageView[] ivs = new ImageView[3];
	/**
	 * The view that shows the next picked image. replace sets it before the picker starts.
	 */
	private ImageView selectImageView;
	// 选中图片的路径
	private static Uri imageUri;
	// 上传的文件
	private File uploadfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifybankcard);
		files = new File[3];
		ivs = new ImageView[3];
		ivs[0] = ((ImageView) findViewById(R.id.iv1));
		ivs[1] = ((ImageView) findViewById(R.id.iv2));
		ivs[2] = ((ImageView) findViewById(R.id.iv3));
	}

	/**
	 * 替换图片
	 * 
	 * @param v
	 */
	public void replace(View v) {
		// Tag "1" to "3" maps to index 0 to 2. For example, tag "2" gives index 1, which targets
		// ivs[1] and later files[1]. A non-numeric tag throws NumberFormatException.
		index = Integer.valueOf(v.getTag().toString()) - 1;
		selectImageView = ivs[index];
		// The layout id is used as the request code. The extras ask the picker for a 1:1 aspect
		// and a 1024 by 1024 output.
		startActivityForResult(new Intent(this, SelectImage.class).putExtra(
				"aspectX", 1).putExtra("aspectY", 1).putExtra("outputX", 1024)
				.putExtra("outputY", 1024), R.layout.layout_select_image_menu);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on the result code, not the request code, so only a picker result equal to the
		// layout id is handled.
		switch (resultCode) {
		case R.layout.layout_select_image_menu:
			String url = data.getStringExtra("path");
			imageUri = Uri.parse(url);
			if (imageUri != null && data != null) {
				// May return null when the stream cannot be opened or decoded.
				Bitmap bitmap = decodeUriAsBitmap(imageUri);
				try {
					selectImageView.setImageBitmap(bitmap);
					File dir = new File(getCacheDir().getPath());
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// Each slot has a fixed file name, for example index 1 gives cache/file1.jpg.
					// Picking again for the same slot overwrites it.
					uploadfile = new File(getCacheDir().getPath() + "/file"
							+ index + ".jpg");
					if (!uploadfile.exists()) {
						uploadfile.createNewFile();
					}
					// A failed compression only shows a toast, and the file is still recorded in
					// files.
					if (!saveBitmap2file(bitmap, uploadfile.getPath())) {
						Toast.makeText(this, "图片转存失败", Toast.LENGTH_LONG).show();
					}
					files[index] = uploadfile;
					// 清空原图片文件
					File file = new File(url);
					// Truncates the picked source file to zero length once its content is copied.
					// Any exception in these steps is swallowed.
					FileWriter fw = new FileWriter(file);
					fw.write("");
					fw.close();
				} catch (Exception e) {

				}
			}
			break;
		}
	}

	/**
	 * Returns null on any exception while opening the stream. decodeStream also yields null for
	 * undecodable data.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory
					.decodeStream(getContentResolver().openInputStream(
							uri));
		} catch (Exception e) {
			e.printStackTrace();
			return bitmap;
		}
		return bitmap;
	}

	/**
	 * Writes the bitmap as JPEG at the highest quality (100). The result is whatever compress
	 * returns.
	 */
	private static boolean saveBitmap2file(Bitmap bitmap, String path) {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		int quality = 100;
		OutputStream stream = null;
		try {
			stream = new FileOutputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap.compress(format, quality, stream);
	}

	/**
	 * The button passed to check. Message -1 enables it again.
	 */
	private View view;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 111:
				// The layout is applied after show, to the dialog's window.
				loadingDialog.show();
				loadingDialog.setContentView(R.layout.layout_loading);
				break;
			case 1:
				new AlertDialog.Builder(ModifyBankcardActivity.this).setTitle(
						"您之前的上传记录正在审核，是否重新上传？").setIcon(
						android.R.drawable.ic_dialog_info).setPositiveButton(
						"确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirming re-uploads. upload starts its own thread, so calling
								// it from the main thread does not block.
								upload();
							}
						}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancelling only hides the loading dialog and re-enables the
								// button.
								handler.sendEmptyMessage(-1);
							}
						}).show();
				break;
			case -1:
				try {
					// Any exception from hiding is ignored, so the button is still re-enabled.
					loadingDialog.hide();
				} catch (Exception e) {
				}
				view.setEnabled(true);
				break;
			case 2:
				Toast.makeText(ModifyBankcardActivity.this, msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
				break;
			case 0:
				// Starts the success screen and closes this one. The -1 sent after it still runs
				// on the finishing activity.
				startActivity(new Intent(ModifyBankcardActivity.this,
						SuccessActivity.class).putExtra("contentText", "上传成功"));
				finish();
				break;
			}
		}
	};

	/**
	 * 检查上传状态
	 * 
	 * @param view
	 */
	public void check(View view) {
		this.view = view;
		// The button stays disabled until message -1 arrives.
		view.setEnabled(false);
		handler.sendEmptyMessage(111);
		if (myApplication.getUser("cg_user") != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String path = "https://www.health-service.example/app_api/upload/checkModifyBankcardImage.app";
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("phone", myApplication.getUser("cg_user")
								.getPhone());
						params.put("paymentPassword", DesUtil.encryptRandom(
								myApplication.getUser("cg_user")
										.getPaymentPassword(),
								KeyUtil.paymentPasswordAPP));
						HTTPUtil hu = new HTTPUtil(
								ModifyBankcardActivity.this);
						String responseStr = hu
								.sendPOSTRequestAutoSession(path, params,
										"utf-8");
						// "1" means an earlier upload is still under review, so the user is asked
						// first. Any other reply uploads right away. In that case upload's finally
						// block sends -1, not this method.
						if (responseStr.equals("1")) {
							handler.sendEmptyMessage(1);
						} else {
							upload();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.getData().putString("value", "网络连接失败,请重试!");
						msg.what = 2;
						handler.sendMessage(msg);
						handler.sendEmptyMessage(-1);
					}
				}
			}).start();
		}
	}

	/**
	 * 上传
	 */
	private void upload() {
		if (myApplication.getUser("cg_user") != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String path = "https://www.health-service.example/app_api/upload/uploadModifyBankcardImage.app";
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("phone", myApplication.getUser("cg_user")
								.getPhone());
						params.put("paymentPassword", DesUtil.encryptRandom(
								myApplication.getUser("cg_user")
										.getPaymentPassword(),
								KeyUtil.paymentPasswordAPP));
						HTTPUtil hu = new HTTPUtil(
								ModifyBankcardActivity.this);
						// Files are sent as parts file1 to file3 by position, with the stored
						// session id.
						String responseStr = HTTPUtil.toUploadFile(files,
								new String[] { "file1", "file2", "file3" },
								path, params, myApplication.getSessionId());
						try {
							CgUser user = new Gson().fromJson(responseStr,
									CgUser.class);
							// A null parse result, for example from an empty reply, is handled
							// like a parse error: the raw reply is shown.
							if (user == null) throw new Exception();
							myApplication.setUser(user);
							Message msg = new Message();
							msg.getData().putString("value", "上传成功");
							msg.what = 0;
							handler.sendMessage(msg);
						} catch (Exception e) {
							Message msg = new Message();
							msg.getData().putString("value", responseStr);
							msg.what = 2;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.getData().putString("value", "网络连接失败,请重试!");
						msg.what = 2;
						handler.sendMessage(msg);
					} finally {
						// Runs after success and after both failure paths, so the dialog and
						// button are always restored.
						handler.sendEmptyMessage(-1);
					}
				}
			}).start();
		}
	}

}

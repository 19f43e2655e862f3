package com.fenrator.client;

import android.content.Intent;
import android.os.Bundle;

/**
 * 选择图片：打开系统图库选一张图片，以R.layout.layout_select_image_menu为结果码返回图片地址"path"，取消则返回RESULT_CANCELED
 */
public class SelectImage extends MyActivity {
	private static final long serialVersionUID = 1L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// 裁剪参数（aspectX、aspectY、outputX、outputY）交给图库
		intent.putExtras(getIntent());
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			setResult(R.layout.layout_select_image_menu, new Intent().putExtra("path", data.getData().toString()));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}

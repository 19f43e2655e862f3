package com.fenrator.client;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.fenrator.client.Util.DipUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 扫码下载：把下载地址显示为二维码
 */
public class ShowQRCodeActivity extends MyActivity {
	private static final long serialVersionUID = 1L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_qc_image);
		ImageView image = (ImageView) findViewById(R.id.image);
		int size = DipUtil.dip2px(this, 240);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(getIntent().getStringExtra("url"), BarcodeFormat.QR_CODE, size, size);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			image.setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888));
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
}

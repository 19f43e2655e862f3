/*
 * Shows a gesture lock and handles each finished gesture according to the type extra: 0 verifies,
 * 1 sets, and 2 confirms a pattern. check decides the result code and whether the page closes. The
 * caller passes the expected pattern in the gesturePassword extra and, for verification, the user
 * to log in. Result 2 is preset in onCreate and is replaced only when check accepts a gesture.
 */
package com.fenrator.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrator.client.Model.CgUser;
import com.fenrator.client.ui.GestureLockViewGroup;

import java.util.Arrays;

/**
 * 手势密码页。type 0（默认）验证：与gesturePassword一致则登录user，返回0；
 * type 1 设置：返回1及画出的gesturePassword；type 2 确认：与第一次一致则返回0及gesturePassword。
 */
public class GesturePasswordActivity extends MyActivity {
	private static final long serialVersionUID = 1L;
	private TextView gptext;
	private int[] gesturePassword;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_password);
		gesturePassword = getIntent().getIntArrayExtra("gesturePassword");
		type = getIntent().getIntExtra("type", 0);
		((TextView) findViewById(R.id.gpname)).setText(getIntent().getStringExtra("name"));
		gptext = (TextView) findViewById(R.id.gptext);
		gptext.setText(getIntent().getStringExtra("title"));
		// The switch to account login is offered only in verify mode.
		if (type != 0) {
			findViewById(R.id.gpquit).setVisibility(View.GONE);
		}
		//未通过时（包括返回键）返回2，调用方把0当作通过
		setResult(2, new Intent());
		((GestureLockViewGroup) findViewById(R.id.id_gestureLockViewGroup))
				.setOnGestureListener(new GestureLockViewGroup.OnGestureListener() {
					@Override
					public void onGesture(int[] choose) {
						check(choose);
					}
				});
	}

	private void check(int[] choose) {
		// This check applies in every mode: a pattern of 0 to 3 points is rejected before any
		// comparison, and the page stays open.
		if (choose.length < 4) {
			gptext.setText("至少连接4个点，请重新绘制");
		} else if (type == 1) {
			setResult(1, new Intent().putExtra("gesturePassword", choose));
			finish();
		} else if (Arrays.equals(choose, gesturePassword)) {
			// Only verify mode logs the user in; confirm mode just returns the pattern with code
			// 0.
			if (type == 0) {
				myApplication.setUser((CgUser) getIntent().getSerializableExtra("user"));
			}
			setResult(0, new Intent().putExtra("gesturePassword", choose));
			finish();
		} else {
			gptext.setText(type == 2 ? "与第一次绘制的不一致，请重新绘制" : "手势密码错误，请重新绘制");
		}
	}

	/**
	 * 不用手势密码，改用账号密码登录
	 */
	public void quit(View view) {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}

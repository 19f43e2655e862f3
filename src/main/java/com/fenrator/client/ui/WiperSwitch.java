/*
 * Draws an on/off switch as a rounded bar with a white knob and flips its state on each click.
 * onClick toggles checked, redraws and then notifies the listener; setChecked changes the state
 * and redraws without notifying anyone.
 */
package com.fenrator.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滑动开关，点击切换；开为绿色，关为灰色
 */
public class WiperSwitch extends View implements View.OnClickListener {

	/**
	 * 开关状态改变的回调
	 */
	public interface OnChangedListener {
		void OnChanged(WiperSwitch wiperSwitch, boolean checkState);
	}

	private boolean checked;
	private OnChangedListener listener;
	private Paint paint = new Paint();

	public WiperSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		checked = !checked;
		invalidate();
		if (listener != null) {
			listener.OnChanged(this, checked);
		}
	}

	/**
	 * Does not call the listener, so setting the state in code raises no OnChanged.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float w = getWidth();
		paint.setColor(checked ? Color.parseColor("#3bb958") : Color.parseColor("#bbbbbb"));
		// A corner radius of h/2 makes both ends half circles.
		canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, paint);
		paint.setColor(Color.WHITE);
		// The knob sits at the left end when off and at the right end when on; radius h/2 - 2
		// leaves a 2 px rim.
		canvas.drawCircle(checked ? w - h / 2 : h / 2, h / 2, h / 2 - 2, paint);
	}
}

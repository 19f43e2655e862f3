/*
 * Draws a ring progress bar with the percentage in its center. The constructor reads colors, ring
 * width, text size, max and whether to show text from XML attributes, with defaults. onDraw draws
 * the full ring in roundColor, then an arc clockwise from twelve o'clock in proportion to progress
 * / max, then the percent text. setProgress clamps the value and schedules a redraw from any
 * thread.
 */
package com.fenrator.client.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fenrator.client.R;

/**
 * 圆环进度条，中间显示百分比
 */
public class RoundProgressBar extends View {

	private Paint paint = new Paint();
	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int textColor;
	private float textSize;
	private int max;
	private boolean textIsDisplayable;
	private int progress;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.parseColor("#3bb958"));
		// getDimension's default is a raw pixel value, so 5 means 5 px, not 5 dp.
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.parseColor("#3bb958"));
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		a.recycle();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Both center coordinates come from the width, so the ring is sized to the width and
		// centered at (w/2, w/2).
		float center = getWidth() / 2f;
		// The radius is reduced by half the stroke so the stroke stays inside the view.
		float radius = center - roundWidth / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(center, center, radius, paint);
		paint.setColor(roundProgressColor);
		RectF oval = new RectF(center - radius, center - radius, center + radius, center + radius);
		// Start angle -90 is twelve o'clock; e.g. progress 25 of max 100 sweeps 90 degrees.
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
		if (textIsDisplayable) {
			// The percentage is truncated, e.g. progress 2 of max 3 shows "66%".
			String text = (int) (100f * progress / max) + "%";
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			// Text is centered horizontally by its measured width; adding textSize / 2 to the
			// baseline roughly centers it vertically.
			canvas.drawText(text, center - paint.measureText(text) / 2, center + textSize / 2, paint);
		}
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * 设置进度（0到max），可在任意线程调用
	 */
	public void setProgress(int progress) {
		// Clamped to 0..max, e.g. 150 with max 100 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(progress, max));
		// postInvalidate may be called off the UI thread, unlike invalidate.
		postInvalidate();
	}
}

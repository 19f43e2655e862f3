/*
 * Draws a count by count grid of circles and records which circles the finger passes through.
 * onTouchEvent maps each touch position to a point number through point() and appends new numbers
 * to choose; on lift it sets up, hands the sequence to the listener as an int array and redraws.
 * onDraw reads the same choose and up state to draw lines between consecutive points and to color
 * chosen circles with colorOn while drawing or colorUp after lift. Grid geometry comes from
 * cell(), shared by hit testing and drawing so they always agree.
 */
package com.fenrator.client.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenrator.client.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码九宫格：手指依次划过的点记为手势（点的编号按行从0起），抬起时交给回调
 */
public class GestureLockViewGroup extends View {

	/**
	 * 手势画完的回调
	 */
	public interface OnGestureListener {
		void onGesture(int[] choose);
	}

	private int colorInner, colorOuter, colorOn, colorUp;
	/**
	 * Points per side, 3 by default, giving points 0 to 8 numbered by rows.
	 */
	private int count;
	/**
	 * Points in the order touched; never holds the same point twice.
	 */
	private List<Integer> choose = new ArrayList<Integer>();
	/**
	 * True from finger lift until the next ACTION_DOWN; selects colorUp instead of colorOn.
	 */
	private boolean up;
	private Paint paint = new Paint();
	private OnGestureListener listener;

	public GestureLockViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GestureLockViewGroup);
		colorInner = a.getColor(R.styleable.GestureLockViewGroup_color_no_finger_inner_circle, Color.parseColor("#bbbbbb"));
		colorOuter = a.getColor(R.styleable.GestureLockViewGroup_color_no_finger_outer_circle, Color.parseColor("#bbbbbb"));
		colorOn = a.getColor(R.styleable.GestureLockViewGroup_color_finger_on, Color.parseColor("#3bb958"));
		colorUp = a.getColor(R.styleable.GestureLockViewGroup_color_finger_up, Color.parseColor("#fe7800"));
		count = a.getInt(R.styleable.GestureLockViewGroup_count, 3);
		a.recycle();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(4);
	}

	public void setOnGestureListener(OnGestureListener listener) {
		this.listener = listener;
	}

	// 每个点所占格子的边长
	private float cell() {
		// Uses the shorter side so cells are square and the grid sits at the top left, e.g. a 300
		// by 400 view with count 3 gives 100.
		return Math.min(getWidth(), getHeight()) / (float) count;
	}

	// 触点落在哪个点的圆内，不在任何点上时为-1
	private int point(float x, float y) {
		float c = cell();
		// Casting to int truncates toward zero, so x between -c and 0 still gives column 0; the x
		// < 0 test below rejects such points.
		int col = (int) (x / c), row = (int) (y / c);
		float dx = x - (col + 0.5f) * c, dy = y - (row + 0.5f) * c;
		// A touch counts only within c/3 of the cell center, the same radius as the outer circle
		// in onDraw; e.g. c = 100 and touch (160, 40) gives column 1, row 0, dx 10, dy -10, 200 <=
		// 1111, so point 1.
		if (x < 0 || y < 0 || col >= count || row >= count || dx * dx + dy * dy > c * c / 9) {
			return -1;
		}
		return row * count + col;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// No break: the down position is also hit tested by the ACTION_MOVE branch below.
			choose.clear();
			up = false;
			//按下的点也要记下，继续往下
		case MotionEvent.ACTION_MOVE:
			int i = point(event.getX(), event.getY());
			// A point passed over again is ignored, so each point appears once.
			if (i >= 0 && !choose.contains(i)) {
				choose.add(i);
			}
			break;
		case MotionEvent.ACTION_UP:
			up = true;
			// Lifting without having touched any point reports nothing.
			if (listener != null && !choose.isEmpty()) {
				int[] gesture = new int[choose.size()];
				for (int k = 0; k < gesture.length; k++) {
					gesture[k] = choose.get(k);
				}
				listener.onGesture(gesture);
			}
			break;
		}
		// Redraws after every event; returning true keeps the remaining events of the gesture
		// coming to this view.
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float c = cell();
		paint.setColor(up ? colorUp : colorOn);
		for (int k = 1; k < choose.size(); k++) {
			int a = choose.get(k - 1), b = choose.get(k);
			// Point a sits in column a % count and row a / count, e.g. point 5 in a 3 by 3 grid is
			// at (2.5c, 1.5c).
			canvas.drawLine((a % count + 0.5f) * c, (a / count + 0.5f) * c, (b % count + 0.5f) * c, (b / count + 0.5f) * c, paint);
		}
		for (int k = 0; k < count * count; k++) {
			float x = (k % count + 0.5f) * c, y = (k / count + 0.5f) * c;
			boolean on = choose.contains(k);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(on ? (up ? colorUp : colorOn) : colorOuter);
			canvas.drawCircle(x, y, c / 3, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(on ? (up ? colorUp : colorOn) : colorInner);
			// Outer ring radius c/3 matches the hit radius; the filled dot is c/10.
			canvas.drawCircle(x, y, c / 10, paint);
		}
	}
}

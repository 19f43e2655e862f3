/*
 * Puts a header TextView above the ListView and hides it with a negative top margin equal to its
 * 60dp height. Touches on the list drive a state machine: pulling down while the list is at its
 * top slides the header in by half the finger distance and switches between pull and release
 * states; lifting in the release state enters refreshing and calls the listener, and
 * finishRefreshing hides the header again. The layout must declare the ListView as its first
 * child, because the header is inserted at index 0 ahead of it.
 */
package com.fenrator.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrator.client.R;
import com.fenrator.client.Util.DipUtil;

/**
 * 下拉刷新控件，内容为一个ListView；列表在顶端时下拉超过头部高度并松开即刷新
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

	/**
	 * 下拉刷新的回调
	 */
	public interface PullToRefreshListener {
		void onRefresh();
	}

	/**
	 * currentStatus takes one of these four values; it starts at STATUS_REFRESH_FINISHED.
	 */
	private static final int STATUS_PULL_TO_REFRESH = 0;
	private static final int STATUS_RELEASE_TO_REFRESH = 1;
	private static final int STATUS_REFRESHING = 2;
	private static final int STATUS_REFRESH_FINISHED = 3;

	private PullToRefreshListener mListener;
	private TextView header;
	private ListView listView;
	private int hideHeaderHeight;
	private int currentStatus = STATUS_REFRESH_FINISHED;
	private float yDown;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Header height in pixels, also the pull distance after halving needed to arm a refresh.
		hideHeaderHeight = DipUtil.dip2px(context, 60);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText(R.string.pull_to_refresh);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, hideHeaderHeight);
		// A negative top margin equal to the height places the header fully above the visible
		// area.
		lp.topMargin = -hideHeaderHeight;
		addView(header, 0, lp);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Index 1 because the constructor inserted the header at index 0; a child here that is not
		// a ListView throws a ClassCastException.
		listView = (ListView) getChildAt(1);
		listView.setOnTouchListener(this);
	}

	/**
	 * 设置下拉刷新的回调，id为该列表的编号
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View first = listView.getChildAt(0);
		// The list counts as at the top when it has no rows or when its first row is shown with
		// its top edge not scrolled off.
		boolean atTop = first == null || (listView.getFirstVisiblePosition() == 0 && first.getTop() >= 0);
		// Returning false lets the ListView scroll normally; while refreshing, pulls are ignored
		// until finishRefreshing runs.
		if (!atTop || currentStatus == STATUS_REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen Y is used because moving the header shifts the list, which would change
			// view-relative coordinates.
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			int distance = (int) (event.getRawY() - yDown);
			// Upward or zero movement is left to the list so it can scroll.
			if (distance <= 0) {
				return false;
			}
			// Finger distance is halved; e.g. with a 180 px header a 400 px drag gives 200 > 180,
			// the release state, and a top margin of 20.
			currentStatus = distance / 2 > hideHeaderHeight ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
			header.setText(currentStatus == STATUS_RELEASE_TO_REFRESH ? R.string.release_to_refresh : R.string.pull_to_refresh);
			setHeaderTopMargin(distance / 2 - hideHeaderHeight);
			return true;
		case MotionEvent.ACTION_UP:
		// ACTION_CANCEL and other actions are handled like a lift.
		default:
			if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
				currentStatus = STATUS_REFRESHING;
				header.setText(R.string.refreshing);
				setHeaderTopMargin(0);
				if (mListener != null) {
					mListener.onRefresh();
				}
				return true;
			} else if (currentStatus == STATUS_PULL_TO_REFRESH) {
				finishRefreshing();
				return true;
			}
			// Reached only in the finished state, where there is nothing to undo.
			break;
		}
		return false;
	}

	/**
	 * 刷新结束，收起头部；可在任意线程调用
	 */
	public void finishRefreshing() {
		// post runs the reset on the UI thread, so callers may finish a refresh from a worker
		// thread.
		post(new Runnable() {
			@Override
			public void run() {
				currentStatus = STATUS_REFRESH_FINISHED;
				header.setText(R.string.pull_to_refresh);
				setHeaderTopMargin(-hideHeaderHeight);
			}
		});
	}

	private void setHeaderTopMargin(int margin) {
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		lp.topMargin = margin;
		// setLayoutParams requests a new layout so the margin change takes effect.
		header.setLayoutParams(lp);
	}
}

/*
 * Wraps a scrolling first child and adds a footer TextView after inflation. Touch handling watches
 * for an upward drag once the child can scroll no further down. Past PULL_DISTANCE pixels, it
 * switches the footer to loading and calls the listener. The caller must call
 * onFooterRefreshComplete when its load ends, because refreshing blocks any further pull until
 * then. needUpPull and refreshing together decide the footer's text and visibility through
 * updateFooter.
 */
package com.taldario.parkapp.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.LinearLayout;

/**
 * 包住页面滚动内容(第一个子控件)的容器, 底部带一个页脚: 内容已到底时向上拉超过PULL_DISTANCE像素,
 * 页脚显示"加载中..."并回调onFooterRefresh.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/** 触发加载所需的上拉距离(px) */
	private static final int PULL_DISTANCE = 50;
	private OnFooterRefreshListener onFooterRefreshListener;
	private TextView footer;
	/**
	 * needUpPull turns loading more on; refreshing is true from the start of a load until
	 * onFooterRefreshComplete.
	 */
	private boolean needUpPull, refreshing;
	private float downY;
	// pulled: this gesture already started a refresh
	private boolean pulled;
	private int touchSlop;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Movement under touchSlop is treated as part of a tap, so a small upward jitter does not
		// take the gesture away from the child.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setTextColor(Color.DKGRAY);
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		footer.setPadding(pad, pad, pad, pad);
		updateFooter();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 内容占满页脚以上的空间
		View content = getChildAt(0);
		// A MATCH_PARENT child would leave no room for the footer in a vertical LinearLayout, so
		// height 0 with weight 1 gives it all the space the footer leaves.
		if (content != null && content.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
			LayoutParams lp = (LayoutParams) content.getLayoutParams();
			lp.height = 0;
			lp.weight = 1;
		}
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		onFooterRefreshListener = listener;
	}

	public void removeAllListeners() {
		onFooterRefreshListener = null;
	}

	public void setNeedUpPull(boolean needUpPull) {
		this.needUpPull = needUpPull;
		updateFooter();
	}

	/** 本控件没有下拉刷新的页头, 下拉无需开关 */
	public void setNeedDownPull(boolean needDownPull) {
	}

	/** 页脚显示加载中 */
	public void footerRefreshing() {
		refreshing = true;
		updateFooter();
	}

	/** 加载结束, 页脚恢复 */
	public void onFooterRefreshComplete() {
		refreshing = false;
		updateFooter();
	}

	private void updateFooter() {
		footer.setText(refreshing ? "加载中..." : "上拉加载更多");
		// The footer stays visible while loading, even if needUpPull was turned off in the
		// meantime.
		footer.setVisibility(refreshing || needUpPull ? VISIBLE : GONE);
	}

	private boolean canPull() {
		return needUpPull && !refreshing && onFooterRefreshListener != null;
	}

	/** 内容已滚到底部 */
	private boolean atBottom() {
		View content = getChildAt(0);
		// canScrollVertically(1) is false once the child cannot scroll further down. With no
		// child, or with the footer as the first child, there is nothing to scroll, so this counts
		// as the bottom.
		return content == null || content == footer || !content.canScrollVertically(1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 上拉且内容到底时接管手势
			if (canPull() && downY - ev.getY() > touchSlop && atBottom()) {
				pull(ev.getY());
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulled = false;
			// The view claims the gesture only when a pull is possible, so the later MOVE and UP
			// events arrive here.
			return canPull();
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			pull(ev.getY());
			return true;
		}
		return true;
	}

	/** 上拉超过PULL_DISTANCE时开始加载, 每次手势最多一次 */
	private void pull(float y) {
		if (!pulled && canPull() && downY - y > PULL_DISTANCE && atBottom()) {
			pulled = true;
			footerRefreshing();
			onFooterRefreshListener.onFooterRefresh(this);
		}
	}
}

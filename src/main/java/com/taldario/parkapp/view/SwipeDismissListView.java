/*
 * Tracks each gesture from its ACTION_DOWN. down() records the start point and the row under it,
 * and checkSwipe() decides once whether the drag is sideways or vertical. While swiping,
 * onTouchEvent slides and fades that row, and up() either snaps it back or moves it out and
 * reports its position. reset() clears this per-gesture state, and non-swipe events go to
 * ListView.
 */
package com.taldario.parkapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 可左右滑动删除条目的ListView: 横向拖动超过行宽的1/3(或横向快速滑动)时移除该行并回调onDismiss.
 * 竖向滑动和点击与普通ListView相同.
 */
public class SwipeDismissListView extends ListView {

	public interface OnDismissCallback {
		/** position: the adapter position of the removed row */
		void onDismiss(int position);
	}

	private OnDismissCallback onDismissCallback;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private float downX, downY;
	private int downPosition = INVALID_POSITION;
	private View downView;
	private VelocityTracker velocityTracker;
	// swiping: the gesture is a sideways drag; vertical: the list scrolls, no swipe this gesture
	private boolean swiping, vertical;

	public SwipeDismissListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		// The fling threshold is 16 times the system's minimum fling velocity, in pixels per
		// second.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	public void setOnDismissCallback(OnDismissCallback onDismissCallback) {
		this.onDismissCallback = onDismissCallback;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 按下位置在子控件上时也能接管横向滑动
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			down(ev);
		} else if (action == MotionEvent.ACTION_MOVE && checkSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (checkSwipe(ev)) {
				float dx = ev.getX() - downX;
				// The row follows the finger and fades as it goes: a drag of half the row's width
				// leaves alpha 0.5, and a drag of the full width or more leaves 0.
				downView.setTranslationX(dx);
				downView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / downView.getWidth()));
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (swiping) {
				up(ev);
				return true;
			}
			reset();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (downView != null) {
				downView.setTranslationX(0);
				downView.setAlpha(1f);
			}
			reset();
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void down(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		swiping = false;
		vertical = false;
		downPosition = pointToPosition((int) downX, (int) downY);
		// pointToPosition gives an adapter position; subtracting the first visible position turns
		// it into the index of the row's on-screen child view.
		downView = downPosition == INVALID_POSITION ? null : getChildAt(downPosition
				- getFirstVisiblePosition());
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.clear();
		velocityTracker.addMovement(ev);
	}

	/** 判断本次手势是否为横向拖动; 首次判定时取消列表自身的按下/点击状态 */
	private boolean checkSwipe(MotionEvent ev) {
		if (downView == null || velocityTracker == null)
			return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE || swiping)
			velocityTracker.addMovement(ev);
		if (swiping)
			return true;
		if (vertical)
			return false;
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		// The drag counts as sideways only past touchSlop and when more than twice as wide as it
		// is tall: dx 30 with dy 10 swipes, dx 30 with dy 20 does not. A dy past touchSlop first
		// locks the gesture as vertical instead.
		if (dx > touchSlop && dx > dy * 2) {
			swiping = true;
			requestDisallowInterceptTouchEvent(true);
			// A copy of the event with ACTION_CANCEL is sent to ListView's own handler, which
			// clears its pressed row and pending click, so the swipe does not also select the row.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		} else if (dy > touchSlop) {
			vertical = true;
		}
		return swiping;
	}

	private void up(MotionEvent ev) {
		velocityTracker.addMovement(ev);
		velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
		float dx = ev.getX() - downX;
		float vx = velocityTracker.getXVelocity();
		float vy = velocityTracker.getYVelocity();
		// The row is dismissed if dragged past a third of its width, or if flung fast enough, more
		// sideways than vertically and in the drag's direction. On a 600 px row, a 250 px drag
		// dismisses and a 150 px drag needs a fling.
		boolean dismiss = Math.abs(dx) > downView.getWidth() / 3
				|| (Math.abs(vx) >= minFlingVelocity && Math.abs(vx) > Math.abs(vy)
						&& (vx > 0) == (dx > 0));
		final View view = downView;
		// Header rows are subtracted, so a swipe on a header gives a negative position and no
		// callback.
		final int position = downPosition - getHeaderViewsCount();
		// reset() clears downView, so the row view and position are copied into finals first.
		reset();
		if (!dismiss) {
			view.setTranslationX(0);
			view.setAlpha(1f);
			return;
		}
		// 移出该行, 再在主线程中回调(行视图复用前恢复原状)
		view.setTranslationX(dx > 0 ? view.getWidth() : -view.getWidth());
		view.setAlpha(0f);
		post(new Runnable() {
			public void run() {
				view.setTranslationX(0);
				view.setAlpha(1f);
				if (onDismissCallback != null && position >= 0)
					onDismissCallback.onDismiss(position);
			}
		});
	}

	private void reset() {
		swiping = false;
		vertical = false;
		downView = null;
		downPosition = INVALID_POSITION;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}

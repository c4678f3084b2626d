/*
 * Lays out a handle and a content child along one axis. openedPosition() and closedPosition() give
 * the handle's offset on that axis, and onLayout places the content against the handle on the side
 * that invert selects. open() switches instantly by laying out again. animateClose() slides both
 * children by the distance between the two positions, then, after the same duration, marks the
 * drawer closed, hides the content and calls the listener. The handle and content ids are checked
 * in the constructor and the child views in onFinishInflate, so a layout without them fails at
 * inflation.
 */
package framework.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import com.taldario.parkapp.R;

/**
 * 可从四个方向滑出的抽屉: 一个把手(handle)和一个内容(content)子控件, 由XML属性handle/content指定id.
 * direction: 0 topToBottom(默认, 内容在上、把手在下, 关闭时向上收起), 1 bottomToTop, 2 leftToRight,
 * 3 rightToLeft. topOffset: 打开时内容离开起始边的距离; bottomOffset: 关闭时把手露出边外的距离.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	private static final int ANIMATION_DURATION = 300;
	private final int handleId, contentId;
	private final boolean vertical;
	// true for topToBottom/leftToRight: the content lies before the handle
	private final boolean invert;
	private final int topOffset, bottomOffset;
	private View handle, content;
	private boolean expanded;
	/**
	 * closing is true only while a close animation runs; open() clears it, so a pending close step
	 * does nothing.
	 */
	private boolean closing;
	private OnDrawerCloseListener onDrawerCloseListener;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer);
		int direction = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction, 0);
		handleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
		contentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
		topOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_topOffset, 0);
		bottomOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_bottomOffset, 0);
		a.recycle();
		if (handleId == 0 || contentId == 0)
			throw new IllegalArgumentException("The handle and content attributes are required");
		// Directions 0 and 1 slide vertically, 2 and 3 horizontally.
		vertical = direction < 2;
		invert = direction == 0 || direction == 2;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(handleId);
		content = findViewById(contentId);
		if (handle == null || content == null)
			throw new IllegalArgumentException("The handle and content attributes must name child views");
		// expanded is false at inflation, so the drawer starts closed with its content invisible.
		content.setVisibility(expanded ? VISIBLE : INVISIBLE);
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		onDrawerCloseListener = listener;
	}

	/** 立即打开(无动画) */
	public void open() {
		closing = false;
		expanded = true;
		content.setVisibility(VISIBLE);
		requestLayout();
		invalidate();
	}

	/** 以动画收起内容, 结束后置为关闭并回调onDrawerClosed */
	public void animateClose() {
		if (!expanded || closing)
			return;
		closing = true;
		// The slide distance runs from the open handle position to the closed one. With invert, an
		// 800 px tall drawer, a 100 px handle, topOffset 0 and bottomOffset 20, it is -20 - 700 =
		// -720, an upward slide.
		int d = closedPosition() - openedPosition();
		for (View v : new View[] { handle, content }) {
			TranslateAnimation anim = vertical ? new TranslateAnimation(0, 0, 0, d)
					: new TranslateAnimation(0, d, 0, 0);
			anim.setDuration(ANIMATION_DURATION);
			// fillAfter holds both children at the end of the slide until the delayed step clears
			// the animations and lays them out closed.
			anim.setFillAfter(true);
			v.startAnimation(anim);
		}
		postDelayed(new Runnable() {
			public void run() {
				// If open() ran during the animation, closing is false here and the drawer stays
				// open.
				if (!closing)
					return;
				closing = false;
				expanded = false;
				handle.clearAnimation();
				content.clearAnimation();
				content.setVisibility(INVISIBLE);
				requestLayout();
				if (onDrawerCloseListener != null)
					onDrawerCloseListener.onDrawerClosed();
			}
		}, ANIMATION_DURATION);
	}

	private int length() {
		return vertical ? getHeight() : getWidth();
	}

	private int handleLength() {
		return vertical ? handle.getMeasuredHeight() : handle.getMeasuredWidth();
	}

	/** 打开时把手在滑动方向上的位置 */
	private int openedPosition() {
		return invert ? length() - topOffset - handleLength() : topOffset;
	}

	/** 关闭时把手在滑动方向上的位置 */
	private int closedPosition() {
		return invert ? -bottomOffset : length() - handleLength() + bottomOffset;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		// 内容占去把手与topOffset之外的全部空间
		if (vertical) {
			// With an 800 px height, a 100 px handle and a topOffset of 40, the content is exactly
			// 660 px tall; it never goes below 0.
			int h = Math.max(0, height - handle.getMeasuredHeight() - topOffset);
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		} else {
			int w = Math.max(0, width - handle.getMeasuredWidth() - topOffset);
			content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int pos = expanded ? openedPosition() : closedPosition();
		int hw = handle.getMeasuredWidth(), hh = handle.getMeasuredHeight();
		int cw = content.getMeasuredWidth(), ch = content.getMeasuredHeight();
		if (vertical) {
			// 把手水平居中, 内容紧贴把手
			int hl = (r - l - hw) / 2;
			handle.layout(hl, pos, hl + hw, pos + hh);
			// With invert, the content ends where the handle starts; otherwise it starts where the
			// handle ends.
			int ct = invert ? pos - ch : pos + hh;
			content.layout(0, ct, cw, ct + ch);
		} else {
			int ht = (b - t - hh) / 2;
			handle.layout(pos, ht, pos + hw, ht + hh);
			int cl = invert ? pos - cw : pos + hw;
			content.layout(cl, 0, cl + cw, ch);
		}
	}
}

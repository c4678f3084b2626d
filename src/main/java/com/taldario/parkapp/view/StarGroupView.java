/*
 * Five ImageViews in a horizontal row share one drawable. setStar marks the first count of them as
 * selected, so a selector drawable draws those filled. setSelector sets the image and a square
 * size in dp.
 */
package com.taldario.parkapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 一排五颗星, 前n颗为选中状态(由selector图片区分选中与未选中).
 */
public class StarGroupView extends LinearLayout {
	private static final int COUNT = 5;
	private ImageView[] stars = new ImageView[COUNT];
	/**
	 * Starts as WRAP_CONTENT, so the stars take their drawable's own size until setSelector is
	 * called.
	 */
	private int sizePx = LayoutParams.WRAP_CONTENT;

	public StarGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		for (int i = 0; i < COUNT; i++) {
			stars[i] = new ImageView(context);
			stars[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(stars[i], new LayoutParams(sizePx, sizePx));
		}
	}

	/**
	 * 设置星星图片(state selector)及每颗星的边长(dp).
	 */
	public void setSelector(int drawableRes, int sizeDp) {
		sizePx = dp(sizeDp);
		for (ImageView star : stars) {
			star.setImageResource(drawableRes);
			LayoutParams lp = (LayoutParams) star.getLayoutParams();
			lp.width = sizePx;
			lp.height = sizePx;
			star.setLayoutParams(lp);
		}
	}

	/**
	 * 选中前count颗星, 其余不选中; marginLeftDp/marginRightDp为每颗星左右的间距(dp).
	 */
	public void setStar(int count, int marginLeftDp, int marginRightDp) {
		for (int i = 0; i < COUNT; i++) {
			// A count of 0 or less selects none and 5 or more selects all; count 3 selects indexes
			// 0, 1 and 2.
			stars[i].setSelected(i < count);
			LayoutParams lp = (LayoutParams) stars[i].getLayoutParams();
			lp.leftMargin = dp(marginLeftDp);
			lp.rightMargin = dp(marginRightDp);
			stars[i].setLayoutParams(lp);
		}
	}

	private int dp(int dp) {
		// Rounds to the nearest pixel: 25 dp at density 1.5 gives 37.5 + 0.5, which truncates to
		// 38.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}
}

/*
 * Adds two shortcuts to the AQuery chain. One sets the text color from a color resource id. The
 * other loads a URL image with memory and file caching and a fallback resource.
 */
package framework.util;

import android.app.Activity;
import android.content.Context;

import com.androidquery.AbstractAQuery;

/**
 * AQuery with the app's own shortcuts.
 */
public class MyQuery extends AbstractAQuery<MyQuery> {

	public MyQuery(Activity act) {
		super(act);
	}

	public MyQuery(Context context) {
		super(context);
	}

	/**
	 * 用颜色资源设置文字颜色
	 */
	public MyQuery textColorId(int colorId) {
		return textColor(getContext().getResources().getColor(colorId));
	}

	/**
	 * 加载网络图片，失败时显示fallback
	 */
	public MyQuery image(String url, int fallback) {
		return image(url, true, true, 0, fallback);
	}
}

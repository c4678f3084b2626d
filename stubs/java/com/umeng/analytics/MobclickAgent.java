// Stand-in for the analytics SDK: sends nothing; online settings are never fetched.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void updateOnlineConfig(Context context) {
	}
}

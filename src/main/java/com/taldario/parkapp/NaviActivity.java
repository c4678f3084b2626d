package com.taldario.parkapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.taldario.act.BaseActivity;

import framework.util.DdUtil;

/**
 * 导航: hands the point in the lat/lon extras to the device's navigation app, then closes.
 */
public class NaviActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		double lat = getIntent().getDoubleExtra("lat", 0);
		double lon = getIntent().getDoubleExtra("lon", 0);
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon));
		if (it.resolveActivity(getPackageManager()) != null) {
			startActivity(it);
		} else {
			DdUtil.showTip(mthis, "没有找到可用的导航应用");
		}
		finish();
	}
}

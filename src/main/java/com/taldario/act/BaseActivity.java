package com.taldario.act;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.taldario.android.locationa.CityManager;
import com.taldario.parkapp.R;

import framework.util.DdUtil;
import framework.util.MyQuery;

/**
 * 所有页面的基类: aq for the views, the page's loading and network-error views, and the app's
 * location when a page asks for it.
 */
public class BaseActivity extends Activity {
	/**
	 * Set at construction, so subclasses may use it before super.onCreate.
	 */
	public BaseActivity mthis = this;
	public MyQuery aq;
	private boolean needLocation = false;
	private LocationManagerProxy locationProxy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aq = new MyQuery(this);
		DdUtil.initApp(this);
		if (needLocation) {
			initLocation();
		}
	}

	/**
	 * 需要定位: called before super.onCreate; the first fix resolves the city into
	 * CityManager.cityLocation.
	 */
	public void needLocationInit() {
		needLocation = true;
	}

	private void initLocation() {
		locationProxy = LocationManagerProxy.getInstance(this);
		locationProxy.requestLocationUpdates("lbs", 2000, 10, new AMapLocationListener() {
			@Override
			public void onLocationChanged(final AMapLocation location) {
				locationProxy.removeUpdates(this);
				new Thread() {
					@Override
					public void run() {
						String[] city = CityManager.getCityByCoord(mthis, location.getLongitude(),
								location.getLatitude());
						if (city != null) {
							CityManager.cityLocation.put("id", city[0]);
							CityManager.cityLocation.put("name", city[1]);
						}
					}
				}.start();
			}

			@Override
			public void onLocationChanged(Location location) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationProxy != null) {
			locationProxy.destory();
		}
	}

	/**
	 * 显示页面加载动画
	 */
	public void showLoadingAnim() {
		setNetView(R.id.loading_net, true);
	}

	/**
	 * 网络错误页的重试: hides the error view; pages that load again override it.
	 */
	public void netErrorFun() {
		setNetView(R.id.error_net, false);
	}

	/**
	 * Shows the page's network-error view, whose retry button calls netErrorFun().
	 */
	public void showNetError() {
		setNetView(R.id.loading_net, false);
		setNetView(R.id.error_net, true);
		View retry = findViewById(R.id.error_net_but);
		if (retry != null) {
			retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					netErrorFun();
				}
			});
		}
	}

	public void setNetView(int id, boolean show) {
		View v = findViewById(id);
		if (v != null) {
			v.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}

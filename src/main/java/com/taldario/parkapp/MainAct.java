/*
 * Shows a map centred on the device's location, fetches nearby parking lots from a web service and
 * lets the user pick one. The first location fix records the screen size, places a rotating
 * position marker, builds the query URL and calls netErrorFun. netErrorFun downloads up to 50
 * lots, draws a marker for each and fills the bottom panel with the first. Tapping a marker
 * selects it through onMarkerClick and setPoiInfo, and currentPark then drives the detail and
 * navigation buttons. onResume swaps in a new query when the static searchMagneticInfo has been
 * set, and the orientation sensor turns the position marker.
 */
package com.taldario.parkapp;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.CancelableCallback;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.androidquery.callback.AjaxStatus;
import com.taldario.act.BaseActivity;
import com.taldario.parkapp.bean.SearchMagneticInfo;
import com.taldario.util.OnCallBack;
import com.umeng.analytics.MobclickAgent;

import framework.util.DdUtil;
import framework.util.ICallBack;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MainAct extends BaseActivity implements
		LocationSource, AMapLocationListener, OnMarkerClickListener,
		SensorEventListener {

	private MapView mapView;
	private AMap aMap;

	private LocationManagerProxy mAMapLocationManager;
	private Marker mGPSMarker;
	private OnLocationChangedListener mListener;

	private SensorManager mSensorManager;
	private Sensor mSensor;
	/**
	 * Last heading in degrees applied to the position marker, kept between -180 and 180; new
	 * readings within 3 degrees of it are dropped.
	 */
	private float mAngle;

	/**
	 * Query URL for the parking lookup; set by the first location fix or by onResume after a
	 * search, and read by netErrorFun.
	 */
	private String url;
	/**
	 * When not null on resume, its name, coordinates and address replace the query; onResume then
	 * sets it to null, so each value is used once.
	 */
	public static SearchMagneticInfo searchMagneticInfo;

	/**
	 * Lots from the last fetch, at most 50 and in server order; markerList holds their markers in
	 * the same order, so a marker's position in markerList gives its displayed number.
	 */
	public static ArrayList<HashMap<String, Object>> mainList= new ArrayList<HashMap<String,Object>>();
	ArrayList<Marker> markerList = new ArrayList<Marker>();

	/**
	 * Lets the version check run only after the first fetch of this activity instance.
	 */
	boolean needVersionCheck = true;
	/**
	 * Becomes true once the first fix has been handled, so later fixes only refresh locationNow.
	 */
	boolean isLocationSucc=false;

	/**
	 * Latest fix; netErrorFun fetches nothing until it is set.
	 */
	public static AMapLocation locationNow;
	/**
	 * Lot shown in the bottom panel; read by the detail and navigation buttons.
	 */
	HashMap<String, Object> currentPark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.locationmodesource_activity);
		super.onCreate(savedInstanceState);
		mapView = findViewById(R.id.map);
		// The map view needs onCreate with the saved state before init asks it for its map.
		mapView.onCreate(savedInstanceState);
		init();
		showLoadingAnim();
		DdUtil.CheckNetwork(mthis, true);
		MobclickAgent.updateOnlineConfig(mthis);
		if (getIntent().getBooleanExtra("isfromlogo", false))
			startActivity(new Intent(mthis, LogoAdAct.class));
	}

	/**
	 * Adds a marker for one lot, with p_y as latitude and p_x as longitude, and stores the lot map
	 * on it so onMarkerClick can read it back. On screens wider than 1000 pixels the two pin icons
	 * are swapped for their _b variants, and any other icon is used as given. Appending to
	 * markerList means call order sets the lot's number.
	 */
	private void addMarkersToMap(HashMap<String, Object> map, int icon) {
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(new LatLng(DdUtil.getDouble(map.get("p_y")), DdUtil.getDouble(map.get("p_x"))));
		markerOption.perspective(true);
		if (widthPixels > 1000) {
			if (icon == R.drawable.poiicon) {
				markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.poiicon_b));
			} else if (icon == R.drawable.poiicon_sel) {
				markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.poiicon_sel_b));
			} else {
				markerOption.icon(BitmapDescriptorFactory.fromResource(icon));
			}
		} else {
			markerOption.icon(BitmapDescriptorFactory.fromResource(icon));
		}
		Marker mk = aMap.addMarker(markerOption);
		mk.setObject(map);
		markerList.add(mk);
	}

	/**
	 * Flies the camera to any tapped marker over 5000 ms at zoom 18 with a 30 degree tilt. For lot
	 * markers, which carry a map object, every lot pin is reset to the plain icon and the tapped
	 * one gets the selected icon. The tapped marker's position in markerList becomes the panel
	 * number, and the number stays 0 if the marker is not found.
	 */
	public boolean onMarkerClick(Marker marker) {
		aMap.animateCamera(
				CameraUpdateFactory.newCameraPosition(new CameraPosition(marker.getPosition(), 18, 0, 30)), 
				5000, new CancelableCallback() {
					@Override
					public void onFinish() {}
					@Override
					public void onCancel() {}
				});

		if (marker.getObject() != null) {
			int index = 0;
			for (int i = 0; i < markerList.size(); i++) {
				if (widthPixels > 1000) {
					markerList.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.poiicon_b));
				} else {
					markerList.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.poiicon));
				}
				if (markerList.get(i).equals(marker)) {
					index = i;
				}
			}
			if (widthPixels > 1000) {
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.poiicon_sel_b));
			} else {
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.poiicon_sel));
			}
			setPoiInfo((HashMap<String, Object>) marker.getObject(), index);

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Makes the lot current and fills the panel. The name is prefixed with index plus one, so
	 * index 2 shows "3.", the distance text comes from DdUtil, and an empty price shows a per-hour
	 * placeholder.
	 */
	private void setPoiInfo(HashMap<String, Object> map, int index) {
		currentPark = map;
		aq.id(R.id.txt_pname).text((index + 1) + "." + DdUtil.getStr(map.get("p_name")));
		aq.id(R.id.txt_arr).text(DdUtil.getDistance(DdUtil.getDouble(map.get("distance"))));
		aq.id(R.id.txt_money).text(DdUtil.getStr(map.get("p_price")).length() == 0 ? "-元/时" : DdUtil.getStr(map.get("p_price")));
	}

	/**
	 * Gets the map only once and wires the buttons; through DdUtil.setClick, each action runs when
	 * the click animation ends.
	 */
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
		DdUtil.setClick(mthis, R.id.img_location, new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// Does nothing until a first fix exists.
				if (locationNow != null) {
					aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(locationNow.getLatitude(), locationNow.getLongitude())));
				}
			}
		});

		DdUtil.setClick(mthis, R.id.img_write, new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				startActivity(new Intent(mthis, SuggestionActivity.class));
			}
		});

		DdUtil.setClick(mthis, R.id.ll_search, new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				startActivity(new Intent(mthis, ParkSearchActivity.class));
			}
		});

		DdUtil.setClick(mthis, R.id.ll_list, new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				Intent it = new Intent(mthis, ListAct.class);
				// Passes the search box hint, which holds the street or the searched place name,
				// to the list screen.
				it.putExtra("pname", DdUtil.getStr(aq.id(R.id.txt_search).getTextView().getHint()));
				startActivity(it);
			}
		});

		DdUtil.setClick(mthis, R.id.ll_info, new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// Does nothing until a fetch or a marker tap has set currentPark.
				if (currentPark != null)
					ParkDetailActivity.start(mthis, DdUtil.getStr(currentPark.get("id")));
			}
		});
	}

	private void setUpMap() {
		// The sensor is looked up here, so registerSensorListener in onResume relies on init
		// having run setUpMap.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		aMap.getUiSettings().setZoomControlsEnabled(false); //隐藏缩放按钮
		aMap.setMapType(AMap.MAP_TYPE_NORMAL); //选择正常显示模式，可选卫星、黑夜、导航
		// Makes this activity the map's location source, so the map calls activate and deactivate
		// and gets fixes through mListener.
		aMap.setLocationSource(this);
		aMap.setMyLocationEnabled(true);
		aMap.setMyLocationType(AMap.LOCATION_TYPE_MAP_FOLLOW);
		aMap.setOnMarkerClickListener(this);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		// Applies a pending search: the hint shows its name. If the search has coordinates, a new
		// search marker replaces the old one, the camera moves there, and those coordinates go
		// into the query instead of the current location's.
		if (searchMagneticInfo != null) {
			if (DdUtil.getStr(searchMagneticInfo.getName()).length() > 0) {
				aq.id(R.id.txt_search).getTextView().setHint(DdUtil.getStr(searchMagneticInfo.getName()));
			}
			// These are empty strings without a fix, but netErrorFun does not fetch in that case.
			String lat= locationNow != null ? String.valueOf(locationNow.getLatitude()) : "";
			String lng= locationNow != null ? String.valueOf(locationNow.getLongitude()) : "";
			if (searchMagneticInfo.getLat() != null && searchMagneticInfo.getLng() != null) {
				if (poiMarker != null) {
					poiMarker.destroy();
				}
				lat = searchMagneticInfo.getLat();
				lng = searchMagneticInfo.getLng();
				MarkerOptions markerOption = new MarkerOptions();
				markerOption.position(new LatLng(DdUtil.getDouble(lat), DdUtil.getDouble(lng)));
				markerOption.anchor(0.5f, 0.5f);
				markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.poimarker));
				poiMarker = aMap.addMarker(markerOption);

				aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(DdUtil.getDouble(lat), DdUtil.getDouble(lng))));
			}

			url = "http://api.parkinfo.example/tcb/poi/navipoi_parking_xy.do?lat=" + lat
					+ "&lng=" + lng + "&distance=3000&poiname="
					+ Uri.encode(DdUtil.getStr(searchMagneticInfo.getName())) + "&poiaddr=" + Uri.encode(DdUtil.getStr(searchMagneticInfo.getAddress()));
			// Clearing it keeps the same search from being applied again on the next resume.
			searchMagneticInfo = null;
			// Old lot markers are removed before the new fetch, so old and new results never mix
			// on the map.
			for (Marker mk : markerList) {
				mk.remove();
			}
			markerList.clear();

			// Hands the last fix back to the map's location layer.
			if(locationNow!=null&&mListener!=null){
				mListener.onLocationChanged(locationNow);
			}

			netErrorFun();
		}
		super.onResume();
		mapView.onResume();
		// Paired with the unregister in onPause.
		registerSensorListener();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops location updates and clears mListener while paused.
		deactivate();
		unRegisterSensorListener();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		unRegisterSensorListener();
	}

	public void onLocationChanged(Location location) {}

	public void onProviderDisabled(String provider) {}

	public void onProviderEnabled(String provider) {}

	public void onStatusChanged(String provider, int status, Bundle extras) {}

	/**
	 * Runs the parking query in url, but only when a fix exists; before the request the map zooms
	 * to 15 with no tilt.
	 */
	@Override
	public void netErrorFun(){
		if(locationNow!=null){
			aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
			aMap.moveCamera(CameraUpdateFactory.changeTilt(0));

			DdUtil.getJson(mthis, url, DdUtil.LoadingType.PAGELOADING, new OnCallBack() {
				public void onGet(int percent) {}
				public void onGetFinish(String url, JSONObject j, AjaxStatus status) {
					// Existing markers are destroyed first; any failure here is ignored so the
					// lists are still cleared.
					try {
						for (Marker m : markerList) {
							m.destroy();
						}
					} catch (Exception e) {}
					markerList.clear();
					mainList.clear();
					ArrayList<HashMap<String, Object>> parks = DdUtil.getResultList(j);
					if (parks.size() > 0) {
						for (int i = 0; i < parks.size(); i++) {
							// Keeps only the first 50 lots: with 80 results, mainList holds
							// entries 0 to 49.
							if (i < 50) mainList.add(parks.get(i));
						}
						aq.id(R.id.ll_bottom).visible();
						// The first lot is preselected in the panel and drawn with the selected
						// icon.
						final HashMap<String, Object> map = mainList.get(0);
						setPoiInfo(map, 0);

						// The navigation button reads currentPark when pressed, so it follows
						// later marker taps and not just this first lot.
						DdUtil.setClick(mthis, R.id.rl_navi, new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {}
							public void onAnimationRepeat(Animation animation) {}
							public void onAnimationEnd(Animation animation) {
								Intent it = new Intent(mthis, NaviActivity.class);
								it.putExtra("lat", DdUtil.getDouble(currentPark.get("p_y")));
								it.putExtra("lon", DdUtil.getDouble(currentPark.get("p_x")));
								startActivity(it);
							}
						});

						for (int i = 0; i < mainList.size(); i++) {
							if (i == 0)
								addMarkersToMap(mainList.get(i), R.drawable.poiicon_sel);
							else
								addMarkersToMap(mainList.get(i), R.drawable.poiicon);
						}
					} else {
						aq.id(R.id.ll_bottom).gone();
						DdUtil.showTip(mthis, "暂无停车场信息");
					}
					// The version check runs after the first fetch callback of this instance,
					// whatever that fetch returned.
					if (needVersionCheck) {
						needVersionCheck = false;
						DdUtil.getJson(mthis, "http://api.parkinfo.example/tcb/other/versionlist.do?vertype=a&vername=" + DdUtil.getAppversion(),
								new OnCallBack() {
							@Override
							public void onGet(int percent) {}
							@Override
							public void onGetFinish(String url, JSONObject j, AjaxStatus status) {
								// The dialog is shown only when info is -1 and at least one row
								// came back; the first row gives the text and the download link.
								if (DdUtil.getInt(DdUtil.getInfoMap(j).get("info")) == -1) {
									ArrayList<HashMap<String, Object>> arr = DdUtil.getResultList(j);
									if (arr.size() > 0) {
										String verinfo = DdUtil.getStr(arr.get(0).get("verinfo"));
										String link = DdUtil.getStr(arr.get(0).get("verlink"));
										if (link.indexOf("http") < 0) link = "http://" + link;
										final String verlink = link;
										DdUtil.showDialog(mthis, verinfo, "取消", "去下载", new ICallBack() {
											public void OnCallBack() {
												// Any failure to start a viewer for the link is
												// ignored.
												try {
													Intent intent = new Intent();
													intent.setAction(Intent.ACTION_VIEW);
													intent.setData(Uri.parse(verlink));
													startActivity(intent);
												} catch (Exception e) {}
											}
										});
									}
								}
							}
							@Override
							public void onGetBinError(String responseStr) {}
						});
					}
				}
				public void onGetBinError(String responseStr) {}
			});
		}
		// The base handler always runs, whether or not a fetch started.
		super.netErrorFun();
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Fixes are ignored while no map listener is attached, that is, after deactivate and
		// before the next activate.
		if (mListener != null && aLocation != null) {
			locationNow = aLocation;	// on app中全局唯一实例
			// Only the first fix reaches this block. Screen metrics are read here, so widthPixels
			// is 0 until then and the icon choice in addMarkersToMap depends on it.
			if(!isLocationSucc){
				DisplayMetrics metric = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metric);
				widthPixels = metric.widthPixels;
				heightPixels = metric.heightPixels;
				System.out.println(widthPixels+","+heightPixels);

				if (mGPSMarker == null) {
					MarkerOptions markerOption = new MarkerOptions();
					markerOption.position(new LatLng(aLocation.getLatitude(), aLocation.getLongitude()));
					markerOption.anchor(0.5f, 0.5f);
					markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
					mGPSMarker = aMap.addMarker(markerOption);

					aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(aLocation.getLatitude(), aLocation.getLongitude())));
				}
				// The street name becomes the search hint and also the poiname in the query built
				// below.
				aq.id(R.id.txt_search).getTextView().setHint(locationNow.getStreet());

				url = "http://api.parkinfo.example/tcb/poi/navipoi_parking_xy.do?lat=" + locationNow.getLatitude()
						+ "&lng=" + locationNow.getLongitude()
						+ "&distance=3000&poiname=" + Uri.encode(locationNow.getStreet())+ "&poiaddr=" + Uri.encode(locationNow.getAddress());
				netErrorFun();
				// Set after the fetch starts, so later fixes neither move the camera nor fetch
				// again.
				isLocationSucc=true;
			}
		}
	}

	/**
	 * Starts location updates only once, every 2000 ms or 10 m, with this activity receiving them.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationUpdates("lbs", 2000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press, not a held key, exits the app; the method still returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			DdUtil.exitApp(mthis);
		}
		return false;
	}

	/**
	 * Maps the display rotation to an offset that is added to the sensor heading: 270 degrees maps
	 * to -90, and any other value to 0.
	 */
	public static int getScreenRotationOnPhone(Context context) {
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		switch (display.getRotation()) {
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return -90;
		}
		return 0;
	}

	/**
	 * Minimum milliseconds between applied heading updates.
	 */
	private final int TIME_SENSOR = 100; //更新时间
	private long lastTime = 0;

	/**
	 * 注册方向传感器监听
	 */
	public void registerSensorListener() {
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * unregister方法
	 */
	public void unRegisterSensorListener() {
		mSensorManager.unregisterListener(this, mSensor);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Applies at most one update per 100 ms. lastTime advances only when a heading is applied,
		// so a skipped small change is checked again on the next event.
		if ((System.currentTimeMillis() - lastTime) >= TIME_SENSOR) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ORIENTATION:

				// Heading plus rotation is wrapped into -180 to 180: 350 with rotation 90 gives
				// 440, then 80; 300 with rotation 0 gives -60.
				float x = event.values[0];
				x += getScreenRotationOnPhone(this);
				x %= 360.0F;
				if (x > 180.0F)
					x -= 360.0F;
				else if (x < -180.0F)
					x += 360.0F;

				// Changes under 3 degrees are dropped so small wobbles do not turn the marker.
				if (Math.abs(mAngle - x) < 3f)
					return;
				mAngle = x;
				if (mGPSMarker != null) {
					mGPSMarker.setRotateAngle(-mAngle);
				}
				lastTime = System.currentTimeMillis();
				break;
			}
		}
	}


	/**
	 * Screen size in pixels, filled on the first fix and 0 before it.
	 */
	int widthPixels, heightPixels;
	/**
	 * Marker for the searched place; destroyed and replaced on each search that has coordinates.
	 */
	Marker poiMarker;

}

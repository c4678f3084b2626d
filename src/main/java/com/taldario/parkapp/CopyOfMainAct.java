/*
 * Shows parking lots on a map around the device's current location or around a searched place.
 * Fixes from the AMap location manager arrive in onLocationChanged(AMapLocation); the first fix
 * builds the query URL and calls netErrorFun, which fetches the lot list, centers the camera on
 * the first lot, fills the bottom panel and adds one marker per lot. The public static
 * searchMagneticInfo can be set from outside this class; onResume turns it into a new URL, clears
 * it and reloads. Marker clicks move the highlight icon and refill the panel. The map drives
 * activate and deactivate, and onPause also calls deactivate, so location updates stop while the
 * screen is paused.
 */
package com.taldario.parkapp;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.androidquery.callback.AjaxStatus;
import com.taldario.act.BaseActivity;
import com.taldario.parkapp.bean.SearchMagneticInfo;
import com.taldario.util.OnCallBack;

import framework.util.DdUtil;
import framework.util.ICallBack;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the map's LocationSource: fixes it receives are forwarded through mListener so the map
 * draws its own location dot.
 */
public class CopyOfMainAct extends BaseActivity implements LocationSource,
		AMapLocationListener, AMap.OnMarkerClickListener {
	private AMap aMap;
	private MapView mapView;
	private OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Latest fix, null until the first one arrives; camera moves and loading are skipped while it
	 * is null.
	 */
	public static AMapLocation locationNow;
	/**
	 * Read once in onResume and reset to null there, so each assignment triggers exactly one
	 * reload.
	 */
	public static SearchMagneticInfo searchMagneticInfo;// 搜索返回对象,为空时查询当前位置
	public static JSONObject mainjson;
	/**
	 * Markers added by addMarkersToMap; used to reset icons on click and to remove old markers in
	 * onResume.
	 */
	ArrayList<Marker> markerList = new ArrayList<Marker>();
	HashMap<String, Object> currentPark;// 地图当前选中的停车场信息
	/**
	 * Query built by the first location fix or by onResume; netErrorFun requests whatever is
	 * stored here.
	 */
	private String url;
	/**
	 * Cleared inside the first lot-list response, so later reloads skip the version request.
	 */
	boolean needVersionCheck = true;// 首次启动检查更新

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.locationmodesource_activity);
		super.onCreate(savedInstanceState);
		mapView = findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		init();
		showLoadingAnim();
		DdUtil.CheckNetwork(mthis, true);
	}

	// 在地图上添加marker
	private void addMarkersToMap(HashMap<String, Object> map, int icon) {
		// p_y is used as latitude and p_x as longitude, the same order the camera and navigation
		// code use; the lot map is attached to the marker so onMarkerClick can recover it.
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(new LatLng(DdUtil.getDouble(map.get("p_y")), DdUtil.getDouble(map.get("p_x"))));
		markerOption.perspective(true);
		markerOption.icon(BitmapDescriptorFactory.fromResource(icon));
		Marker mk = aMap.addMarker(markerOption);
		mk.setObject(map);
		markerList.add(mk);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Every tracked marker is reset to the plain icon first, so at most one tracked marker
		// shows the selected icon after the click.
		for (Marker mk : markerList) {
			mk.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.poiicon_b));
		}
		marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.poiicon_sel_b));
		setPoiInfo((HashMap<String, Object>) marker.getObject());
		// Returns false, so this listener does not mark the click as consumed.
		return false;
	}

	private void setPoiInfo(HashMap<String, Object> map) {
		// Remembered for the details button; an empty price string is shown as the "-元/时"
		// placeholder.
		currentPark = map;
		aq.id(R.id.txt_pname).text(DdUtil.getStr(map.get("p_name")));
		aq.id(R.id.txt_arr).text(DdUtil.getDistance(DdUtil.getDouble(map.get("distance"))));
		aq.id(R.id.txt_money).text(DdUtil.getStr(map.get("p_price")).length() == 0 ? "-元/时": DdUtil.getStr(map.get("p_price")));
	}

	private void init() {
		// The map is fetched and configured only once, even if init runs again.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
		// 定位
		DdUtil.setClick(mthis, R.id.img_location, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Does nothing until the first fix has been received.
				if (locationNow != null) {
					aMap.moveCamera(CameraUpdateFactory.changeLatLng(
							new LatLng(locationNow.getLatitude(), locationNow.getLongitude())));
				}
			}
		});
		// 反馈
		DdUtil.setClick(mthis, R.id.img_write, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startActivity(new Intent(mthis, SuggestionActivity.class));
			}
		});
		// 搜索
		DdUtil.setClick(mthis, R.id.ll_search, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startActivity(new Intent(mthis, ParkSearchActivity.class));
			}
		});
		// 列表
		DdUtil.setClick(mthis, R.id.ll_list, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Intent it = new Intent(mthis, ListAct.class);
				// Passes the search box hint, which holds the first fix's street or the last
				// searched name.
				it.putExtra("pname", DdUtil.getStr(aq.id(R.id.txt_search).getTextView().getHint()));
				startActivity(it);
			}
		});
		// 详情
		DdUtil.setClick(mthis, R.id.ll_info, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// No-op until some lot has been shown in the panel.
				if (currentPark != null)
					ParkDetailActivity.start(mthis, DdUtil.getStr(currentPark.get("id")));
			}
		});
	}

	private void setUpMap() {
		aMap.getUiSettings().setZoomControlsEnabled(false);// 隐藏缩放按钮
		aMap.setMapType(AMap.MAP_TYPE_NORMAL);
		// The map asks for location through this class's activate and deactivate.
		aMap.setLocationSource(CopyOfMainAct.this);
		aMap.setMyLocationEnabled(true);// 是否显示当前位置坐标
		aMap.setMyLocationType(3);
		aMap.setOnMarkerClickListener(this);
	}

	@Override
	protected void onResume() {
		// 更新url&查询
		if (searchMagneticInfo != null) {
			if (DdUtil.getStr(searchMagneticInfo.getName()).length() > 0)
				aq.id(R.id.txt_search).getTextView().setHint(DdUtil.getStr(searchMagneticInfo.getName()));
			String lat = locationNow != null ? String.valueOf(locationNow.getLatitude()) : "";
			String lng = locationNow != null ? String.valueOf(locationNow.getLongitude()) : "";
			if ((searchMagneticInfo.getLat() != null) && (searchMagneticInfo.getLng() != null)) {
				lat = searchMagneticInfo.getLat();
				lng = searchMagneticInfo.getLng();
			}
			url = "http://mapc.carpark.example/tcb/poi/navipoi_parking_xy.do?lat=" + lat + "&lng=" + lng + "&distance=3000"
					+ "&poiname=" + Uri.encode(DdUtil.getStr(searchMagneticInfo.getName())) + "&poiaddr="
					+ Uri.encode(DdUtil.getStr(searchMagneticInfo.getAddress()));
			searchMagneticInfo = null;
			// Markers from the previous search are taken off the map before the new load adds its
			// own.
			for (Marker mk : markerList) {
				mk.remove();
			}
			markerList.clear();
			// Re-sends the current fix so the location dot is drawn again.
			if (locationNow != null && mListener != null)
				mListener.onLocationChanged(locationNow);
			// Loads only when a fix exists, since netErrorFun checks locationNow.
			netErrorFun();
		}
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops location updates and drops the map's listener while paused.
		deactivate();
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
	}

	/**
	 * The plain Android Location callbacks are unused; fixes are handled by the AMapLocation
	 * overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Set after the first fix, so only that fix sets the hint and starts a load; later fixes just
	 * update locationNow.
	 */
	boolean isLocationSucc = false;

	@Override
	public void netErrorFun() {
		// Without a fix nothing is requested; the superclass netErrorFun runs in both cases.
		if (locationNow != null) {
			aMap.moveCamera(CameraUpdateFactory.zoomTo(15f));
			aMap.moveCamera(CameraUpdateFactory.changeTilt(0f));
			DdUtil.getJson(mthis, url, DdUtil.LoadingType.PAGELOADING, new OnCallBack() {
				@Override
				public void onGetFinish(String url, JSONObject json, AjaxStatus status) {
					mainjson = json;
					markerList.clear();
					ArrayList<HashMap<String, Object>> arr = DdUtil.getResultList(json);
					// The first result is treated as selected: the camera centers on it, the panel
					// shows it, its marker gets the selected icon and the navigation button
					// targets it.
					if (arr.size() > 0) {
						aq.id(R.id.ll_bottom).visible();
						final HashMap<String, Object> map = arr.get(0);
						aMap.moveCamera(CameraUpdateFactory.changeLatLng(
								new LatLng(DdUtil.getDouble(map.get("p_y")), DdUtil.getDouble(map.get("p_x")))));
						setPoiInfo(map);
						// Rebound on every load; it captures this load's first lot, not
						// currentPark, so it keeps pointing there after other markers are clicked.
						DdUtil.setClick(mthis, R.id.rl_navi, new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								Intent it = new Intent(mthis, NaviActivity.class);
								it.putExtra("lat", DdUtil.getDouble(map.get("p_y")));
								it.putExtra("lon", DdUtil.getDouble(map.get("p_x")));
								startActivity(it);
							}
						});
						for (int i = 0; i < arr.size(); i++) {
							if (i == 0) {
								addMarkersToMap(arr.get(i), R.drawable.poiicon_sel_b);
							} else {
								addMarkersToMap(arr.get(i), R.drawable.poiicon_b);
							}
						}
					} else {
						// An empty list hides the panel and shows a tip instead.
						aq.id(R.id.ll_bottom).gone();
						DdUtil.showTip(mthis, "暂无停车场信息");
					}
					if (needVersionCheck) {// 首次启动检查更新
						needVersionCheck = false;
						DdUtil.getJson(mthis, "http://mapc.carpark.example/tcb/other/versionlist.do?vertype=a&vername="
								+ DdUtil.getAppversion(), new OnCallBack() {
							@Override
							public void onGetFinish(String url, JSONObject json, AjaxStatus status) {
								System.out.println(json);
								// The update dialog appears only when the info field equals -1 and
								// the result list is not empty.
								if (DdUtil.getInt(DdUtil.getInfoMap(json).get("info")) == -1) {
									ArrayList<HashMap<String, Object>> arr = DdUtil.getResultList(json);
									if (arr.size() > 0) {
										String verinfo = DdUtil.getStr(arr.get(0).get("verinfo"));
										String link = DdUtil.getStr(arr.get(0).get("verlink"));
										if (link.indexOf("http") < 0)
											link = "http://" + link;
										final String verlink = link;
										// The download button opens the link with ACTION_VIEW; any
										// exception from startActivity is caught and ignored.
										DdUtil.showDialog(mthis, verinfo, "取消", "去下载", new ICallBack() {
											@Override
											public void OnCallBack() {
												try {
													Intent intent = new Intent();
													intent.setAction(Intent.ACTION_VIEW);
													intent.setData(Uri.parse(verlink));
													startActivity(intent);
												} catch (Exception e) {
												}
											}
										});
									}
								}
							}

							@Override
							public void onGetBinError(String msg) {
							}

							@Override
							public void onGet(int percent) {
							}
						});
					}
				}

				@Override
				public void onGetBinError(String msg) {
				}

				@Override
				public void onGet(int percent) {
				}
			});
		}
		super.netErrorFun();
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Fixes are ignored while the map has deactivated the source, because mListener is then
		// null.
		if (mListener != null && aLocation != null) {
			locationNow = aLocation;
			if (!isLocationSucc) {
				mListener.onLocationChanged(aLocation);// 显示系统小蓝点
				aq.id(R.id.txt_search).getTextView().setHint(aLocation.getStreet());
				// The first fix builds the query around its own coordinates, using its street and
				// address as name and address.
				url = "http://mapc.carpark.example/tcb/poi/navipoi_parking_xy.do?lat=" + locationNow.getLatitude() + "&lng="
						+ locationNow.getLongitude() + "&distance=3000" + "&poiname=" + locationNow.getStreet()
						+ "&poiaddr=" + locationNow.getAddress();
				netErrorFun();
				// Set after netErrorFun, so the flag is true once the first load has been
				// requested.
				isLocationSucc = true;
			}
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		// The manager is created only while none exists; updates are requested from "lbs" every
		// 2000 ms or 10 m of movement.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationUpdates("lbs", 2000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		// Nulling the manager lets the next activate create a fresh one.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press, not a key repeat, exits the app; every key returns false, so none is
		// marked as consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			DdUtil.exitApp(mthis);
		}
		return false;
	}
}

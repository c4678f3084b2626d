/*
 * Shows a park on an AMap map. The park's latitude and longitude come from the intent extras that
 * start() puts in. When MainAct.locationNow holds a fix, a second marker marks the user and the
 * camera frames both points. The MapView is driven by forwarding the activity's onCreate,
 * onResume, onPause and onDestroy to it.
 */
package com.taldario.parkapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.taldario.act.BaseActivity;

import framework.util.DdUtil;

/**
 * 路线: the user's position (MainAct.locationNow) and the park on the map, the camera over both.
 */
public class RouteActivity extends BaseActivity {
	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the map and back-button views already exist
		// when they are looked up below.
		setContentView(R.layout.route_activity);
		super.onCreate(savedInstanceState);
		DdUtil.initUsuBack(this);
		mapView = findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		AMap aMap = mapView.getMap();

		// A missing extra reads as 0, which would put the marker at latitude 0, longitude 0.
		LatLng park = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lon", 0));
		aMap.addMarker(new MarkerOptions().position(park).icon(BitmapDescriptorFactory.fromResource(R.drawable.poiicon_sel)));
		if (MainAct.locationNow != null) {
			LatLng me = new LatLng(MainAct.locationNow.getLatitude(), MainAct.locationNow.getLongitude());
			aMap.addMarker(new MarkerOptions().position(me).anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker)));
			// The bounds hold both points, and 100 is the padding in pixels kept between them and
			// the map's edges.
			aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder().include(me).include(park).build(), 100));
		} else {
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(park));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	public static void start(Context context, double lat, double lon) {
		Intent it = new Intent(context, RouteActivity.class);
		it.putExtra("lat", lat);
		it.putExtra("lon", lon);
		context.startActivity(it);
	}
}

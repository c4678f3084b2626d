// Stand-in for the map SDK: a plain view holding one map; keeps its camera across saved state; no rendering.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {
	private static final String KEY_CAMERA = "com.amap.api.maps.MapView.camera";
	private final AMap map = new AMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		double[] c = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(KEY_CAMERA);
		if (c != null) {
			map.moveCamera(CameraUpdateFactory.newCameraPosition(
					new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4])));
		}
	}

	public void onResume() {
		map.startSource();
	}

	public void onPause() {
		map.stopSource();
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition p = map.getCameraPosition();
		outState.putDoubleArray(KEY_CAMERA, new double[] { p.target.latitude, p.target.longitude, p.zoom, p.tilt, p.bearing });
	}

	public void onDestroy() {
		map.stopSource();
		map.clear();
	}
}

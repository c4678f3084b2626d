// Stand-in for the map SDK: a plain map that keeps markers and camera; no rendering.
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int LOCATION_TYPE_MAP_FOLLOW = 2;
	static final float MIN_ZOOM = 3, MAX_ZOOM = 20;

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
	private boolean myLocationEnabled;
	private boolean sourceActive;
	private LocationSource locationSource;

	/** What the map gives its LocationSource: nothing is drawn, so a position needs no work. */
	private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
		public void onLocationChanged(Location location) {
		}
	};

	AMap() {}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** One plain map: the type changes nothing. */
	public void setMapType(int type) {
	}

	public void setLocationSource(LocationSource source) {
		stopSource();
		locationSource = source;
		if (myLocationEnabled) startSource();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) startSource();
		else stopSource();
	}

	public void setMyLocationType(int type) {
	}

	/** Nothing is drawn, so nothing is tapped: the listener is not kept. */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, markers);
		markers.add(m);
		return m;
	}

	/** The markers now on the map, oldest first (a copy). */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(markers);
	}

	void clear() {
		markers.clear();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
	}

	/** No animation: the change is applied at once, then the callback is told it finished. */
	public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) callback.onFinish();
	}

	void startSource() {
		if (locationSource != null && myLocationEnabled) {
			sourceActive = true;
			locationSource.activate(locationListener);
		}
	}

	void stopSource() {
		if (locationSource != null && sourceActive) {
			sourceActive = false;
			locationSource.deactivate();
		}
	}
}

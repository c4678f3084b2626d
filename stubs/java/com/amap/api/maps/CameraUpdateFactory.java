// Stand-in for the map SDK: makes camera changes; no animation.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition now) {
				return position;
			}
		};
	}

	public static CameraUpdate changeLatLng(final LatLng target) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition now) {
				return new CameraPosition(target, now.zoom, now.tilt, now.bearing);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition now) {
				return new CameraPosition(now.target, zoom, now.tilt, now.bearing);
			}
		};
	}

	public static CameraUpdate changeTilt(final float tilt) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition now) {
				return new CameraPosition(now.target, now.zoom, tilt, now.bearing);
			}
		};
	}

	/** Centres on the box; the zoom is the largest whole level whose 360-degree world still holds the box's wider side. Padding is ignored (no screen). */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition now) {
				double lat = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
				double lng = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
				double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
						bounds.northeast.longitude - bounds.southwest.longitude);
				float zoom = span <= 0 ? AMap.MAX_ZOOM : (float) Math.floor(Math.log(360 / span) / Math.log(2));
				zoom = Math.max(AMap.MIN_ZOOM, Math.min(AMap.MAX_ZOOM, zoom));
				return new CameraPosition(new LatLng(lat, lng), zoom, now.tilt, now.bearing);
			}
		};
	}
}

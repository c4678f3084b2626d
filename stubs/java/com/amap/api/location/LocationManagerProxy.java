// Stand-in for the location SDK (a device): hands on the platform's location fixes, with a geocoded street and address.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocationManagerProxy {
	private final Context context;
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<AMapLocationListener, Relay> relays = new HashMap<AMapLocationListener, Relay>();

	private LocationManagerProxy(Context context) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A new proxy each call, so one caller's destory() leaves another's listeners alone. */
	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context.getApplicationContext());
	}

	/** provider is ignored: every enabled platform provider but "passive" is listened to, on the main looper. */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		removeUpdates(listener);
		final Relay relay = new Relay(listener);
		relays.put(listener, relay);
		Location last = null;
		for (String p : providers()) {
			manager.requestLocationUpdates(p, minTime, minDistance, relay, Looper.getMainLooper());
			Location l = manager.getLastKnownLocation(p);
			if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
		}
		if (last != null) {
			final Location fix = last;
			handler.post(new Runnable() {
				public void run() {
					if (relays.get(relay.listener) == relay) relay.onLocationChanged(fix);
				}
			});
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		Relay relay = relays.remove(listener);
		if (relay != null) manager.removeUpdates(relay);
	}

	public void destory() {
		for (AMapLocationListener l : new ArrayList<AMapLocationListener>(relays.keySet())) {
			removeUpdates(l);
		}
	}

	private List<String> providers() {
		List<String> list = new ArrayList<String>(manager.getProviders(true));
		list.remove(LocationManager.PASSIVE_PROVIDER);
		return list;
	}

	private AMapLocation locate(Location fix) {
		AMapLocation a = new AMapLocation(fix);
		if (Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					Address ad = found.get(0);
					a.setStreet(ad.getThoroughfare() != null ? ad.getThoroughfare() : ad.getFeatureName());
					a.setAddress(ad.getAddressLine(0));
				}
			} catch (IOException e) {
				// no address: street and address stay unknown
			}
		}
		return a;
	}

	/** The platform listener registered for one AMapLocationListener. */
	private class Relay implements LocationListener {
		final AMapLocationListener listener;

		Relay(AMapLocationListener listener) {
			this.listener = listener;
		}

		public void onLocationChanged(Location fix) {
			listener.onLocationChanged(locate(fix));
		}

		public void onProviderEnabled(String provider) {
			listener.onProviderEnabled(provider);
		}

		public void onProviderDisabled(String provider) {
			listener.onProviderDisabled(provider);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			listener.onStatusChanged(provider, status, extras);
		}
	}
}

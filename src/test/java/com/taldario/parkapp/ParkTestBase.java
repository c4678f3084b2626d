package com.taldario.parkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import parkserver.ParkServer;

/**
 * Shared set-up of the app's tests: the park server stand-in, a device location, and waiting for
 * requests, which run on AQuery's threads and answer on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ParkTestBase.FixedGeocoder.class)
public abstract class ParkTestBase {
	/** The centre point of the server's data. */
	static final double LAT = 39.9087, LNG = 116.3975;

	/** The platform geocoder, answering with the address a test gives. */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		static List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			return addresses;
		}
	}

	@Before
	public void startServer() {
		ParkServer.start();
		MainAct.mainList.clear();
		MainAct.locationNow = null;
		MainAct.searchMagneticInfo = null;
		FixedGeocoder.addresses.clear();
	}

	/** ORMLite keeps its helper in a static; each test has a new database. */
	@After
	public void releaseDb() throws Exception {
		Field helper = OpenHelperManager.class.getDeclaredField("helper");
		helper.setAccessible(true);
		helper.set(null, null);
		Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
		count.setAccessible(true);
		count.set(null, 0);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Puts the device at (lat, lng), on the given street when street is not null. */
	static void setLocation(double lat, double lng, String street) {
		if (street != null) {
			Address address = new Address(Locale.CHINA);
			address.setThoroughfare(street);
			address.setAddressLine(0, "北京市" + street);
			FixedGeocoder.addresses.add(address);
		}
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Runs the main looper until cond holds; fails after 10 s. */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The activity that from started next, as the system would create it. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}

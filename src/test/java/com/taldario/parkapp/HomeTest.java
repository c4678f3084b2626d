/*
 * Covers the path from the splash screen into the map home: the splash and its timer, the
 * start-page ad, the home's nearest-park panel and markers, the park list, and the hand-off to a
 * navigation app. Helpers advance the main looper by set amounts and tap views whose action runs
 * after a fade. Others read marker icons and build MainAct at a fixed point once its dialog
 * appears. Tests change static state such as Preferences.LogoAd, LogoAdAct.handler and
 * MainAct.searchMagneticInfo, and restore puts the first two back after each test.
 */
package com.taldario.parkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.taldario.android.locationa.CityManager;
import com.taldario.parkapp.bean.SearchMagneticInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Splash, start-page ad, map home, park list and navigation. */
public class HomeTest extends ParkTestBase {
	/**
	 * Holds the what codes that LogoAdAct.handler receives, in arrival order.
	 */
	final List<Integer> told = new ArrayList<Integer>();
	/**
	 * Captured as each test instance is built, before the test changes it, so restore can put the
	 * setting back.
	 */
	final String logoAd = Preferences.LogoAd;

	@After
	public void restore() {
		Preferences.LogoAd = logoAd;
		// Clearing the static handler keeps a later test's ad from reporting into this test's
		// list.
		LogoAdAct.handler = null;
	}

	static void idle(long ms) {
		// Runs the main-looper tasks that fall due within ms of looper time; idle(0) runs only
		// what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A tap on a DdUtil.setClick view: its action runs at the end of a 100 ms fade. */
	static void tap(View v) {
		// performClick must find a listener; 200 ms covers the 100 ms fade with room to spare.
		assertTrue(v.performClick());
		idle(200);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static List<Marker> markers(MainAct main) {
		return ((MapView) main.findViewById(R.id.map)).getMap().getMapScreenMarkers();
	}

	static int icon(Marker m) {
		// Compares the first icon's resource id to tell the own-position, selected-park and
		// plain-park markers apart.
		return m.getIcons().get(0).getResId();
	}

	/** MainAct at the centre point, once its park query and version check have both answered. */
	static ActivityController<MainAct> home(Intent it) throws Exception {
		setLocation(LAT, LNG, "东长安街");
		ActivityController<MainAct> c = Robolectric.buildActivity(MainAct.class, it).setup();
		// The version-check dialog appearing is taken as the sign that startup loading is done, so
		// the panel can be read straight away.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return c;
	}

	void listenToAd() {
		// The handler is bound to the main looper, so its messages arrive only when the test idles
		// the looper; noAdSettingClosesAtOnceAndTellsHandler relies on this.
		LogoAdAct.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				told.add(msg.what);
			}
		};
	}

	@Test
	public void splashResolvesCityAndOpensMain() throws Exception {
		CityManager.cityLocation.clear();
		setLocation(LAT, LNG, "东长安街");
		final LogoAct logo = Robolectric.buildActivity(LogoAct.class).setup().get();
		assertFalse(logo.isFinishing());
		// The splash finishes on its own timer and starts MainAct with isfromlogo set to true. The
		// city resolves separately, so it gets its own wait below.
		waitFor(() -> logo.isFinishing());
		Intent it = shadowOf(logo).getNextStartedActivity();
		assertEquals(MainAct.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("isfromlogo", false));
		waitFor(() -> "北京".equals(CityManager.cityLocation.get("name")));
		assertEquals("1", CityManager.cityLocation.get("id"));
	}

	@Test
	public void splashLeftEarlyOpensNothing() throws Exception {
		ActivityController<LogoAct> c = Robolectric.buildActivity(LogoAct.class).setup();
		c.get().finish();
		c.pause().stop().destroy();
		// The splash is finished and destroyed early. After 3.3 s of real time and one idle, no
		// activity may have been started.
		Thread.sleep(3300);
		idle(100);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void adShowsThenClosesAndTellsHandler() throws Exception {
		listenToAd();
		final LogoAdAct ad = Robolectric.buildActivity(LogoAdAct.class).setup().get();
		ImageView img = (ImageView) ad.findViewById(R.id.logoImg);
		// The start image must come from the logoad drawable resource.
		assertEquals(R.drawable.logoad, shadowOf(img.getDrawable()).getCreatedFromResId());
		idle(300);
		// 300 ms of looper time is not enough to close the page, because the timer counts real
		// time.
		assertFalse(ad.isFinishing());
		// the timer closes the drawer after 3000 ms of real time; the close animation takes 300 ms
		waitFor(() -> {
			// Each check advances the looper 100 ms, so the close animation runs while real time
			// passes.
			idle(100);
			return ad.isFinishing();
		});
		// One more idle delivers the handler message, whose what is 0.
		idle(100);
		assertEquals(0, (int) told.get(0));
	}

	@Test
	public void noAdSettingClosesAtOnceAndTellsHandler() {
		// An empty ad setting makes the page finish during setup.
		Preferences.LogoAd = "";
		listenToAd();
		LogoAdAct ad = Robolectric.buildActivity(LogoAdAct.class).setup().get();
		assertTrue(ad.isFinishing());
		// No message has arrived yet because it waits on the main looper until the idle below.
		assertTrue(told.isEmpty());
		idle(100);
		assertEquals(0, (int) told.get(0));
	}

	@Test
	public void mainShowsNearestParkAndMarkerTapSelects() throws Exception {
		// With isfromlogo set to true, the home starts the ad page first, as the next line checks.
		Intent start = new Intent(app(), MainAct.class).putExtra("isfromlogo", true);
		MainAct main = home(start).get();
		assertEquals(LogoAdAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_bottom).getVisibility());
		assertEquals("1.天安门东停车场", text(main, R.id.txt_pname));
		// A distance under 1 km is shown in metres, as in 139m; the list test shows the kilometre
		// form, 1.1km.
		assertEquals("139m", text(main, R.id.txt_arr));
		assertEquals("5", text(main, R.id.txt_money));
		List<Marker> mk = markers(main);
		// the own position, then the parks nearest first
		assertEquals(7, mk.size());
		assertEquals(R.drawable.location_marker, icon(mk.get(0)));
		assertEquals(R.drawable.poiicon_sel, icon(mk.get(1)));
		for (int i = 2; i < 7; i++)
			assertEquals(R.drawable.poiicon, icon(mk.get(i)));

		// Tapping park 2's marker moves the selection, gives marker 1 the plain icon again, and
		// centres the camera on marker 2.
		main.onMarkerClick(mk.get(2));
		assertEquals("2.南池子大街停车场", text(main, R.id.txt_pname));
		assertEquals("473m", text(main, R.id.txt_arr));
		// Park 2 has no price, so the panel shows a dash before the unit.
		assertEquals("-元/时", text(main, R.id.txt_money));
		assertEquals(R.drawable.poiicon, icon(mk.get(1)));
		assertEquals(R.drawable.poiicon_sel, icon(mk.get(2)));
		assertEquals(mk.get(2).getPosition().latitude, ((MapView) main.findViewById(R.id.map)).getMap().getCameraPosition().target.latitude, 1e-9);

		// the panel's parts open the selected park's detail and navigation
		tap(main.findViewById(R.id.ll_info));
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(ParkDetailActivity.class.getName(), it.getComponent().getClassName());
		// The detail page gets the park id as a string extra, and navigation gets lat and lon
		// doubles taken from the marker.
		assertEquals("2", it.getStringExtra("id"));
		tap(main.findViewById(R.id.rl_navi));
		it = shadowOf(main).getNextStartedActivity();
		assertEquals(NaviActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(mk.get(2).getPosition().latitude, it.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(mk.get(2).getPosition().longitude, it.getDoubleExtra("lon", 0), 1e-9);
	}

	@Test
	public void emptyReplyHidesPanelWithTip() throws Exception {
		ActivityController<MainAct> c = home(new Intent(app(), MainAct.class));
		final MainAct main = c.get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_bottom).getVisibility());
		// back from the search with a place far from all parks
		SearchMagneticInfo far = new SearchMagneticInfo();
		far.setName("远方");
		far.setLat("30.0");
		far.setLng("100.0");
		// The search result is handed over through this static field; the pause and resume cycle
		// replays the return from the search page.
		MainAct.searchMagneticInfo = far;
		c.pause().resume();
		// The query around 30.0, 100.0 finds no parks, which gives the tip, hides the panel and
		// empties mainList.
		waitFor(() -> "暂无停车场信息".equals(toast()));
		assertEquals(View.GONE, main.findViewById(R.id.ll_bottom).getVisibility());
		assertTrue(MainAct.mainList.isEmpty());
		// own position and the searched place stay; the old parks' markers are gone
		assertEquals(2, markers(main).size());
	}

	@Test
	public void placeChosenBeforeFirstFixIsMarked() throws Exception {
		// No location is set and nothing is awaited, so the place arrives before any fix.
		ActivityController<MainAct> c = Robolectric.buildActivity(MainAct.class).setup();
		SearchMagneticInfo place = new SearchMagneticInfo();
		place.setName("王府井");
		place.setLat("39.914");
		place.setLng("116.41");
		MainAct.searchMagneticInfo = place;
		MainAct main = c.pause().resume().get();
		// The search box hint shows the chosen name, and the first marker uses the poimarker icon.
		assertEquals("王府井", main.aq.id(R.id.txt_search).getTextView().getHint().toString());
		assertEquals(R.drawable.poimarker, icon(markers(main).get(0)));
	}

	@Test
	public void versionDialogSensorAndBack() throws Exception {
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is registered before MainAct is built, so the page can find it
		// during setup.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(orientation);
		MainAct main = home(new Intent(app(), MainAct.class)).get();

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本2.0：查找停车场更快", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://www.example.com/park.apk", it.getDataString());

		// heading 30 then, 100 ms later, 60: the own-position marker turns with it
		Marker me = markers(main).get(0);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] { 30, 0, 0 }).build());
		// The marker angle is the negated heading, so a heading of 30 gives -30.
		assertEquals(-30f, me.getRotateAngle(), 0.01);
		// A real-time sleep of 120 ms puts more than the 100 ms named above between the two
		// readings.
		Thread.sleep(120);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] { 60, 0, 0 }).build());
		assertEquals(-60f, me.getRotateAngle(), 0.01);

		// A full back press, down and then up, opens the exit dialog instead of finishing the
		// page.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗？", shadowOf(exit).getMessage().toString());
		assertFalse(main.isFinishing());
		// Only the positive button finishes the page.
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(main.isFinishing());
	}

	@Test
	public void listShowsParksAndRowsOpenDetailAndNavi() throws Exception {
		MainAct main = home(new Intent(app(), MainAct.class)).get();
		tap(main.findViewById(R.id.ll_list));
		ListAct list = next(main, ListAct.class);
		assertEquals("东长安街", text(list, R.id.pname));
		ListView lv = (ListView) list.findViewById(R.id.list);
		// The list is measured and laid out at 480 by 800 so its row views exist for getChildAt.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		assertEquals(6, lv.getCount());
		View row2 = lv.getChildAt(1), row3 = lv.getChildAt(2);
		assertEquals("-元/时", text(row2, R.id.txt_money));
		assertEquals("3.前门大街停车场", text(row3, R.id.txt_pname));
		// A distance of 1 km or more is shown in kilometres.
		assertEquals("1.1km", text(row3, R.id.txt_arr));
		assertEquals("6", text(row3, R.id.txt_money));
		// mainList keeps the server's values
		assertEquals("前门大街停车场", MainAct.mainList.get(2).get("p_name"));

		tap(row3.findViewById(R.id.ll_info));
		Intent it = shadowOf(list).getNextStartedActivity();
		assertEquals(ParkDetailActivity.class.getName(), it.getComponent().getClassName());
		// Row 3 opens park id 5, so the id comes from the row's data, not from its position.
		assertEquals("5", it.getStringExtra("id"));
		tap(row3.findViewById(R.id.rl_navi));
		it = shadowOf(list).getNextStartedActivity();
		assertEquals(NaviActivity.class.getName(), it.getComponent().getClassName());
		// The navigation lat is compared as text: String.valueOf of the double against the p_y
		// value as stored.
		assertEquals(MainAct.mainList.get(2).get("p_y").toString(), String.valueOf(it.getDoubleExtra("lat", 0)));
		// The map button closes the list.
		tap(list.findViewById(R.id.img_map));
		assertTrue(list.isFinishing());
	}

	@Test
	public void listWithNoDataClosesWithTip() {
		ListAct list = Robolectric.buildActivity(ListAct.class).setup().get();
		assertEquals("暂无数据", toast());
		assertTrue(list.isFinishing());
	}

	@Test
	public void naviHandsPointToNavigationApp() {
		Intent go = new Intent(app(), NaviActivity.class).putExtra("lat", 39.9092).putExtra("lon", 116.399);
		// With no app that handles geo: views, the page shows a tip, starts nothing and finishes.
		NaviActivity none = Robolectric.buildActivity(NaviActivity.class, go).setup().get();
		assertEquals("没有找到可用的导航应用", toast());
		assertNull(shadowOf(none).getNextStartedActivity());
		assertTrue(none.isFinishing());

		// Registering an activity with a VIEW, DEFAULT and geo-scheme filter lets the second run
		// resolve; the started intent's data begins with geo:lat,lon.
		ComponentName nav = new ComponentName("com.example.navi", "com.example.navi.Nav");
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(nav);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(nav, geo);
		NaviActivity navi = Robolectric.buildActivity(NaviActivity.class, go).setup().get();
		Intent it = shadowOf(navi).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertTrue(it.getDataString(), it.getDataString().startsWith("geo:39.9092,116.399"));
		assertTrue(navi.isFinishing());
	}
}

package com.taldario.parkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.taldario.parkapp.bean.SearchHistory;
import com.taldario.parkapp.bean.SearchMagneticInfo;
import com.taldario.parkapp.db.CURDHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Search (ParkSearchActivity) and its suggestion page (PSearchSonActivity), and the history rules they rest on. */
public class SearchTest extends ParkTestBase {

	/** MainAct with the device at the centre, after its first query. */
	static ActivityController<MainAct> main() throws Exception {
		// The street is given to the geocoder shadow, so the location fix MainAct receives carries
		// a street and address.
		setLocation(LAT, LNG, "东长安街");
		final ActivityController<MainAct> c = Robolectric.buildActivity(MainAct.class).setup();
		// waitFor idles the main looper, so AQuery's answers are delivered. The bottom panel
		// turning visible is taken as the sign that the first query has answered.
		waitFor(() -> c.get().findViewById(R.id.ll_bottom).getVisibility() == View.VISIBLE);
		return c;
	}

	/** The search page as MainAct's search box opens it; MainAct pauses behind it. */
	static ParkSearchActivity openSearch(ActivityController<MainAct> c) {
		c.get().findViewById(R.id.ll_search).performClick();
		// Advancing the looper clock 200 ms lets any delayed work posted by the click run before
		// MainAct is paused, as it would be once the new page covers it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		c.pause();
		return next(c.get(), ParkSearchActivity.class);
	}

	/** from closed and brought MainAct forward; MainAct resumed queries around the place. */
	static MainAct backToMain(ActivityController<MainAct> c, Activity from, String place, String park)
			throws Exception {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(MainAct.class.getName(), it.getComponent().getClassName());
		// The flag means the closing page brings the existing MainAct forward instead of stacking
		// a new one, so resuming the same controller is valid.
		assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(from.isFinishing());
		MainAct.mainList.clear(); // to see the new query's parks arrive
		// Resuming is what makes MainAct query again; the wait below ends when the cleared list
		// refills.
		final MainAct main = c.resume().get();
		waitFor(() -> MainAct.mainList.size() > 0);
		// The first park row is numbered, hence the "1." prefix on the expected name.
		assertEquals("1." + park, text(main, R.id.txt_pname));
		// The searched place's name appears as the search box hint, not as its text.
		assertEquals(place, main.aq.id(R.id.txt_search).getTextView().getHint().toString());
		return main;
	}

	/** The marker MainAct puts at a searched place, or null. */
	static Marker poiMarker(MainAct main) {
		for (Marker m : ((MapView) main.findViewById(R.id.map)).getMap().getMapScreenMarkers()) {
			// A searched place is recognised by its marker's first icon being the poimarker
			// drawable; any other marker is skipped.
			if (m.getIcons().get(0).getResId() == R.drawable.poimarker) {
				return m;
			}
		}
		return null;
	}

	static void assertPoi(MainAct main, double lat, double lng) {
		Marker m = poiMarker(main);
		assertNotNull(m);
		assertEquals(lat, m.getPosition().latitude, 1e-9);
		assertEquals(lng, m.getPosition().longitude, 1e-9);
	}

	/** The history as the search page shows it, top first. */
	static List<String> shown(ParkSearchActivity s) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < s.hisListAdapter.getCount(); i++) {
			l.add(((SearchHistory) s.hisListAdapter.getItem(i)).getSearchText());
		}
		return l;
	}

	/** The history as the database holds it, newest first. */
	static List<String> stored() throws Exception {
		List<String> l = new ArrayList<String>();
		// Rows are sorted on RelID with false as the order flag, which the expected lists in these
		// tests read as newest first.
		for (SearchHistory h : new CURDHelper<SearchHistory>(app()).queryForAllOrderBy(SearchHistory.class, "RelID",
				false)) {
			l.add(h.getSearchText());
		}
		return l;
	}

	static void tap(ListView list, int position) {
		// A row is built fresh (null convertView), so no layout pass is needed before clicking;
		// the position is also passed as the row id.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
	}

	static ParkSearchActivity search() {
		return Robolectric.buildActivity(ParkSearchActivity.class).setup().get();
	}

	/** Keyboard search of text on a new search page. */
	static void keyboardSearch(String text) {
		ParkSearchActivity s = search();
		s.search_edtx.setText(text);
		// Calls the editor callback directly, as the keyboard's search key would, with no
		// KeyEvent.
		s.onEditorAction(s.search_edtx, EditorInfo.IME_ACTION_SEARCH, null);
	}

	/** The user types text and chooses the first suggestion. */
	static void choose(final ParkSearchActivity s, String text) throws Exception {
		s.search_edtx.setText(text);
		// Suggestions arrive asynchronously from the server, so the tap waits until the adapter
		// has at least one item.
		waitFor(() -> s.magneticListAdapter.getCount() > 0);
		tap((ListView) s.findViewById(R.id.magnetic_list), 0);
	}

	@Test
	public void typingSuggestsAndChoiceQueriesAroundIt() throws Exception {
		ActivityController<MainAct> c = main();
		final ParkSearchActivity s = openSearch(c);
		s.search_edtx.setText("西单");
		waitFor(() -> s.magneticListAdapter.getCount() > 0);
		ListView list = (ListView) s.findViewById(R.id.magnetic_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("西单大悦城", ((SearchMagneticInfo) list.getAdapter().getItem(1)).getName());
		assertEquals(View.VISIBLE, list.getVisibility());
		// While suggestions are shown, the history list is hidden.
		assertEquals(View.GONE, s.findViewById(R.id.his_list).getVisibility());
		tap(list, 1);
		// The choice is stored as soon as the row is tapped, before MainAct resumes.
		assertEquals("[西单大悦城]", stored().toString());
		MainAct main = backToMain(c, s, "西单大悦城", "西单大悦城地下停车场");
		assertPoi(main, 39.911, 116.3735);
		// A new search page reads its history back from the database, so this checks the stored
		// row, not the old adapter.
		assertEquals("[西单大悦城]", shown(search()).toString());
	}

	@Test
	public void suggestionPageListsAndTapQueriesAroundIt() throws Exception {
		ActivityController<MainAct> c = main();
		ParkSearchActivity s = openSearch(c);
		s.search_edtx.setText("王府井");
		// The search button opens the suggestion page rather than finishing with a query.
		s.findViewById(R.id.search_btn).performClick();
		final PSearchSonActivity son = next(s, PSearchSonActivity.class);
		waitFor(() -> son.magneticListAdapter.getCount() > 0);
		ListView list = (ListView) son.findViewById(R.id.magnetic_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("王府井", ((SearchMagneticInfo) list.getAdapter().getItem(0)).getName());
		tap(list, 0);
		assertEquals("[王府井]", stored().toString());
		MainAct main = backToMain(c, son, "王府井", "王府井百货停车场");
		assertPoi(main, 39.914, 116.41);
	}

	@Test
	public void keyboardSearchQueriesAroundUser() throws Exception {
		ActivityController<MainAct> c = main();
		ParkSearchActivity s = openSearch(c);
		choose(s, "王府井");
		backToMain(c, s, "王府井", "王府井百货停车场");
		// The same controller is reused; MainAct was resumed by backToMain, so it can open search
		// again.
		s = openSearch(c);
		// empty text: nothing happens
		s.onEditorAction(s.search_edtx, EditorInfo.IME_ACTION_SEARCH, null);
		assertFalse(s.isFinishing());
		s.search_edtx.setText("前门");
		s.onEditorAction(s.search_edtx, EditorInfo.IME_ACTION_SEARCH, null);
		// The typed text goes on top of the earlier choice: two entries, newest first.
		assertEquals("[前门, 王府井]", stored().toString());
		// A keyboard-searched entry stores no coordinates (its latitude is null in
		// historyNewestFirstWithoutDuplicates); the expected park is what the server gives for
		// this query.
		backToMain(c, s, "前门", "天安门东停车场");
	}

	@Test
	public void leavingSearchEndsItsThread() throws Exception {
		ActivityController<ParkSearchActivity> c = Robolectric.buildActivity(ParkSearchActivity.class).setup();
		// search_handler runs on its own looper thread; the test keeps that thread to check it
		// after destroy.
		Thread loop = c.get().search_handler.getLooper().getThread();
		c.pause().stop().destroy();
		// Waits at most 2 s; if the looper was not quit when the page was destroyed, the thread is
		// still alive and the assertion below fails.
		loop.join(2000);
		assertFalse(loop.isAlive());
	}

	@Test
	public void historyNewestFirstWithoutDuplicates() throws Exception {
		keyboardSearch("前门");
		keyboardSearch("天安门");
		// Each search uses a new page; only the database carries history from one page to the
		// next.
		choose(search(), "王府井");
		ParkSearchActivity s = search();
		assertEquals("[王府井, 天安门, 前门]", shown(s).toString());
		// a history tap moves the entry to the top and hands over its place
		tap((ListView) s.findViewById(R.id.his_list), 0);
		// A chosen suggestion keeps its place, so its latitude comes back as the string "39.914".
		assertEquals("39.914", MainAct.searchMagneticInfo.getLat());
		s = search();
		assertEquals("[王府井, 天安门, 前门]", shown(s).toString());
		// With [王府井, 天安门, 前门], position 2 is the keyboard-searched 前门. Tapping it moves it to the
		// top, giving [前门, 王府井, 天安门].
		tap((ListView) s.findViewById(R.id.his_list), 2);
		assertEquals("前门", MainAct.searchMagneticInfo.getName());
		assertNull(MainAct.searchMagneticInfo.getLat());
		// Searching 天安门 again moves the existing row to the top instead of adding a second one, so
		// three entries remain.
		keyboardSearch("天安门");
		assertEquals("[天安门, 前门, 王府井]", shown(search()).toString());
		assertEquals("[天安门, 前门, 王府井]", stored().toString());
	}

	@Test
	public void swipeDeletesOneAndClearEmpties() throws Exception {
		keyboardSearch("前门");
		keyboardSearch("天安门");
		keyboardSearch("王府井");
		ParkSearchActivity s = search();
		ListView list = (ListView) s.findViewById(R.id.his_list);
		// Without measure and layout the list has no child rows, so getChildAt(0) would be null
		// and touches would hit nothing.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Halfway down the second row, which holds 天安门 in [王府井, 天安门, 前门]; that row is the one
		// expected to go.
		float y = list.getChildAt(0).getHeight() * 1.5f;
		long t = SystemClock.uptimeMillis();
		// A rightward drag: down at x 50, moves to 100 and 300, up at 350, with events 50 ms
		// apart.
		int[] xs = { 50, 100, 300, 350 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], xs[i], y, 0));
		}
		// Idling lets any deletion work posted by the gesture run before the lists are compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[王府井, 前门]", shown(s).toString());
		assertEquals("[王府井, 前门]", stored().toString());
		s.findViewById(R.id.clear_linear).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog clears both the adapter and the database.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, s.hisListAdapter.getCount());
		assertEquals("[]", stored().toString());
		// no history left: a tip, no second dialog
		s.findViewById(R.id.clear_linear).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("无记录。", toast());
		// The latest dialog is still the first one, so the second click opened none.
		assertEquals(d, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void suggestionPageWithoutMatchShowsReasonAndCloses() throws Exception {
		ParkSearchActivity s = search();
		s.search_edtx.setText("火星");
		s.findViewById(R.id.search_btn).performClick();
		final PSearchSonActivity son = next(s, PSearchSonActivity.class);
		// With no match, the suggestion page finishes itself; the wait ends when it does.
		waitFor(() -> son.isFinishing());
		assertEquals("没有找到与火星相关的地点", toast());
		assertEquals(0, son.magneticListAdapter.getCount());
		// Nothing was chosen, so nothing is stored.
		assertEquals("[]", stored().toString());
	}
}

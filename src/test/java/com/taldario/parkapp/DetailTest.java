/*
 * Drives the park detail page and the pages it opens, checking what they show for several park
 * ids. detail builds the page for an id and waits until it has loaded. The row, stars, tap,
 * pullFooter and footer helpers read from or act on that page. The ctl field keeps the last
 * detail's controller so a test can pause and resume it around a child page.
 */
package com.taldario.parkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.taldario.parkapp.view.PullToRefreshView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The park detail and the pages it opens: comment, error report, route; feedback. */
public class DetailTest extends ParkTestBase {
	/**
	 * Holds the controller of the most recent page built by detail; each call replaces it, so
	 * pause and resume act on the latest page.
	 */
	private ActivityController<ParkDetailActivity> ctl;

	/** The detail of park id, once its fields and first comment page are shown. */
	private ParkDetailActivity detail(String id) throws Exception {
		// The park id is passed as the string extra "id"; setup takes the page through create,
		// start and resume, so its requests go out.
		ctl = Robolectric.buildActivity(ParkDetailActivity.class,
				new Intent(app(), ParkDetailActivity.class).putExtra("id", id)).setup();
		final ParkDetailActivity d = ctl.get();
		// Ready means a non-empty name plus either at least one comment row or the visible
		// no-comment text; waiting on rows alone would never end for a park without comments, such
		// as id 5.
		waitFor(() -> text(d, R.id.park_name_tx).length() > 0 && (rows(d).getChildCount() > 0
				|| d.findViewById(R.id.no_comment_tx).getVisibility() == View.VISIBLE));
		return d;
	}

	/**
	 * Comment rows are the direct children of this container, one per comment, in display order.
	 */
	private static ViewGroup rows(Activity d) {
		return (ViewGroup) d.findViewById(R.id.dianping_linear);
	}

	/**
	 * An index past the last row gives a null child, so the lookup fails with a
	 * NullPointerException.
	 */
	private static String row(Activity d, int i, int id) {
		return text(rows(d).getChildAt(i).findViewById(id));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The stars a comment row shows selected. */
	private static int stars(Activity d, int i) {
		// Each child of the star container is one star and the selected ones are counted, so a row
		// rated 4 yields 4.
		ViewGroup g = (ViewGroup) rows(d).getChildAt(i).findViewById(R.id.park_star_view);
		int n = 0;
		for (int s = 0; s < g.getChildCount(); s++) {
			n += g.getChildAt(s).isSelected() ? 1 : 0;
		}
		return n;
	}

	/** Taps view id and returns the tip it shows (null for none). */
	private static String tap(Activity a, int id) {
		// The reset keeps an earlier tip from being returned; idling the main looper lets posted
		// work finish before the tip is read.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return toast();
	}

	/** Scrolls the laid-out page to its end and pulls the footer up. */
	private static void pullFooter(Activity d) {
		View root = d.getWindow().getDecorView();
		// Laying out at 480 by 800 gives the views real sizes before the scroll and the drag;
		// without it every view would still be 0 by 0.
		root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		PullToRefreshView p = (PullToRefreshView) d.findViewById(R.id.m_scroll);
		p.getChildAt(0).scrollTo(0, 100000);
		// One upward gesture at x 100: down at y 500, moves to 450 and 400, up at 380, each 50 ms
		// after the last, so the finger rises 120 pixels in total.
		int[] act = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] y = { 500, 450, 400, 380 };
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++) {
			p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, act[i], 100, y[i], 0));
		}
	}

	/**
	 * The footer is the pull view's last child. Its visibility tells whether more comments can
	 * still be loaded.
	 */
	private static View footer(Activity d) {
		ViewGroup p = (ViewGroup) d.findViewById(R.id.m_scroll);
		return p.getChildAt(p.getChildCount() - 1);
	}

	@Test
	public void detailShowsServerFieldsAndNewestCommentsFirst() throws Exception {
		ParkDetailActivity d = detail("1");
		assertEquals("天安门东停车场", text(d, R.id.park_name_tx));
		assertEquals("东城区东长安街1号", text(d, R.id.park_addr_tx));
		assertEquals("120", text(d, R.id.total_num_tx));
		assertEquals("5元/时", text(d, R.id.price_tx));
		assertEquals("24小时开放\n白天5元/时，夜间2元/时", text(d, R.id.detail_tx));
		// The first page holds ten rows, and the hidden no-comment text confirms a non-empty
		// reply.
		assertEquals(10, rows(d).getChildCount());
		assertEquals(View.GONE, d.findViewById(R.id.no_comment_tx).getVisibility());
		assertEquals("最新的一条评论", row(d, 0, R.id.content_tx));
		assertEquals("2024-03-12 19:00", row(d, 0, R.id.time_tx));
		assertEquals(4, stars(d, 0));
	}

	@Test
	public void footerPullLoadsNextPageThenSaysNoMore() throws Exception {
		final ParkDetailActivity d = detail("1");
		assertEquals(View.VISIBLE, footer(d).getVisibility());
		pullFooter(d);
		// The second page adds two rows, indexes 10 and 11, taking the count from 10 to 12.
		waitFor(() -> rows(d).getChildCount() == 12);
		assertEquals("2024-03-02 09:20", row(d, 10, R.id.time_tx));
		assertEquals("2024-03-01 08:10", row(d, 11, R.id.time_tx));
		// the divider under the first page's last row comes back; the new last row has none
		assertEquals(View.VISIBLE, rows(d).getChildAt(9).findViewById(R.id.divider_line).getVisibility());
		assertEquals(View.GONE, rows(d).getChildAt(11).findViewById(R.id.divider_line).getVisibility());
		// Resetting here means the wait below can only be satisfied by the tip from the second
		// pull.
		ShadowToast.reset();
		pullFooter(d);
		waitFor(() -> "没有更多的评论了。".equals(toast()));
		// The empty page adds no rows and hides the footer, so no further pull is offered.
		assertEquals(12, rows(d).getChildCount());
		assertEquals(View.GONE, footer(d).getVisibility());
	}

	@Test
	public void sentCommentIsListedFirstWhenDetailComesBack() throws Exception {
		final ParkDetailActivity d = detail("6");
		d.findViewById(R.id.dianping_btn).performClick();
		// The detail is paused as it would be while the comment page covers it, so the resume
		// below replays the return to it.
		ctl.pause();
		final CommentActivity c = next(d, CommentActivity.class);
		RatingBar bar = (RatingBar) c.findViewById(R.id.app_ratingbar);
		bar.setRating(3);
		EditText edit = (EditText) c.findViewById(R.id.editText);
		edit.setText("出口窄 & 要慢行 #推荐");
		// The send button's id is textView_6; the wait ends when the comment page closes itself
		// after a successful send.
		c.findViewById(R.id.textView_6).performClick();
		waitFor(() -> c.isFinishing());
		assertEquals("评论成功", toast());
		// After a send the form is cleared: the text, the rating and the textView_8 field are all
		// empty.
		assertEquals("", edit.getText().toString());
		assertEquals(0f, bar.getRating(), 0f);
		assertEquals("", text(c, R.id.textView_8));
		ctl.resume();
		// The sent text, including its ampersand and hash sign, must come back unchanged in row 0
		// with its rating of 3.
		waitFor(() -> rows(d).getChildCount() > 0 && "出口窄 & 要慢行 #推荐".equals(row(d, 0, R.id.content_tx)));
		assertEquals(3, stars(d, 0));
	}

	@Test
	public void errorReportSendsTickedTypesAndCloses() throws Exception {
		ParkDetailActivity d = detail("2");
		d.findViewById(R.id.baocuo_linear).performClick();
		final ErrorMessage e = next(d, ErrorMessage.class);
		// Each row toggles its own check mark. Row 3 is ticked and then unticked, while row 1
		// stays ticked, so only type 1 goes out.
		e.findViewById(R.id.linealayout_1).performClick();
		e.findViewById(R.id.linealayout_3).performClick();
		assertEquals(View.VISIBLE, e.findViewById(R.id.checkBox_3).getVisibility());
		e.findViewById(R.id.linealayout_3).performClick();
		assertEquals(View.GONE, e.findViewById(R.id.checkBox_3).getVisibility());
		assertEquals(View.VISIBLE, e.findViewById(R.id.checkBox_1).getVisibility());
		e.findViewById(R.id.TextView).performClick();
		waitFor(() -> e.isFinishing());
		assertEquals("提交成功", toast());
	}

	@Test
	public void feedbackIsSentAndCloses() throws Exception {
		final SuggestionActivity s = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
		((EditText) s.findViewById(R.id.editText)).setText("希望增加充电桩信息");
		s.findViewById(R.id.btn_sure).performClick();
		waitFor(() -> s.isFinishing());
		assertEquals("感谢您的反馈", toast());
	}

	@Test
	public void routeShowsUserAndParkWithCameraBetween() throws Exception {
		Location l = new Location("gps");
		l.setLatitude(LAT);
		l.setLongitude(LNG);
		// The route page reads the user's position from MainAct.locationNow, so it is set before
		// the detail opens; marker 1 below checks it.
		MainAct.locationNow = new AMapLocation(l);
		ParkDetailActivity d = detail("1");
		d.findViewById(R.id.map_btn).performClick();
		// Letting 200 ms of looper time pass runs any delayed click action before the started page
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		RouteActivity r = next(d, RouteActivity.class);
		com.amap.api.maps.AMap map = ((MapView) r.findViewById(R.id.map)).getMap();
		List<Marker> markers = map.getMapScreenMarkers();
		assertEquals(2, markers.size());
		// Marker 0 is the park and marker 1 the user. The camera targets their midpoint, for
		// example a latitude of (LAT + 39.9092) / 2.
		assertEquals(new LatLng(39.9092, 116.399), markers.get(0).getPosition());
		assertEquals(new LatLng(LAT, LNG), markers.get(1).getPosition());
		CameraPosition cam = map.getCameraPosition();
		assertEquals((LAT + 39.9092) / 2, cam.target.latitude, 1e-9);
		assertEquals((LNG + 116.399) / 2, cam.target.longitude, 1e-9);
	}

	@Test
	public void priceDescriptionAndNoCommentForms() throws Exception {
		// Park 4 shows a bare number and park 2, which has no price, a dash. Park 3 has no
		// description, so it shows the placeholder text.
		assertEquals("5.5", text(detail("4"), R.id.price_tx));
		assertEquals("-", text(detail("2"), R.id.price_tx));
		assertEquals("暂无。", text(detail("3"), R.id.detail_tx));
		ParkDetailActivity d = detail("5");
		assertEquals(View.VISIBLE, d.findViewById(R.id.no_comment_tx).getVisibility());
		assertEquals(0, rows(d).getChildCount());
		assertEquals(View.GONE, footer(d).getVisibility());
	}

	@Test
	public void formsRefuseIncompleteInputWithTips() throws Exception {
		ParkDetailActivity d = detail("6");
		d.findViewById(R.id.dianping_btn).performClick();
		CommentActivity c = next(d, CommentActivity.class);
		((EditText) c.findViewById(R.id.editText)).setText("很好停的地方");
		// The checks run in order: rating, then empty text, then length. The six-character text
		// passes the length rule, so the missing rating is reported.
		assertEquals("您还没有选择评星条", tap(c, R.id.textView_6));
		((RatingBar) c.findViewById(R.id.app_ratingbar)).setRating(5);
		((EditText) c.findViewById(R.id.editText)).setText("");
		assertEquals("您还没有输入点评内容", tap(c, R.id.textView_6));
		((EditText) c.findViewById(R.id.editText)).setText("很好停车");
		// The four-character text passes the rating and empty checks and fails only the minimum
		// length of 5.
		assertEquals("您输入字符长度小于5", tap(c, R.id.textView_6));
		// A refused send keeps the page open.
		assertFalse(c.isFinishing());

		d.findViewById(R.id.baocuo_linear).performClick();
		ErrorMessage e = next(d, ErrorMessage.class);
		assertEquals("您还没有选中", tap(e, R.id.TextView));
		// Ticking and then unticking row 2 leaves nothing ticked, so the same tip comes back.
		e.findViewById(R.id.linealayout_2).performClick();
		e.findViewById(R.id.linealayout_2).performClick();
		assertEquals("您还没有选中", tap(e, R.id.TextView));
		assertFalse(e.isFinishing());

		SuggestionActivity s = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
		((EditText) s.findViewById(R.id.editText)).setText("  ");
		assertEquals("请输入您的意见或建议", tap(s, R.id.btn_sure));
		assertFalse(s.isFinishing());
	}
}

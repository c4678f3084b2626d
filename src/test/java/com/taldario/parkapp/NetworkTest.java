package com.taldario.parkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.androidquery.callback.AjaxStatus;
import com.taldario.act.BaseActivity;
import com.taldario.parkapp.bean.ParkDetailInfo;
import com.taldario.parkapp.bean.SearchMagneticInfo;
import com.taldario.util.OnCallBack;

import framework.util.DdUtil;
import framework.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The network layer's own rules (DdUtil, NetUtil, BaseActivity's loading and error views), run
 * against the park server stand-in.
 */
public class NetworkTest extends ParkTestBase {
	/** No server listens on this port: the connection is refused. */
	static final String REFUSED = "http://api.parkinfo.example:1/x";
	/** The server answers an unknown path with 404. */
	static final String MISSING = "http://api.parkinfo.example/tcb/nothing.do";

	/** Records the replies of DdUtil.getJson. */
	static class Replies implements OnCallBack {
		final List<JSONObject> got = new ArrayList<JSONObject>();

		public void onGet(int percent) {
		}

		public void onGetFinish(String url, JSONObject json, AjaxStatus status) {
			got.add(json);
		}

		public void onGetBinError(String msg) {
		}
	}

	static int shown(BaseActivity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** Requests url with the page's loading view; returns the reply (null on failure) once it came. */
	static JSONObject failing(BaseActivity page, String url) throws Exception {
		final Replies r = new Replies();
		DdUtil.getJson(page, url, DdUtil.LoadingType.PAGELOADING, r);
		assertEquals(View.VISIBLE, shown(page, R.id.loading_net));
		waitFor(() -> r.got.size() == 1);
		assertEquals(View.VISIBLE, shown(page, R.id.error_net));
		assertEquals(View.GONE, shown(page, R.id.loading_net));
		return r.got.get(0);
	}

	@Test
	public void failedRequestShowsErrorViewAndRetryRunsNetErrorFun() throws Exception {
		setLocation(LAT, LNG, "东长安街");
		final MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		waitFor(() -> MainAct.mainList.size() == 6);

		// refused connection: null reply, empty list, error view
		JSONObject json = failing(main, REFUSED);
		assertNull(json);
		assertTrue(DdUtil.getResultList(json).isEmpty());
		// MainAct's retry queries the parks again and hides the error view
		MainAct.mainList.clear();
		main.findViewById(R.id.error_net_but).performClick();
		assertEquals(View.GONE, shown(main, R.id.error_net));
		waitFor(() -> MainAct.mainList.size() == 6);
		assertEquals("1.天安门东停车场", text(main, R.id.txt_pname));
		assertEquals(View.GONE, shown(main, R.id.loading_net));

		// 404 on a plain page: its retry only hides the error view
		Intent it = new Intent(app(), PSearchSonActivity.class).putExtra("keywords", "西单");
		final PSearchSonActivity son = Robolectric.buildActivity(PSearchSonActivity.class, it).setup().get();
		waitFor(() -> son.magneticListAdapter.getCount() == 3);
		assertNull(failing(son, MISSING));
		son.findViewById(R.id.error_net_but).performClick();
		assertEquals(View.GONE, shown(son, R.id.error_net));
		assertEquals(3, son.magneticListAdapter.getCount());
	}

	@Test
	public void replyRules() throws Exception {
		// replaceSearchParam adds a missing parameter and replaces an existing one
		String url = app().getString(R.string.base_url) + "/poi/navipoi_selname.do?count=2";
		url = DdUtil.replaceSearchParam(url, "selname", "西单");
		assertEquals("http://api.parkinfo.example/tcb/poi/navipoi_selname.do?count=2&selname=%E8%A5%BF%E5%8D%95", url);
		url = DdUtil.replaceSearchParam(url, "count", "10");
		assertEquals("http://api.parkinfo.example/tcb/poi/navipoi_selname.do?count=10&selname=%E8%A5%BF%E5%8D%95", url);
		assertEquals("http://h/p?topage=3&pagesize=10",
				DdUtil.replaceSearchParam("http://h/p?topage=2&pagesize=10", "topage", "3"));

		// rows and info of a real reply; empty maps, never null, for a failed one
		final Replies r = new Replies();
		DdUtil.getJson(app(), url, r);
		waitFor(() -> r.got.size() == 1);
		ArrayList<HashMap<String, Object>> rows = DdUtil.getResultList(r.got.get(0));
		assertEquals(3, rows.size());
		HashMap<String, Object> info = DdUtil.getInfoMap(r.got.get(0));
		assertEquals("1", info.get("flag"));
		assertEquals("查询成功", info.get("reason"));
		assertTrue(DdUtil.getResultList(null).isEmpty());
		assertTrue(DdUtil.getInfoMap(null).isEmpty());

		// autoFeedFieldsBySelfName leaves the fields a row lacks
		SearchMagneticInfo place = new SearchMagneticInfo();
		DdUtil.autoFeedFieldsBySelfName(place, rows.get(2));
		assertEquals("西单北大街", place.getName());
		assertNull(place.getLat());
		assertNull(place.getLng());
		DdUtil.autoFeedFieldsBySelfName(place, rows.get(0));
		assertEquals("39.907", place.getLat());
		ParkDetailInfo park = new ParkDetailInfo();
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("p_name", "东单停车场");
		row.put("p_count", null);
		DdUtil.autoFeedFieldsBySelfName(park, row);
		assertEquals("东单停车场", park.getP_name());
		assertEquals("", park.getP_count());
		assertEquals("", park.getP_desc());

		// NetUtil, under CityManager: null for a refused connection and for a non-200 reply
		assertNull(NetUtil.getSourceByPOST(app(), REFUSED));
		assertNull(NetUtil.getSourceByPOST(app(), MISSING));

		// noDataText (the detail page's): a reply without rows shows the text and does not call back
		final Replies none = new Replies();
		DdUtil.getJson(app(), app().getString(R.string.base_url) + "/poi/navipoi_parking_id.do?id=999", 0,
				DdUtil.LoadingType.NOLOADING, "无数据", none);
		waitFor(() -> "无数据".equals(toast()));
		assertTrue(none.got.isEmpty());
	}
}

/*
 * Shows the parks held in MainAct.mainList as a numbered list. onCreate copies each park into a
 * display map with a numbered name, formatted distance and price, then binds those maps through
 * ListAdapter to the poi_info row layout. If mainList is empty, it shows a tip and finishes at
 * once. In each row, the navigation area opens NaviActivity with the park's coordinates and the
 * info area opens ParkDetailActivity with its id; the map image closes this screen.
 */
package com.taldario.parkapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.taldario.act.BaseActivity;

import framework.util.DdUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//列表
public class ListAct extends BaseActivity {
	ListView listView;

	/**
	 * Holds one display map per mainList entry, in the same order, so a row position indexes both
	 * lists.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private ListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.list_act);
		super.onCreate(savedInstanceState);

		aq.id(R.id.pname).text(getIntent().getStringExtra("pname"));

		if (MainAct.mainList.size() > 0) {
			listView = aq.id(R.id.list).getListView();

			for (int i = 0; i < MainAct.mainList.size(); i++) {
				HashMap<String, Object> park = MainAct.mainList.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();

				// id, p_x and p_y are not shown in the row; they are copied so the row click
				// handlers can read them.
				map.put("id", park.get("id"));

				map.put("p_x", park.get("p_x"));
				map.put("p_y", park.get("p_y"));
				// Numbers the names from 1, so the third park "Central" is shown as "3.Central".
				map.put("p_name", (i + 1) + "." + DdUtil.getStr(park.get("p_name")));
				map.put("distance", DdUtil.getDistance(DdUtil.getDouble(park.get("distance"))));
				// An empty price is replaced by a fixed fallback string, so the price cell is
				// never blank.
				map.put("p_price", DdUtil.getStr(park.get("p_price")).length() == 0 ? "-\u5143/\u65f6" : DdUtil.getStr(park
						.get("p_price")));
				list.add(map);
			}

			adapter = new ListAdapter(mthis, list, R.layout.poi_info, new String[] { "p_name", "distance", "p_price" },
					new int[] { R.id.txt_pname, R.id.txt_arr, R.id.txt_money });
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			DdUtil.showTip(mthis, "\u6682\u65e0\u6570\u636e");
			finish();
		}
		// Each action is placed in onAnimationEnd of the listener passed to DdUtil.setClick; the
		// other callbacks are left empty.
		DdUtil.setClick(mthis, R.id.img_map, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}
		});
	}

	public class ListAdapter extends SimpleAdapter {

		public ListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// list is the same list handed to the superclass, so position picks the map behind
			// this row. The listeners are set again on every bind, so a recycled view always acts
			// on its current row.
			final HashMap<String, Object> map = list.get(position);
			DdUtil.setClick(mthis, view.findViewById(R.id.rl_navi), new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Intent it = new Intent(mthis, NaviActivity.class);
					// p_y is sent as latitude and p_x as longitude.
					it.putExtra("lat", DdUtil.getDouble(map.get("p_y")));
					it.putExtra("lon", DdUtil.getDouble(map.get("p_x")));
					startActivity(it);
				}
			});

			DdUtil.setClick(mthis, view.findViewById(R.id.ll_info), new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (map != null) {
						ParkDetailActivity.start(mthis, DdUtil.getStr(map.get("id")));
					}
				}
			});
			return view;
		}

	}

}

/*
 * Shows place-name suggestions for a keyword and passes the chosen one to the main screen.
 * onCreate builds the query URL from the "keywords" extra and starts an asynchronous JSON request
 * with this activity as the callback. onGetFinish turns each result row into a SearchMagneticInfo
 * and refills the adapter's list in place. A tapped row's tag carries its SearchMagneticInfo to
 * goToSearch, which records it in the search history database, hands it over through the static
 * MainAct.searchMagneticInfo, brings MainAct forward and closes this screen.
 */
package com.taldario.parkapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.taldario.act.BaseActivity;
import com.taldario.parkapp.bean.SearchHistory;
import com.taldario.parkapp.bean.SearchMagneticInfo;
import com.taldario.parkapp.db.CURDHelper;
import com.taldario.util.OnCallBack;

import framework.util.DdUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 搜索联想词列表页.
 * 
 */
public class PSearchSonActivity extends BaseActivity implements OnCallBack {

	/**
	 * Request URL, rebuilt in onCreate from base_url, the fixed count=20 suggestion limit and the
	 * keyword as selname.
	 */
	String urlBase = "";

	private ListView magnetic_listview;
	LayoutInflater inflater;// 布局解析器

	MagneticListAdapter magneticListAdapter;

	private String TAG = PSearchSonActivity.class.getSimpleName(); // 日志标签

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchson_page);
		DdUtil.initUsuBack(this);

		String keywords = this.getIntent().getStringExtra("keywords");

		urlBase = getResources().getString(R.string.base_url)
				+ "/poi/navipoi_selname.do?count=20";
		urlBase = DdUtil.replaceSearchParam(urlBase, "selname", keywords);

		// Must be set before the request, because the adapter's getView inflates every row with
		// it.
		inflater = this.getLayoutInflater();
		initCommonCtrlers();
		// Asynchronous: the results arrive later in onGetFinish, so the list starts empty.
		DdUtil.getJson(mthis, urlBase, DdUtil.LoadingType.PAGELOADING, this);

	}

	private void initCommonCtrlers() {
		magnetic_listview = findViewById(R.id.magnetic_list);
		magnetic_listview.setOnItemClickListener(onMagnetItemClickListener);

		magneticListAdapter = new MagneticListAdapter();
		magnetic_listview.setAdapter(magneticListAdapter);
	}

	AdapterView.OnItemClickListener onMagnetItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The tag is the row's SearchMagneticInfo, set in getView.
			SearchMagneticInfo info = (SearchMagneticInfo) v.getTag();
			goToSearch(info.getName(), true, info);
		}
	};

	/**
	 * 去智能搜索结果页.
	 * 
	 * @param isNeedToSaveDB
	 *            保存标记（当前未使用）
	 */
	public void goToSearch(String name, boolean isNeedToSaveDB,
			SearchMagneticInfo info) {
		Log.w(TAG, "去搜索：" + name);
		add2SearchHistoryDB(info);

		Intent intent = new Intent(this, MainAct.class);
		// REORDER_TO_FRONT brings an existing MainAct instance forward instead of stacking a new
		// one, and the static field set below is how the selection reaches it.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		if (info != null)
			MainAct.searchMagneticInfo = info;
		else {
			// With no info, only the name is carried over, wrapped in a fresh SearchMagneticInfo.
			SearchMagneticInfo infoAdd = new SearchMagneticInfo();
			infoAdd.setName(name);
			MainAct.searchMagneticInfo = infoAdd;
		}

		startActivity(intent);
		finish();
	}

	/**
	 * 回调方法，请求返回json对象 <br/>
	 * 
	 * @param url
	 * @param json
	 * @param status
	 */
	@Override
	public void onGetFinish(String url, JSONObject json, AjaxStatus status) {

		// Logging sits in its own try so that a failing toString, such as on a null json, does not
		// stop the parsing below.
		try {
			// 打印字符串
			Log.w(TAG, "请求热词搜索返回json：" + json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			ArrayList<HashMap<String, Object>> list = DdUtil
					.getResultList(json);

			// An empty result shows the server's reason as a tip and closes the screen instead of
			// showing an empty list.
			if (list.size() == 0) {

				Map<String, Object> infoMap = DdUtil.getInfoMap(json);// 获得以"info.xxx"开头的有效字段集合映射

				String reason = DdUtil.getJsonData(infoMap, "reason");// 获得原因字段
				DdUtil.showTip(mthis, reason);
				finish();
				return;
			}

			// 重新设置数据到适配器并通知更新ui
			ArrayList<SearchMagneticInfo> magneticInfoList = magneticListAdapter
					.getMagneticInfoList();
			// The adapter's own list is cleared and refilled in place, so notifyDataSetChanged is
			// what makes the ListView redraw.
			magneticInfoList.clear();
			for (HashMap<String, Object> item : list) {
				SearchMagneticInfo info = new SearchMagneticInfo();
				DdUtil.autoFeedFieldsBySelfName(info, item);
				magneticInfoList.add(info);
			}
			magneticListAdapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Backs the ListView with a list of SearchMagneticInfo, and each item's id is simply its
	 * position.
	 */
	public class MagneticListAdapter extends BaseAdapter {

		ArrayList<SearchMagneticInfo> magneticInfoList = new ArrayList<SearchMagneticInfo>();

		@Override
		public int getCount() {
			return magneticInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return magneticInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SearchMagneticInfo info = magneticInfoList.get(position);

			// A new row view is inflated on every call, and the info tag lets the click listener
			// get the item back without a position lookup.
			View parentView = inflater.inflate(R.layout.search_magnetic_item,
					null); // 根据布局文件生成父视图
			TextView his_name = parentView.findViewById(R.id.his_name);
			his_name.setText(info.getName());
			parentView.setTag(info);
			return parentView;
		}

		/**
		 * Returns the field itself, so changes made by callers show after notifyDataSetChanged.
		 */
		public ArrayList<SearchMagneticInfo> getMagneticInfoList() {
			return magneticInfoList;
		}

		public void setMagneticInfoList(
				ArrayList<SearchMagneticInfo> magneticInfoList) {
			this.magneticInfoList = magneticInfoList;
		}

		public void reset() {
			magneticInfoList.clear();
			notifyDataSetChanged();
		}

	}

	/**
	 * Required by OnCallBack, and this screen ignores binary errors and progress.
	 */
	@Override
	public void onGetBinError(String msg) {

	}

	@Override
	public void onGet(int percent) {

	}

	/**
	 * 往历史记录库添加.
	 */
	private void add2SearchHistoryDB(SearchMagneticInfo info) {
		// 保存历史搜索记录到数据库
		CURDHelper<SearchHistory> helper;
		try {
			helper = new CURDHelper<SearchHistory>(this);

			SearchHistory searchHistory = new SearchHistory();
			searchHistory.setSearchText(info.getName());
			searchHistory.setLat(info.getLat());
			searchHistory.setLng(info.getLng());
			searchHistory.setAddress(info.getAddress());

			// Rows with the same searchText are deleted before the new one is created, so each
			// name is kept once as its latest search; for example, searching "X" twice leaves one
			// "X" row.
			HashMap<String, String> whereList = new HashMap<String, String>();
			whereList.put("searchText", info.getName());
			List<SearchHistory> searchHistoryList = helper.queryWhere(
					SearchHistory.class, whereList);
			if (searchHistoryList.size() != 0) {
				helper.deleteWhere(SearchHistory.class, whereList);
			}
			helper.create(searchHistory, SearchHistory.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动当前类
	 * 
	 * @param context
	 */
	public static void start(Context context, String keyword) {
		// The "keywords" key must match the one onCreate reads.
		Intent intent = new Intent(context, PSearchSonActivity.class);
		intent.putExtra("keywords", keyword);
		context.startActivity(intent);
	}

}

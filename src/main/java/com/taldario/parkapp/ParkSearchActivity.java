/*
 * Provides a place search screen. Typing asks a name-suggestion service for matches, and past
 * searches are kept in a local table. Each text change drops any queued request and posts the
 * latest text to a background HandlerThread. That thread clears the suggestion list on the UI
 * thread, then requests a URL built from urlBase with a selname parameter. Replies arrive in
 * onGetFinish and are redrawn through the main-thread handler, while empty text switches back to
 * the history list reloaded from the database. Choosing a suggestion, a history row or the
 * keyboard search action records the choice in history, hands it to MainAct through its static
 * searchMagneticInfo field and closes this screen.
 */
package com.taldario.parkapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.taldario.act.BaseActivity;
import com.taldario.parkapp.bean.SearchHistory;
import com.taldario.parkapp.bean.SearchMagneticInfo;
import com.taldario.parkapp.db.CURDHelper;
import com.taldario.parkapp.view.DialogUtil;
import com.taldario.parkapp.view.SwipeDismissListView;
import com.taldario.util.OnCallBack;

import framework.util.DdUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity implements the text, focus, editor and fetch callbacks itself, so it registers as
 * the listener on search_edtx and as the OnCallBack passed to DdUtil.getJson.
 */
public class ParkSearchActivity extends BaseActivity implements TextWatcher,
		View.OnFocusChangeListener, TextView.OnEditorActionListener, OnCallBack {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 进入时弹出输入法，并调整窗口大小
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.search_page);
		inflater = getLayoutInflater();
		// 定义提示框查询的url
		urlBase = getResources().getString(R.string.base_url)
				+ "/poi/navipoi_selname.do?count=10";
		// 初始化所有控件
		initCommonCtrlers();

		// 轮训请求处理的handler
		HandlerThread handlerThread = new HandlerThread("search_loop");
		// The thread must be started before getLooper, so the search handler has a looper to bind
		// to; onDestroy quits that looper.
		handlerThread.start();
		search_handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_SEARCH) {
					// This runs on the search_loop thread, so adapter and visibility changes are
					// pushed to the UI thread while the request itself is issued from here.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							magneticListAdapter.reset();
							// 在搜索的过程中隐藏搜索历史
							hideHisList(true);
						}
					});
					getMagneticSearch(msg.obj.toString());
				}
			}
		};

	}

	@Override
	protected void onDestroy() {
		// Quitting the looper stops the search_loop thread and drops any searches still queued on
		// it.
		search_handler.getLooper().quit();
		super.onDestroy();
	}

	/***
	 * 初始化通用的控制项
	 */
	private void initCommonCtrlers() {
		DdUtil.initUsuBack(this);
		search_edtx = findViewById(R.id.search_edtx);
		search_edtx.addTextChangedListener(this);
		search_edtx.setOnFocusChangeListener(this);
		search_edtx.setOnEditorActionListener(this);

		// 查询历史区域
		his_listview = findViewById(R.id.his_list);
		hisListAdapter = new HisListAdapter();
		his_listview.setAdapter(hisListAdapter);
		his_listview.setOnItemClickListener(onHistoryItemClickListener);
		his_listview.setOnDismissCallback(onDismissCallback);
		// 磁吸下拉队列
		magnetic_listview = findViewById(R.id.magnetic_list);
		magnetic_listview.setOnItemClickListener(onMagnetItemClickListener);
		magneticListAdapter = new MagneticListAdapter();
		magnetic_listview.setAdapter(magneticListAdapter);
		// 清空历史
		findViewById(R.id.clear_linear).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With nothing to clear, only a tip is shown; any tip message already
						// queued is removed first, so repeated taps post just one.
						if (hisListAdapter.getSearchHistoryList().size() == 0) {
							handler.removeMessages(MSG_TIP_WU_JI_LU);
							handler.sendEmptyMessage(MSG_TIP_WU_JI_LU);
						} else {
							DialogUtil.showUsuDialog(mthis,
									"您确定要清空所有历史记录?", "确定", "取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// The table is cleared before the adapter, so once the
											// dialog is confirmed the list and the database are
											// both empty.
											clearAllDBSearchHis();
											hisListAdapter.reset();
										}
									}, null);
						}
					}
				});
		// 搜索
		Button search_btn = findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button opens PSearchSonActivity with the raw text and, unlike the keyboard
				// search action, records nothing in history.
				if (!search_edtx.getText().toString().equals("")) {
					PSearchSonActivity.start(mthis, search_edtx.getText()
							.toString());// 跳转传值
				}
			}
		});
		// 提示框隐藏
		hideHisList(false);
		// 加载搜索历史
		refreshSearchHistoryListView();
	}

	/***
	 * 
	 * @param hide
	 *            true:隐藏历史、 false：显示历史
	 */
	public void hideHisList(boolean hide) {
		// The history widgets and the suggestion list always take opposite visibility: true shows
		// only suggestions, false shows the history and reloads it from the database.
		int visibility = hide ? View.GONE : View.VISIBLE;
		findViewById(R.id.title_splite_line).setVisibility(visibility);
		findViewById(R.id.bottom_splite_line).setVisibility(visibility);
		this.his_listview.setVisibility(visibility);
		findViewById(R.id.search_his_title_linear).setVisibility(visibility);
		findViewById(R.id.clear_linear).setVisibility(visibility);

		this.magnetic_listview.setVisibility(hide ? View.VISIBLE : View.GONE);
		if (!hide) {
			refreshSearchHistoryListView();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any search still queued is dropped first, so only the latest text is sent to the worker
		// thread. Empty text switches back to the history list.
		search_handler.removeMessages(MSG_SEARCH);
		if (search_edtx.getText().toString().equals("")) {
			hideHisList(false);
		} else {
			// removeMessages only drops searches not yet handled; a search already running on the
			// worker still completes and refills the list.
			Message msg = Message.obtain();
			msg.obj = search_edtx.getText().toString();
			msg.what = MSG_SEARCH;
			search_handler.sendMessage(msg);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Log.w(TAG, "edittext聚焦：" + hasFocus);
	}

	/***
	 * 输入法软键盘搜索
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard search action is handled; any other action goes straight to return
        // false.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			Log.w(TAG, "EditorInfo.IME_ACTION_SEARCH," + v.getText().toString());
			if (!v.getText().toString().equals("")) {
				goToSearch(v.getText().toString(), true, null);
			}
			
			
            // 下面是使输入法软键盘消失
			((InputMethodManager) getApplicationContext().getSystemService(
					Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// Returning false leaves the action unconsumed, so the editor's default handling still
		// runs.
		return false;
	}

	/***
	 * 联想搜索查询
	 * 
	 * @param keywords
	 */
	public void getMagneticSearch(String keywords) {
		// The fetch is given this activity as its callback, so the reply comes back through
		// onGetFinish.
		String url = replaceSearchKeyWords(keywords);
		DdUtil.getJson(this, url, this);
	}

	/***
	 * 加载历史
	 */
	public void refreshSearchHistoryListView() {
		// The adapter's own list is cleared and refilled in place, so the adapter keeps the same
		// reference; a database error leaves it empty, because querySearchHisDB returns an empty
		// list then.
		ArrayList<SearchHistory> searchHistoryList = hisListAdapter
				.getSearchHistoryList();
		searchHistoryList.clear();
		List<SearchHistory> res = querySearchHisDB();
		searchHistoryList.addAll(res);
		hisListAdapter.notifyDataSetChanged();
	}

	/***
	 * 获取带有新关键字的url
	 * 
	 * @param keywords
	 * @return
	 */
	public String replaceSearchKeyWords(String keywords) {
		String resultUrlStr = "";
		// 解析urlBase为uri对象
		Uri uri = Uri.parse(urlBase);
		Uri.Builder uriBuilder = uri.buildUpon();
		// 获取原来的key
		String orig_key = uri.getQueryParameter("selname");
		// urlBase ends in ?count=10 and has no selname, so the parameter is appended and encoded
		// by Uri.Builder: keywords "a b" give ...?count=10&selname=a%20b.
		if (null == orig_key) {
			// 如果从urlBase中未找到key，那么直接添加query，否则修改url
			uriBuilder.appendQueryParameter("selname", keywords);
			Uri resultUri = uriBuilder.build();
			resultUrlStr = resultUri.toString();
		} else {
			// 编辑url
			resultUrlStr = urlBase.replace("selname=" + orig_key, "selname="
					+ keywords);
		}
		return resultUrlStr;
	}

	@Override
	public void onGetFinish(String url, JSONObject json, AjaxStatus status) {
		// json结果转换为list
		ArrayList<HashMap<String, Object>> list = DdUtil.getResultList(json);
		// Each result map is turned into a SearchMagneticInfo by matching field names, and the
		// results replace the adapter's current contents.
		ArrayList<SearchMagneticInfo> magneticInfoList = magneticListAdapter
				.getMagneticInfoList();
		magneticInfoList.clear();
		for (HashMap<String, Object> item : list) {
			SearchMagneticInfo info = new SearchMagneticInfo();
			DdUtil.autoFeedFieldsBySelfName(info, item);
			magneticInfoList.add(info);
		}
		// 提交主线程刷新数据界面
		handler.removeMessages(MSG_MAGNET_LISTVIEW_UPDATE);
		handler.sendEmptyMessage(MSG_MAGNET_LISTVIEW_UPDATE);
	}

	@Override
	public void onGetBinError(String errCode) {

	}

	@Override
	public void onGet(int totalBep) {

	}

	/***
	 * 添加到搜索历史表
	 * 
	 * @param info
	 */
	private void add2SearchHistoryDB(SearchMagneticInfo info) {
		try {
			CURDHelper<SearchHistory> helper = new CURDHelper<SearchHistory>(
					this);
			// 将检索信息维护进数据库
			SearchHistory searchHistory = new SearchHistory();
			searchHistory.setSearchText(info.getName());
			searchHistory.setLat(info.getLat());
			searchHistory.setLng(info.getLng());
			searchHistory.setAddress(info.getAddress());
			// 检查表中是否已经存在有该记录，如果有则删除
			HashMap<String, String> whereList = new HashMap<String, String>();
			whereList.put("searchText", info.getName());
			List<SearchHistory> searchHistoryList = helper.queryWhere(
					SearchHistory.class, whereList);
			if (searchHistoryList.size() != 0) {
				helper.deleteWhere(SearchHistory.class, whereList);
			}
			// 新增该条记录
			helper.create(searchHistory, SearchHistory.class);
		} catch (SQLException e) {
			// Database errors are only logged; callers carry on as if the entry had been saved.
			e.printStackTrace();
		}

	}

	/***
	 * 获取所有历史
	 * 
	 * @return
	 */
	private List<SearchHistory> querySearchHisDB() {
		List<SearchHistory> searchHisList = new ArrayList<SearchHistory>();
		try {
			CURDHelper<SearchHistory> helper = new CURDHelper<SearchHistory>(
					this);
			searchHisList = helper.queryForAllOrderBy(SearchHistory.class,
					"RelID", false);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A null result from the helper becomes an empty list, so callers can iterate the result
		// without a check.
		if (searchHisList == null) {
			searchHisList = new ArrayList<SearchHistory>();
		}
		return searchHisList;
	}

	/***
	 * 清空数据库表
	 */
	private void clearAllDBSearchHis() {
		try {
			CURDHelper<SearchHistory> helper = new CURDHelper<SearchHistory>(
					this);
			helper.clearTable(SearchHistory.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/***
	 * 删除搜索历史
	 * 
	 * @param keywords
	 */
	private void deleteSearchHis(String keywords) {
		try {
			CURDHelper<SearchHistory> helper = new CURDHelper<SearchHistory>(
					this);
			HashMap<String, String> whereList = new HashMap<String, String>();
			whereList.put("searchText", keywords);
			// Removes every row whose searchText matches the keyword, not one row by id.
			helper.deleteWhere(SearchHistory.class, whereList);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/***
	 * 历史记录每项
	 * 
	 */
	public class HisListAdapter extends BaseAdapter {
		/**
		 * This backing list is shared by reference with refreshSearchHistoryListView and
		 * onDismissCallback, which edit it in place before notifying.
		 */
		ArrayList<SearchHistory> searchHistoryList = new ArrayList<SearchHistory>();

		@Override
		public int getCount() {
			return searchHistoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return searchHistoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call and convertView is not used; the SearchHistory
			// is stored as the tag, which onHistoryItemClickListener reads back.
			View view = inflater.inflate(R.layout.search_his_item, null);
			SearchHistory info = searchHistoryList.get(position);
			TextView his_name = view.findViewById(R.id.his_name);
			his_name.setText(info.getSearchText());
			view.setTag(info);
			return view;
		}

		public ArrayList<SearchHistory> getSearchHistoryList() {
			return searchHistoryList;
		}

		public void setSearchHistoryList(
				ArrayList<SearchHistory> searchHistoryList) {
			this.searchHistoryList = searchHistoryList;
		}

		public void remove(SearchHistory searchHistory) {
			this.searchHistoryList.remove(searchHistory);
		}

		public void remove(int position) {
			this.searchHistoryList.remove(position);
		}

		public void reset() {
			searchHistoryList.clear();
			notifyDataSetChanged();
		}

	}

	/***
	 * 磁吸下拉提示框每项
	 * 
	 */
	public class MagneticListAdapter extends BaseAdapter {
		/**
		 * onGetFinish fills this list in place, and reset empties it before each new search.
		 */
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			SearchMagneticInfo info = magneticInfoList.get(position);
			// The SearchMagneticInfo tag is what onMagnetItemClickListener passes to goToSearch.
			View view = inflater.inflate(R.layout.search_magnetic_item, null);
			TextView his_name = view.findViewById(R.id.his_name);
			his_name.setText(info.getName());
			view.setTag(info);
			return view;
		}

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

	/***
	 * 去搜索,并且保存历史
	 * 
	 * @param keywords
	 */
	public void goToSearch(String keywords, boolean needToSaveDB,
			SearchMagneticInfo info) {
		Log.w(TAG, "去搜索：" + keywords);
		// Without a suggestion, only the keyword is stored, as a name-only entry with no
		// coordinates or address.
		if (needToSaveDB) {
			SearchMagneticInfo info2Save = new SearchMagneticInfo();
			if (info != null) {
				info2Save = info;
			} else {
				info2Save.setName(keywords);
			}
			add2SearchHistoryDB(info2Save);
		}
		Intent intent = new Intent(this, MainAct.class);
		// REORDER_TO_FRONT brings an existing MainAct instance forward instead of stacking a new
		// one; the chosen place goes through the static MainAct.searchMagneticInfo field, not
		// intent extras.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (info != null) {
			MainAct.searchMagneticInfo = info;
		} else {
			SearchMagneticInfo infoAdd = new SearchMagneticInfo();
			infoAdd.setName(keywords);
			MainAct.searchMagneticInfo = infoAdd;
		}
		startActivity(intent);
		// finish removes the search screen from the back stack once MainAct has been started.
		finish();
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// view
	private ListView magnetic_listview;
	private SwipeDismissListView his_listview;
	// 磁吸
	MagneticListAdapter magneticListAdapter;
	// 历史
	HisListAdapter hisListAdapter;
	/**
	 * This handler is bound to the search_loop looper created in onCreate, and only MSG_SEARCH is
	 * handled on it.
	 */
	Handler search_handler;
	LayoutInflater inflater;
	EditText search_edtx;
	/**
	 * The suggestion endpoint is set in onCreate; replaceSearchKeyWords adds the selname parameter
	 * to it for each query.
	 */
	String urlBase = "";

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// 常量
	private String TAG = "ParkSearchActivity";
	// 磁吸检索
	static int MSG_SEARCH = 901;
	// 更新磁吸列表data
	static int MSG_MAGNET_LISTVIEW_UPDATE = 902;
	// 无历史记录提示
	static int MSG_TIP_WU_JI_LU = 903;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// handler
	Handler handler = new Handler() {
		// Time of the last no-record tip; starting at 0 lets the first tip show at once.
		long lastTipTime = 0;

		public void handleMessage(Message msg) {
			if (msg.what == MSG_MAGNET_LISTVIEW_UPDATE) {
				magneticListAdapter.notifyDataSetChanged();
			}

			if (msg.what == MSG_TIP_WU_JI_LU) {
				// Tips are limited to one every 2200 ms: taps at t and t+1000 show one tip, and a
				// tap at t+2500 shows another.
				if (System.currentTimeMillis() - lastTipTime > 2200) {
					DdUtil.showTip(mthis, "无记录。");
					lastTipTime = System.currentTimeMillis();
				}
			}
		};
	};

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// 监听器
	SwipeDismissListView.OnDismissCallback onDismissCallback = new SwipeDismissListView.OnDismissCallback() {
		@Override
		public void onDismiss(int dismissPosition) {
			// The keyword is read before the row is removed, because afterwards dismissPosition
			// would point at the next entry.
			ArrayList<SearchHistory> searchHistoryList = hisListAdapter
					.getSearchHistoryList();
			// 获取item数据
			String keywords = searchHistoryList.get(dismissPosition)
					.getSearchText();
			// 从adapter移除item
			hisListAdapter.remove(dismissPosition);
			// 从数据库移除item
			deleteSearchHis(keywords);
			hisListAdapter.notifyDataSetChanged();
			Log.w(TAG, "移除条目：" + dismissPosition);
		}
	};

	// item点击
	AdapterView.OnItemClickListener onHistoryItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The tag is the SearchHistory set in HisListAdapter.getView. It is copied into a
			// SearchMagneticInfo and saved again here, so goToSearch gets needToSaveDB false and
			// does not write it a second time.
			SearchHistory info = (SearchHistory) view.getTag();
			// 由历史磁吸来的
			SearchMagneticInfo magneticInfo = new SearchMagneticInfo();
			magneticInfo.setAddress(info.getAddress());
			magneticInfo.setLat(info.getLat());
			magneticInfo.setLng(info.getLng());
			magneticInfo.setName(info.getSearchText());
			// 重新写入该条历史
			add2SearchHistoryDB(magneticInfo);
			// 刷新历史
			refreshSearchHistoryListView();

			// 跳转
			goToSearch(info.getSearchText(), false, magneticInfo);
		}
	};

	AdapterView.OnItemClickListener onMagnetItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// goToSearch saves the chosen suggestion to history with its name, coordinates and
			// address.
			SearchMagneticInfo info = (SearchMagneticInfo) view.getTag();
			goToSearch(info.getName(), true, info);
		}
	};
	
	
	/**
	 * Opens the search screen with no extras; the page starts from the stored history.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, ParkSearchActivity.class);
		context.startActivity(intent);
	}
}

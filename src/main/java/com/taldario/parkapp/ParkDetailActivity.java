/*
 * Shows one parking lot's details and its comments. onCreate adds the "id" extra to the detail URL
 * and starts an asynchronous JSON request. onGetFinish copies the first result record into the
 * shared info object, and fillUiData writes it to the views and wires the navigation, route,
 * comment and error-report buttons, whose handlers read info and id when tapped. onResume loads
 * the comment list separately through a ParkCommentLoader that is created once and reused.
 */
package com.taldario.parkapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.taldario.act.BaseActivity;
import com.taldario.parkapp.bean.ParkDetailInfo;
import com.taldario.parkapp.business.ParkCommentLoader;
import com.taldario.util.OnCallBack;

import framework.util.DdUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 停车场详情.
 * 
 */
public class ParkDetailActivity extends BaseActivity implements OnCallBack {

	String urlBase = "";
	/**
	 * Parking lot id from the launching intent. It stays empty when the extra is missing or blank,
	 * and it is passed to the comment, error-report and comment-list screens.
	 */
	String id = "";

	private String TAG = ParkDetailActivity.class.getSimpleName(); // 日志标签

	ParkDetailInfo info = new ParkDetailInfo();

	ParkCommentLoader loader;// 停车场评论列表loader

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_detail_page);

		urlBase = getResources().getString(R.string.base_url)
				+ "/poi/navipoi_parking_id.do?";
		try {// 提取停车场ID
			// This local variable shadows the field, and the field and the URL's id parameter are
			// set only for a non-empty value.
			String id = this.getIntent().getStringExtra("id");
			if (!(id == null || id.equals(""))) {
				this.id = id;
				urlBase += "id=" + id;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		initCommonCtrlers();

		requestData();
	}

	/**
	 * Runs after onCreate and again each time the screen comes back to the foreground, so the
	 * comment list is reloaded, for example after returning from the comment screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 请求停车场评论列表
		requestCommentListData();
	}

	/**
	 * 请求数据.
	 */
	private void requestData() {
		DdUtil.getJson(mthis, urlBase, -1L, DdUtil.LoadingType.PAGELOADING, "无数据",
				this);
	}

	/**
	 * 初始化通用控件.
	 */
	private void initCommonCtrlers() {
		DdUtil.initUsuBack(this);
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

		try {
			// 打印字符串
			Log.w(TAG, "查询停车场详情返回json:" + json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		List<HashMap<String, Object>> list = DdUtil.getResultList(json);

		// Only the first record is used, since the lot is looked up by a single id.
		HashMap<String, Object> item = list.get(0);// 取出第一条记录
		// 自动填充
		DdUtil.autoFeedFieldsBySelfName(info, item);

		fillUiData();
	}

	/**
	 * 填充ui的数据.
	 */
	private void fillUiData() {
		// / 去这里按钮的监听
		findViewById(R.id.gotothere_linear).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(mthis, NaviActivity.class);
						// The lot's p_y is passed as latitude and p_x as longitude, and the route
						// button below uses the same order.
						it.putExtra("lat", DdUtil.getDouble(info.getP_y()));
						it.putExtra("lon", DdUtil.getDouble(info.getP_x()));
						startActivity(it);
					}
				});

		// 路线按钮
		DdUtil.setClick(mthis, R.id.map_btn, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// The route screen opens when the button's animation ends, not at the tap itself.
			@Override
			public void onAnimationEnd(Animation animation) {
				RouteActivity.start(mthis,
						DdUtil.getDouble(info.getP_y()),
						DdUtil.getDouble(info.getP_x()));
			}
		});

		// 点评按钮的监听
		findViewById(R.id.dianping_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 跳转去点评
						CommentActivity.start(ParkDetailActivity.this, id);
					}
				});

		// 点击错误后去报错
		findViewById(R.id.baocuo_linear).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ErrorMessage.start(mthis, id);
					}
				});

		// 停车场名字.停车场地址.停车位
		TextView park_name_tx = findViewById(R.id.park_name_tx);
		park_name_tx.setText(info.getP_name());
		TextView park_addr_tx = findViewById(R.id.park_addr_tx);
		park_addr_tx.setText(info.getP_rdname());
		// 车位总数
		TextView total_num_tx = findViewById(R.id.total_num_tx);
		// An empty count string is shown as "-".
		total_num_tx.setText(info.getP_count().equals("") ? "-" : info
				.getP_count());
		// 有效车位 <无数据>

		TextView valid_num_tx = findViewById(R.id.valid_num_tx);
		valid_num_tx.setText("-");

		// 收费标准
		TextView price_tx = findViewById(R.id.price_tx);
		String price = info.getP_price();
		// A whole-number price gets the per-hour unit, so "5" becomes "5元/时". A value such as
		// "5.5" fails parseInt and is shown as it is, and an empty one shows as "-".
		if (!price.equals("")) {
			try {
				Integer.parseInt(price);
				price_tx.setText(price + "元/时");
			} catch (Exception e) {
				e.printStackTrace();
				price_tx.setText(price);
			}
		} else
			price_tx.setText("-");

		// 停车场详情
		TextView detail_tx = findViewById(R.id.detail_tx);
		// Server <br> tags become line breaks, so "A<br>B" shows on two lines, and a description
		// that ends up empty shows "暂无。".
		detail_tx.setText(info.getP_desc().replace("<br>", "\n").equals("") ? "暂无。"
				: info.getP_desc().replace("<br>", "\n"));
	}

	/**
	 * 请求停车场评论列表.
	 */
	private void requestCommentListData() {
		// The loader is built on the first resume and reused, so later resumes only call load
		// again.
		if (loader == null) {
			loader = new ParkCommentLoader(this, findViewById(R.id.m_scroll), id);
		}

		loader.load(findViewById(R.id.dianping_linear));
	}

	@Override
	public void onGetBinError(String msg) {

	}

	@Override
	public void onGet(int percent) {
		Log.w(TAG, "查询停车场详情加载过程:" + percent);
	}

	/**
	 * 静态快速启动当前类的方法
	 * 
	 * @param con
	 *            上下文
	 * @param id
	 *            停车场id
	 */
	public static void start(Context con, String id) {
		Intent it = new Intent(con, ParkDetailActivity.class);
		it.putExtra("id", id);
		con.startActivity(it);
	}

}

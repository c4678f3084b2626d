/*
 * Loads one point's comments from the server page by page and appends one inflated row per comment
 * into a container view. load resets the state and asks for page 1. Each JSON reply arrives in
 * onGetFinish, which builds the rows; after a non-empty first page it turns on pull-up, so
 * onFooterRefresh can ask for the next page. The fields topage, url, views and lastDividerView
 * carry the paging state between these callbacks, so load must run before any next-page request.
 */
package com.taldario.parkapp.business;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.taldario.act.BaseActivity;
import com.taldario.parkapp.R;
import com.taldario.parkapp.bean.CommentInfo;
import com.taldario.parkapp.view.PullToRefreshView;
import com.taldario.parkapp.view.StarGroupView;
import com.taldario.util.OnCallBack;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import framework.util.DdUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ParkCommentLoader implements OnCallBack,
		PullToRefreshView.OnFooterRefreshListener {
	BaseActivity context;
	private String TAG = "ParkCommentLoader";
	private PullToRefreshView pullToRefreshView;
	public ImageDownloader imageDownloader;
	String url = "";
	private String id = "";
	ViewGroup parentView;
	/**
	 * The page last requested. A value of 1 means the reply being handled is the first page, which
	 * decides the empty-text and listener setup.
	 */
	int topage=1;
	/**
	 * Every row added since the last load, kept so load can take them out of parentView again.
	 */
	ArrayList<View> views=new ArrayList<View>();
	/**
	 * The divider of the last row shown so far. It stays hidden until another row is added below
	 * it.
	 */
	View lastDividerView;

	public ParkCommentLoader(BaseActivity context,
			PullToRefreshView pullToRefreshView, String id) {
		this.context = context;
		this.id = id;
		this.pullToRefreshView = pullToRefreshView;
	}

	public View generateItemView() {
		return context.getLayoutInflater().inflate(
				R.layout.comment_item, null);
	}

	public void load(final ViewGroup parentView) {
		this.parentView = parentView;
		pullToRefreshView.removeAllListeners();
		topage=1;
		lastDividerView=null;
		// Removes the rows of an earlier load, so a reload does not stack a second copy of the
		// list.
		for (View view : views) {
			view.setVisibility(View.GONE);
			parentView.removeView(view);
		}
		views.clear();
		// Both pulls stay off while page 1 is in flight; onGetFinish turns pull-up back on only if
		// that page has rows.
		pullToRefreshView.setNeedDownPull(false);
		pullToRefreshView.setNeedUpPull(false);
        url=context.getResources().getString(R.string.base_url)+"/comment/query_comments_by_poi_id.do?poi_id="+id+"&topage=1&pagesize=10";
		DdUtil.getJson(context, url, DdUtil.LoadingType.NOLOADING, this);
		pullToRefreshView.footerRefreshing();
	}

	@Override
	public void onGetFinish(String url, JSONObject jobj, AjaxStatus status) {
		// The try guards only the log line, so a null reply still goes on to the result handling
		// below.
		try {
			Log.w(TAG, "请求评论列表返回:" + jobj.toString());
		} catch (Exception e) {
		}
		pullToRefreshView.onFooterRefreshComplete();
		ArrayList<HashMap<String, Object>> list = DdUtil.getResultList(jobj);
		// The no-comment text is only touched for page 1; an empty later page just marks the end
		// of the list.
		if (topage==1) {
			if(list==null||list.size()==0){
				context.findViewById(R.id.no_comment_tx).setVisibility(View.VISIBLE);
				pullToRefreshView.setNeedUpPull(false);
			}else{
				context.findViewById(R.id.no_comment_tx).setVisibility(View.GONE);
			}
		}
		if (list != null && list.size() != 0) {
			Iterator<HashMap<String, Object>> it = list.iterator();
			while (it.hasNext()) {
				try {
					// Shows the divider of the previous page's last row, since a new row now
					// follows it.
					if (lastDividerView != null) {
						lastDividerView.setVisibility(View.VISIBLE);
					}
					HashMap<String, Object> map = it.next();
					CommentInfo bean = new CommentInfo();
					DdUtil.autoFeedFieldsBySelfName(bean, map);
					View view = generateItemView();
					StarGroupView sgv = view
							.findViewById(R.id.park_star_view);
					sgv.setSelector(R.drawable.show_star_selector, 30);
					// A non-numeric star value throws here; the catch below skips that item, and
					// the loop goes on with the next one.
					sgv.setStar(Integer.parseInt(bean.getComment_star_level_type()), 0, 0);
					TextView timetx=view.findViewById(R.id.time_tx);
					timetx.setText(bean.getComment_date());
					TextView contenttx=view.findViewById(R.id.content_tx);
					contenttx.setText(bean.getComment_content());
					// 最后一条隐藏分割线,加载下一页时再显示
					if(!it.hasNext()){
						lastDividerView=view.findViewById(R.id.divider_line);
						lastDividerView.setVisibility(View.GONE);
					}
					parentView.addView(view);
					views.add(view);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		if (list != null && list.size() != 0) {
			// The listener is registered only on the first non-empty page, so later pages do not
			// register it again.
			if (list.size() != 0&&topage==1) {
				pullToRefreshView.setNeedUpPull(true);
				pullToRefreshView.setOnFooterRefreshListener(this);
			}
		}else{
			// A null or empty page turns pull-up off; past page 1 it also shows a no-more-comments
			// tip.
			pullToRefreshView.setNeedUpPull(false);
			if(topage!=1)
			DdUtil.showTip(context,"没有更多的评论了。");
		}

	}

	@Override
	public void onGetBinError(String failUrl) {

	}

	@Override
	public void onGet(int totalSize) {

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Swaps the page number in the stored url. For example, topage=1 becomes topage=2 while
		// topage goes from 1 to 2, so onGetFinish sees the new page number.
		url=DdUtil.replaceSearchParam(url, "topage",(topage+1)+"");
		topage++;
		Log.w(TAG,"请求下一页数据:"+url);
		DdUtil.getJson(context, url, DdUtil.LoadingType.NOLOADING, this);
	}
}

package framework.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.taldario.act.BaseActivity;
import com.taldario.util.OnCallBack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 工具类: the network layer and the small helpers every page uses. A reply is
 * {"info":{"flag","reason","info"},"result":[rows]}.
 */
public class DdUtil {

	/**
	 * PAGELOADING: the page's loading view, and its network-error view on failure; SYSTEMLOADING:
	 * a progress dialog; NOLOADING: nothing.
	 */
	public enum LoadingType {
		PAGELOADING, SYSTEMLOADING, NOLOADING
	}

	static Context appContext;

	/**
	 * 初始化: keeps the application context for the helpers that take none.
	 */
	public static void initApp(Context context) {
		appContext = context.getApplicationContext();
	}

	public static void getJson(Context context, String url, OnCallBack callBack) {
		getJson(context, url, 0, LoadingType.NOLOADING, null, callBack);
	}

	public static void getJson(Context context, String url, LoadingType type, OnCallBack callBack) {
		getJson(context, url, 0, type, null, callBack);
	}

	/**
	 * Requests a JSON reply and hands it to callBack.onGetFinish, with null json when the request
	 * failed. expire is AQuery's cache time. With noDataText, a reply without rows shows that text
	 * instead of calling back.
	 */
	public static void getJson(final Context context, String url, long expire, final LoadingType type,
			final String noDataText, final OnCallBack callBack) {
		final BaseActivity page = context instanceof BaseActivity ? (BaseActivity) context : null;
		final ProgressDialog dialog = type == LoadingType.SYSTEMLOADING
				? ProgressDialog.show(context, null, "加载中...") : null;
		if (type == LoadingType.PAGELOADING && page != null) {
			page.showLoadingAnim();
		}
		AjaxCallback<JSONObject> ajax = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (type == LoadingType.PAGELOADING && page != null) {
					if (json == null) {
						page.showNetError();
					} else {
						page.setNetView(com.taldario.parkapp.R.id.loading_net, false);
					}
				}
				if (json != null && noDataText != null && getResultList(json).size() == 0) {
					showTip(context, noDataText);
					return;
				}
				callBack.onGetFinish(url, json, status);
			}
		};
		ajax.url(url).type(JSONObject.class).expire(expire);
		new MyQuery(context).ajax(ajax);
	}

	/**
	 * The reply's rows; empty, never null, for a failed or empty reply.
	 */
	public static ArrayList<HashMap<String, Object>> getResultList(JSONObject json) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			List<PMap> rows = PMap.parseJsonToPMap(json).getPMapList("result");
			if (rows != null) {
				list.addAll(rows);
			}
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * The reply's info fields (flag, reason, info); empty for a failed reply.
	 */
	public static HashMap<String, Object> getInfoMap(JSONObject json) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			PMap info = PMap.parseJsonToPMap(json).getPMap("info");
			if (info != null) {
				map.putAll(info);
			}
		} catch (Exception e) {
		}
		return map;
	}

	public static String getJsonData(Map<String, Object> map, String key) {
		return getStr(map.get(key));
	}

	/**
	 * null, blank and "null" give "".
	 */
	public static String getStr(Object o) {
		return o == null ? "" : StrUtil.getStr(o.toString());
	}

	public static int getInt(Object o) {
		try {
			return (int) Double.parseDouble(getStr(o).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static double getDouble(Object o) {
		try {
			return Double.parseDouble(getStr(o).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Metres in StrUtil.getDistance's forms: 999m, 1.2km.
	 */
	public static String getDistance(double metres) {
		return StrUtil.getDistance(String.valueOf(metres));
	}

	/**
	 * Fills each field of bean from the map's key of the same name; keys the map lacks leave the
	 * field as it was.
	 */
	public static void autoFeedFieldsBySelfName(Object bean, Map<String, Object> map) {
		for (Field field : bean.getClass().getDeclaredFields()) {
			if (!map.containsKey(field.getName())) {
				continue;
			}
			try {
				field.setAccessible(true);
				Object value = map.get(field.getName());
				field.set(bean, field.getType() == String.class ? getStr(value) : value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the query parameter key of url to value, replacing it or adding it.
	 */
	public static String replaceSearchParam(String url, String key, String value) {
		String encoded = Uri.encode(value == null ? "" : value);
		if (Uri.parse(url).getQueryParameter(key) != null) {
			return url.replaceAll("([?&]" + key + "=)[^&]*", "$1" + encoded.replace("$", "\\$"));
		}
		return url + (url.contains("?") ? "&" : "?") + key + "=" + encoded;
	}

	/**
	 * The manifest's versionName.
	 */
	public static String getAppversion() {
		try {
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String readPreferences(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}

	public static void showTip(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A two-button dialog; ok runs callBack.
	 */
	public static void showDialog(Context context, String message, String cancel, String ok,
			final ICallBack callBack) {
		new AlertDialog.Builder(context).setMessage(message).setNegativeButton(cancel, null)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBack.OnCallBack();
					}
				}).show();
	}

	public static void setClick(Activity activity, int id, Animation.AnimationListener listener) {
		setClick(activity, activity.findViewById(id), listener);
	}

	/**
	 * A tap plays a short fade on the view; the listener's onAnimationEnd is the action.
	 */
	public static void setClick(Activity activity, View view, final Animation.AnimationListener listener) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation anim = new AlphaAnimation(1f, 0.5f);
				anim.setDuration(100);
				anim.setAnimationListener(listener);
				v.startAnimation(anim);
			}
		});
	}

	/**
	 * The title bar's back button closes the page.
	 */
	public static void initUsuBack(final Activity activity) {
		activity.findViewById(com.taldario.parkapp.R.id.usu_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * 检查网络; with showTip, a tip when there is none.
	 */
	public static boolean CheckNetwork(Context context, boolean showTip) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (!connected && showTip) {
			showTip(context, "网络不可用，请检查网络设置");
		}
		return connected;
	}

	/**
	 * 退出: asks, then closes the page.
	 */
	public static void exitApp(final Context context) {
		showDialog(context, "确定要退出吗？", "取消", "退出", new ICallBack() {
			@Override
			public void OnCallBack() {
				((Activity) context).finish();
			}
		});
	}
}

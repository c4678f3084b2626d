package com.taldario.util;

import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

/**
 * Callback of DdUtil.getJson. onGetFinish gets the reply, or null json when the request failed.
 */
public interface OnCallBack {
	public void onGet(int percent);

	public void onGetFinish(String url, JSONObject json, AjaxStatus status);

	public void onGetBinError(String msg);
}

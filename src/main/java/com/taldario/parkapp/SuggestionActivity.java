/*
 * Sends the user's feedback text to the server's save_suggestion.do through DdUtil.getJson with a
 * progress dialog. It shows the reply's reason as a tip and closes the page only when the reply's
 * flag is "1".
 */
package com.taldario.parkapp;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.androidquery.callback.AjaxStatus;
import com.taldario.act.BaseActivity;
import com.taldario.util.OnCallBack;

import framework.util.DdUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 意见反馈: the text goes to the server, whose reason is shown; success closes the page.
 */
public class SuggestionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.park_suggestion);
		super.onCreate(savedInstanceState);
		DdUtil.initUsuBack(this);
		final EditText editText = findViewById(R.id.editText);
		findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed, so input of only spaces counts as empty and is refused
				// before any request is made.
				String content = editText.getText().toString().trim();
				if (content.length() == 0) {
					DdUtil.showTip(mthis, "请输入您的意见或建议");
					return;
				}
				// Uri.encode keeps spaces, ampersands and other special characters in the text
				// from breaking the query string.
				String url = getString(R.string.base_url) + "/other/save_suggestion.do?content=" + Uri.encode(content);
				DdUtil.getJson(mthis, url, DdUtil.LoadingType.SYSTEMLOADING, new OnCallBack() {
					@Override
					public void onGetFinish(String url, JSONObject json, AjaxStatus status) {
						// A failed request hands back null json, and getInfoMap then gives an
						// empty map, so the tip is empty and the page stays open.
						HashMap<String, Object> info = DdUtil.getInfoMap(json);
						DdUtil.showTip(mthis, DdUtil.getStr(info.get("reason")));
						if (DdUtil.getStr(info.get("flag")).equals("1")) {
							finish();
						}
					}

					@Override
					public void onGet(int percent) {
					}

					@Override
					public void onGetBinError(String msg) {
					}
				});
			}
		});
	}
}

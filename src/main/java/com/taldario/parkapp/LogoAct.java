/*
 * On creation, runs location and app setup, then schedules a one-shot Timer for 3000 ms. The Timer
 * hops to the UI thread to call finishThis, which checks the ISFIRSTLOGIN preference, starts
 * MainAct with isfromlogo set, and finishes. onDestroy cancels the Timer.
 */
package com.taldario.parkapp;

import android.content.Intent;
import android.os.Bundle;

import com.taldario.act.BaseActivity;

import framework.util.DdUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen that opens MainAct 3000 ms after creation and then finishes; left earlier, it opens
 * nothing.
 */
public class LogoAct extends BaseActivity {
	Timer timer;
	boolean isMainFirstStart = true;
	protected void onCreate(Bundle savedInstanceState) {
		needLocationInit();
		setContentView(R.layout.logo);
		DdUtil.initApp(mthis);
		super.onCreate(savedInstanceState);
		
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					public void run() {
						// The class lock makes any two callers of finishThis run one after the
						// other.
						synchronized (LogoAct.class) {
							finishThis();
						}
					}

				});
			}
		};
		timer = new Timer();

		timer.schedule(task, 3000);

	}

	private void finishThis() {
		
		String isFirstLogin = DdUtil.readPreferences(mthis, "ISFIRSTLOGIN", "-1");
		// "-1" is the default returned when ISFIRSTLOGIN is absent. Both branches start MainAct
		// the same way. The second branch starts it only once per instance, because it clears
		// isMainFirstStart.
		if (isFirstLogin.equals("-1")) {
			Intent intent = new Intent(mthis, MainAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("isfromlogo", true);
			mthis.startActivity(intent);
		} else {
			if (!isFirstLogin.equals("-1") && isMainFirstStart) {
				isMainFirstStart = false;
				Intent intent = new Intent(mthis, MainAct.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("isfromlogo", true);
				startActivity(intent);
			}
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Cancelling here drops the pending task when the screen is destroyed before the 3000 ms
		// are up.
		timer.cancel();
		super.onDestroy();
	}

}

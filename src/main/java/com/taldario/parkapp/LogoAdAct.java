/*
 * Shows a startup ad image in a sliding drawer that opens on creation and closes after showTime ms
 * or on an upward fling. The drawer's close listener finishes the activity and sends empty message
 * 0 to the static handler after notifyDelay ms. loadAd shows the image URL stored under "logoimg",
 * with the bundled logoad drawable as the default. Touches on the image go to a GestureDetector,
 * whose onFling starts the close.
 */
package com.taldario.parkapp;

import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.taldario.act.BaseActivity;

import framework.util.DdUtil;
import framework.util.MultiDirectionSlidingDrawer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 开屏广告，可向上拉
 */
public class LogoAdAct extends BaseActivity implements View.OnTouchListener, GestureDetector.OnGestureListener {
	private GestureDetector detector;
	private MultiDirectionSlidingDrawer drawer;
	/**
	 * Set from outside this class. When it is null, nobody is told that the ad screen has closed.
	 */
	public static Handler handler;
	int showTime = 3000;
	int notifyDelay = 100;
	Timer timer;
	int FLING_MIN_DISTANCE = 5;
	int FLING_MIN_VELOCITY = 0;

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.logoad_outer);

		super.onCreate(savedInstanceState);
		// With no ad configured, the screen closes at once. Message 0 is still sent after notifyDelay
		// ms, so a waiting handler continues the same way as after a normal close.
		if(Preferences.LogoAd == null || Preferences.LogoAd.length()==0){
			finish();
			if (handler != null)
				handler.sendEmptyMessageDelayed(0, notifyDelay);
			return;
		}
		aq.id(R.id.progressBar1).visible();
		aq.id(R.id.loadTagTv).visible();
		aq.id(R.id.img_arr).visible();
		loadAd();
		// The activity itself is the gesture listener, so flings reach onFling below.
		detector = new GestureDetector(this);
		drawer = findViewById(R.id.drawer);
		drawer.open();
		drawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				finish();
				if (handler != null)
					handler.sendEmptyMessageDelayed(0, notifyDelay);
			}
		});
		View v = aq.id(R.id.logoImg).getView();
		if (v != null) {
			v.setOnTouchListener(this);
			v.setLongClickable(true);
		}

		// After showTime = 3000 ms the drawer closes by itself; Timer threads cannot touch views,
		// hence runOnUiThread.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						drawer.animateClose();
					}
				});
			}
		};
		timer = new Timer();
		timer.schedule(task, showTime);
	}

	@Override
	protected void onDestroy() {
		// timer is still null when onCreate returned early because no ad was configured.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	private void loadAd() {
		// An empty "logoimg" value shows the bundled drawable. Otherwise the URL is loaded, with
		// the drawable passed as the fallback image.
		if (DdUtil.readPreferences(mthis, "logoimg", "").length() == 0) {
			aq.id(R.id.logoImg).image(R.drawable.logoad);
		} else {
			String url = DdUtil.readPreferences(mthis, "logoimg", "");
			aq.id(R.id.logoImg).image(url, R.drawable.logoad);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A positive difference means the finger moved up. For example, going from y 400 to y 390
		// gives 10, which is over 5, and any nonzero vertical speed passes the velocity test.
		if (((e1.getY() - e2.getY()) > FLING_MIN_DISTANCE) && (Math.abs(velocityY) > FLING_MIN_VELOCITY)) {
			drawer.animateClose();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch on the ad image is passed to the detector, and its result is returned as the
		// touch result.
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

}

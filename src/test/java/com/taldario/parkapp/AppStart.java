package com.taldario.parkapp;

import android.view.View;

import com.taldario.android.locationa.CityManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start (not part of the test run): the app from its launcher, with the park server
 * stand-in running and the device in Beijing; prints what the screens show.
 */
public class AppStart extends ParkTestBase {

	@Test
	public void start() throws Exception {
		setLocation(LAT, LNG, "东长安街");
		final LogoAct logo = Robolectric.buildActivity(LogoAct.class).setup().get();
		System.out.println("LogoAct: splash shown, waiting for its timer");
		waitFor(() -> logo.isFinishing());
		final MainAct main = next(logo, MainAct.class);
		waitFor(() -> main.findViewById(R.id.ll_bottom).getVisibility() == View.VISIBLE);
		System.out.println("City: " + CityManager.cityLocation);
		System.out.println("MainAct search box: " + main.aq.id(R.id.txt_search).getTextView().getHint());
		System.out.println("MainAct panel: " + text(main, R.id.txt_pname) + " | " + text(main, R.id.txt_arr) + " | "
				+ text(main, R.id.txt_money));
		for (int i = 0; i < MainAct.mainList.size(); i++) {
			System.out.println("  park " + (i + 1) + ": " + MainAct.mainList.get(i).get("p_name") + ", "
					+ MainAct.mainList.get(i).get("distance") + " m");
		}
		System.out.println("Next screen: " + next(main, LogoAdAct.class).getClass().getSimpleName());
	}
}

package com.taldario.parkapp;

/**
 * App-wide settings.
 */
public class Preferences {
	/**
	 * 开屏广告设置: a non-empty value shows the start-page ad, empty turns it off.
	 */
	public static String LogoAd = "logoad";
}

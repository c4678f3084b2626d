/*
 * Process-wide static state: a counter, two maps between integers and letter strings, and a click
 * flag.
 */
package com.taldario.android.widget;

import java.util.HashMap;

public class CityConstant {
    public static int letter = 0;
    public static HashMap<Integer, String> index_letter = new HashMap<Integer, String>();
    public static HashMap<String, Integer> letter_index = new HashMap<String, Integer>();

    public static boolean clicked = false;
}

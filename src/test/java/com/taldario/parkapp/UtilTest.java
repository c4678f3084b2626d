package com.taldario.parkapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taldario.android.locationa.CityManager;

import framework.util.PMap;
import framework.util.StrUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * CityManager.getCityByCoord through the park server stand-in, PMap and StrUtil on input
 * made here.
 */
public class UtilTest extends ParkTestBase {

	@Test
	public void cityByCoord() {
		// the GB2312 name comes back re-decoded
		assertArrayEquals(new String[] { "1", "北京" }, CityManager.getCityByCoord(app(), 116.30, 39.95));
		// no city near: the server's "null" id gives the failure pair
		assertArrayEquals(new String[] { "-1", "定位失败" }, CityManager.getCityByCoord(app(), 118, 35));
	}

	@Test
	public void pmapParsesNestedJson() throws Exception {
		String src = "{\"info\":{\"flag\":\"1\",\"info\":-1},\"result\":[{\"id\":\"1\",\"p\":{\"x\":116.399}},{\"id\":\"2\"}],"
				+ "\"big\":12345678901,\"ok\":true}";
		PMap map = PMap.parseJsonToPMap(src);
		// toString reproduces the source character for character. This shows key order is kept and
		// 12345678901 is not altered by parsing.
		assertEquals(src, map.toString());
		PMap info = map.getPMap("info");
		assertEquals("{\"flag\":\"1\",\"info\":-1}", info.toString());
		assertEquals("1", info.getString("flag"));
		// A small whole number reads as Integer, while 12345678901 below reads as Long.
		assertEquals(Integer.valueOf(-1), info.getInteger("info"));
		List<PMap> rows = map.getPMapList("result");
		assertEquals(2, rows.size());
		assertEquals("2", rows.get(1).getString("id"));
		assertEquals(Double.valueOf(116.399), rows.get(0).getPMap("p").getDouble("x"));
		assertEquals(Long.valueOf(12345678901L), map.getLong("big"));
		assertEquals(Boolean.TRUE, map.getBoolean("ok"));
		// another type or a missing key gives null
		assertNull(info.getInteger("flag"));
		// Getters are strict on type: -1 is held as an Integer, so asking for a Long gives null,
		// just as the string "1" gives null as an Integer.
		assertNull(info.getLong("info"));
		assertNull(map.getPMapList("info"));
		assertNull(map.getString("none"));
		// An empty object still counts as one element of the list.
		assertEquals(2, PMap.parseJsonToPMapList("[{\"a\":1},{}]").size());
	}

	@Test
	public void strUtilFormats() {
		// Under 1000 the value is shown in metres with ".0" dropped. From 1000 it is shown in km
		// to one decimal: 1234 gives 1.2km, and 2021 gives 2.0, shown as 2km.
		assertEquals("139m", StrUtil.getDistance("139.0"));
		assertEquals("1.2km", StrUtil.getDistance("1234"));
		assertEquals("2km", StrUtil.getDistance("2021"));
		assertEquals("999m", StrUtil.getDistance("999"));
		assertEquals("", StrUtil.getDistance("null"));
		// From 10000 the count is shown in 万 to one decimal (12345 gives 1.2). Below that the
		// fraction is dropped, not rounded: 9999.7 gives 9999.
		assertEquals("1.2万人使用", StrUtil.getUseNbr("12345"));
		assertEquals("9999人使用", StrUtil.getUseNbr("9999.7"));
		assertEquals("", StrUtil.getUseNbr(null));
		assertEquals("人均: 35元", StrUtil.getUseMoney("35"));
		// A trailing 元 in the input is not doubled.
		assertEquals("人均: 35元", StrUtil.getUseMoney("35元"));
		assertEquals("人均: -", StrUtil.getUseMoney("0"));
		assertEquals("人均: -元", StrUtil.getUseMoney(null));
		// Eleven digits keep the first 3 and last 4; nine digits keep the first 1 and last 4;
		// eight digits come back unchanged.
		assertEquals("123****8901", StrUtil.replacePhoneByStar("12345678901"));
		assertEquals("1****6789", StrUtil.replacePhoneByStar("123456789"));
		assertEquals("12345678", StrUtil.replacePhoneByStar("12345678"));
	}

	@Test
	public void strUtilTimesCountsNumbers() {
		long now = System.currentTimeMillis(), min = 60000, day = 24 * 60 * min;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Input may be epoch millis as a long, millis as a string, or "yyyy-MM-dd HH:mm" text. 90
		// minutes counts as 1 hour, and 45 days as 1 month.
		assertEquals("5 分钟前", StrUtil.getCompareTime(now - 5 * min));
		assertEquals("1 小时前", StrUtil.getCompareTime(String.valueOf(now - 90 * min)));
		assertEquals("3天前", StrUtil.getCompareTime(f.format(new Date(now - 3 * day))));
		assertEquals("1月前", StrUtil.getCompareTime(f.format(new Date(now - 45 * day))));
		Date old = new Date(now - 400 * day);
		// About 400 days back, the date itself is returned in yyyy/MM/dd form.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(old), StrUtil.getCompareTime(f.format(old)));
		// Text that is neither a number nor a date comes back as given.
		assertEquals("刚刚", StrUtil.getCompareTime("刚刚"));

		assertEquals(2, StrUtil.countStr("a-b-c", "-"));
		// Separators at either end are counted too; null input counts 0.
		assertEquals(2, StrUtil.countStr("-a-", "-"));
		assertEquals(0, StrUtil.countStr(null, "-"));

		assertEquals(42, StrUtil.parseToInt("42"));
		// Only whole numbers parse; a decimal or null gives -1.
		assertEquals(-1, StrUtil.parseToInt("4.2"));
		assertEquals(-1, StrUtil.parseToInt(null));
		assertEquals(-7, StrUtil.parseToInt("-7"));
	}
}

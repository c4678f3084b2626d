/*
 * Looks up a city id and name for a coordinate pair over the network, returning them as a string
 * array or null.
 */
package com.taldario.android.locationa;

import android.content.Context;

import framework.util.NetUtil;

import java.util.HashMap;
import java.util.Map;

public class CityManager {
    public static Map cityMap = new HashMap();
    public static Map cityLocation = new HashMap();
    static Context mthis;

    // 根据经纬度获取城市ID，返回城市ID和名字
    public static String[] getCityByCoord(final Context mthis,
                                          final double longitude, final double latitude) {
        try {
            String url = "http://api.example/rest/v1/map/getcitybyxy.do?x="
                    + latitude
                    + "&y="
                    + longitude;
            String info = NetUtil.getSourceByPOST(mthis, url);
            // A null reply, or a reply whose id field is the text null, becomes id "-1" with a
            // failure message.
            if (null == info) {
                return new String[]{"-1", "定位失败"};
            } else {
                // A reply with no comma yields one field, skips the branch below and ends at
                // return null, as any exception does.
                String[] infos = info.split(",");
                //判断定位是否存在
                if (infos.length > 1) {
                    if ("null".equals(infos[0])) {
                        infos[0] = "-1";
                        infos[1] = "定位失败";
                        return infos;
                    } else {
                        // Turns each char of the name back into one ISO-8859-1 byte, then re-reads
                        // those bytes as GB2312.
                        infos[1] = new String(infos[1].getBytes("ISO-8859-1"),
                                "gb2312");
                        return infos;
                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 返回城市名字
    public static String getCityName(Context mthis, String cityId) {
        return "";
    }
}

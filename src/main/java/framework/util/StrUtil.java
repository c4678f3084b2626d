/*
 * Static, stateless helpers that format strings for display: blank checks, ages and relative times
 * from dates, distances and user counts with unit suffixes, price labels, masked phone numbers and
 * full-width text. They also count substrings, build colored or underlined spans for Android text
 * and parse numbers leniently.
 */
package framework.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * String 操作类
 */
public class StrUtil {

	public StrUtil() {
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Treats the literal "null" like null or whitespace-only input, and returns other input
	 * untrimmed.
	 */
	public static String getStr(String value) {
		if (value == null || value.trim().length() == 0 || "null".equals(value)) {
			return "";
		} else {
			return value;
		}
	}

	/**
	 * 通过date时间计算出年龄
	 * 
	 * @param ageDate
	 * @return
	 */
	public static String getDateTOAge(String ageDate) {
		String year = "";
		// Only the leading year is parsed, so "1990-05-01" is read as 1 January 1990. An
		// unparseable string leaves the result empty.
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy");
		// 获取当前日期
		Date nowDdate = new Date();
		Date mydate;
		try {
			mydate = myFormatter.parse(ageDate);
			long day = (nowDdate.getTime() - mydate.getTime())
					/ (24 * 60 * 60 * 1000) + 1;
			// The "#" pattern rounds to a whole number, so 4000 days gives 10.96 years and the
			// text "11".
			year = new DecimalFormat("#").format(day / 365f);

		} catch (ParseException e) {

			e.printStackTrace();
		}

		return year;
	}

	/**
	 * 通过date时间计算出年龄
	 * 
	 * @param ageDate
	 * @return
	 */
	public static String getDateTOAge(Date ageDate) {
		// 获取当前日期
		Date nowDdate = new Date();
		// Unlike the string overload, no extra day is added here.
		long day = (nowDdate.getTime() - ageDate.getTime())
				/ (24 * 60 * 60 * 1000);
		String year = new DecimalFormat("#").format(day / 365f);
		return year;
	}

	/**
	 * 讲米转换为公里
	 * 
	 * @param distance
	 * @return
	 */
	public static String getDistance(String distance) {
		String disStr = distance;
		if (distance != null && !"null".equals(distance)) {
			// The input must be digits up to any decimal point, or Integer.parseInt throws. Above
			// 999 metres the value switches to kilometres with one decimal, so "1530.7" gives
			// "1.5km" and "850" gives "850m". Null or "null" gives an empty string.
			DecimalFormat df = new DecimalFormat(".#");
			if (distance.contains(".")) {
				disStr = distance.substring(0, distance.indexOf("."));
			}

			if (Integer.parseInt(disStr) > 999) {// 如果计算出来的距离大于1000米
				double db = Integer.parseInt(disStr);
				disStr = df.format(db / 1000) + "km";
			} else {
				disStr = disStr + "m";
			}
			disStr = disStr.replace(".0", "");
		} else {
			disStr = "";
		}
		return disStr;
	}

	public static String getUseNbr(String usenum) {
		if (usenum == null) {
			return "";
		}
		String disStr = usenum;
		DecimalFormat df = new DecimalFormat(".#");
		if (usenum.contains(".")) {
			disStr = usenum.substring(0, usenum.indexOf("."));
		}
		// Above 9999 the count switches to ten-thousand units with one decimal, so "15000" gives
		// "1.5" plus the suffix.
		if (Integer.parseInt(disStr) > 9999) {// 超过一万人时以万为单位显示
			double db = Integer.parseInt(disStr);
			disStr = df.format(db / 10000) + "万人使用";
		} else {
			disStr = disStr + "人使用";
		}
		return disStr;
	}

	/**
	 * "35" becomes "人均: 35元", "0" returns the dash label at once, and null keeps the dash
	 * placeholder. A suffix or prefix is added only when missing, so an already formatted label
	 * passes through unchanged.
	 */
	public static String getUseMoney(String avgMoney) {
		String avgMoneystr = "-元";
		if (avgMoney != null) {
			avgMoneystr = avgMoney;
			if ("0".equals(avgMoneystr)) {
				return "人均: -";
			}
			if (!avgMoneystr.contains("元")) {
				avgMoneystr = avgMoneystr + "元";
			}
		}
		if (!avgMoneystr.contains("人均")) {
			avgMoneystr = "人均: "+ avgMoneystr;
		}

		return avgMoneystr;
	}

	public static String bqChange(String text) {
		// Changes ASCII digits, colons, commas and semicolons to full-width forms and removes
		// spaces. Null input throws.
		text = text.replaceAll("0", "０").replaceAll("1", "１")
				.replaceAll("2", "２").replaceAll("3", "３")
				.replaceAll("4", "４").replaceAll("5", "５")
				.replaceAll("6", "６").replaceAll("7", "７")
				.replaceAll("8", "８").replaceAll("9", "９")
				.replaceAll(":", "：").replaceAll(",", "，")
				.replaceAll(";", "；").replaceAll(" ", "");
		return text;
	}

	/**
	 * 将电话字符串换成指定规则的字符串 这里是将倒数第5到第8位以****代替
	 * 
	 * @param phone
	 * @return
	 */
	public static String replacePhoneByStar(String phone) {
		// Keeps everything before the last eight characters, then adds four stars and the last
		// four characters, so "12345678901" gives "123****8901". Shorter input is returned as
		// given.
		if (!isNullOrEmpty(phone) && phone.length() >= 9) {
			phone = phone.substring(0, phone.length() - 8) + "****"
					+ phone.substring(phone.length() - 4);
		}
		return phone;
	}
	/**
	 * 距离指定日期还剩多少天
	 * @param cdate
	 * @return
	 */
	public static int  getSurplusDay(Date  cdate){
		int  d  = 0;
		try{
			Date d1=new Date();
			// Moving now back one day makes the truncating division count a partial day as a whole
			// one. A date 30 hours ahead gives 54/24, which is 2. Past dates, and a null date,
			// give 0.
			Long  days=(cdate.getTime()-(d1.getTime()-24*3600*1000)) /(24*3600*1000);
			if(days<1){//不足一天  只要未过期就算1天
				Long min=cdate.getTime()-d1.getTime();//两个时间差
				if(min>1){
					d=1;							
				}
			}else{
				d=days.intValue();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return d;
	}
	/**
	 * 距离指定日期还差多少毫秒
	 * @param cdate
	 * @return
	 */
	public static Long  getSurplusDayByDouble(Date  cdate){
		Long d  = 0l;
		try{
			Date d1=new Date();
			// The result is negative once the date has passed. A null date gives 0.
			d  =cdate.getTime()-d1.getTime();
		}catch(Exception e){
			e.printStackTrace();
		}
		return d;
	
	}

	
	
	
	public static String getCompareTime(Object cdate){
		String d =null;
		try{
			Date	da = null;
			// Text with dashes or slashes goes to the Date(String) constructor in slash form, and
			// any other text is read as epoch milliseconds. If either step fails, the input's text
			// is returned.
			if(cdate.toString().contains("-") || cdate.toString().contains("/")){
				da = new Date(cdate.toString().replace("-","/"));
			}else{
				da  =new Date(Long.parseLong(cdate.toString()));
			}
			d = getCompareTime(new Date(), da);
		}catch(Exception e){
			d = cdate.toString() ;
		}
		
		return d;
	}
	
	/**
	 * 两个日期比较   如果是接近这几天  则返回离几天几小时
	 * @param d1
	 * @param d2
	 * @return
	 */
	public static    String  getCompareTime(Date  d1,Date d2){
		 SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		String retStr = "";
		try{
		
		// Days are whole and truncated. Under one day the result is minutes up to 59, then whole
		// hours, so 90 minutes gives "1 小时前". A d2 later than d1 also lands in this branch,
		// through the absolute value. Months are days divided by 30, and past a year the date
		// itself is shown.
		Long days=(d1.getTime()-d2.getTime()) /(24*3600*1000);
			if(days<1){//不足一天  显示分钟或小时差
				Long min=Math.abs(((d1.getTime()-d2.getTime()) /(1000 * 60)));//两个时间差
				if(min<60){
					retStr =min+" 分钟前";
				}else{
					retStr =(min/60)+" 小时前";
				}
			}else if(days<30){
				retStr  =days+"天前";
			}else if(days<=365){
				retStr=(days/30)+"月前";
				
			}else if(days>365){
				retStr=formatter.format(d2);
			}
			}catch(Exception e){
				e.printStackTrace();
			}
		return retStr;
	
	}
	
			  
	public static int countStr(String sourceText,String searchText){
	    int count = 0;
	    // The search text acts as a regex for split. Because split drops trailing empty pieces,
	    // the count is pieces minus one unless the text ends with a match: "aba" with "b" gives 1.
	    // The leading space makes "b" alone count 1 instead of splitting to nothing.
	    if(sourceText != null && searchText != null && sourceText.length() >= 1 && searchText.length() >= 1){
	        sourceText = " "+sourceText;
	        if(sourceText.endsWith(searchText)){
	            count = sourceText.split(searchText).length;
	        }else{
	            count = sourceText.split(searchText).length - 1;
	        }
	    }
	    return count;
	}
	
	public static SpannableStringBuilder changeTextStyle(String text,
			int start, int end, int color) {
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		// Both spans cover start inclusive to end exclusive, and the indices must lie within the
		// text.
		style.setSpan(new UnderlineSpan(), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(color), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return style;
	}
	
	public static SpannableStringBuilder changeTextStyle(String text,
			int start, int end, int color, boolean needUnderline) {
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		if (needUnderline) {
			style.setSpan(new UnderlineSpan(), start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		style.setSpan(new ForegroundColorSpan(color), start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return style;
	}

	/**
	 * 改变文字颜色
	 * 
	 * @param text
	 * @param color
	 *            颜色
	 * @param start
	 *            开始位置
	 * @param end
	 *            结束位置
	 * @return
	 */
	public static SpannableString setTextStyle(String text, int color,int start, int end) {
		// The color comes before the indices here, unlike in changeTextStyle.
		SpannableString spannableString = new SpannableString(text);
		// 改变文字颜色
		spannableString.setSpan(new ForegroundColorSpan(color), start, end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return spannableString;
	}
	
	public static int parseToInt(String val){
		// Unparseable or null input returns -1, the same as parsing "-1".
		int  result = -1;
		try{
			result =  Integer.valueOf(val);
		}catch(NumberFormatException e){}
		return result;
	}
	
	public static float parseToFloat(String val){
		float result = -1f;
		try{
			result = Float.valueOf(val);
		}catch(NumberFormatException e){}
		return result;
	}
	

	
}

package com.taldario.parkapp.bean;

/**
 * 停车场详情. Field names match the keys of the detail reply; a key the reply lacks leaves "".
 */
public class ParkDetailInfo {
	public String p_name = "";
	/**
	 * 地址
	 */
	public String p_rdname = "";
	/**
	 * 车位总数
	 */
	public String p_count = "";
	public String p_price = "";
	public String p_desc = "";
	/**
	 * 经度
	 */
	public String p_x = "";
	/**
	 * 纬度
	 */
	public String p_y = "";

	public String getP_name() {
		return p_name;
	}

	public String getP_rdname() {
		return p_rdname;
	}

	public String getP_count() {
		return p_count;
	}

	public String getP_price() {
		return p_price;
	}

	public String getP_desc() {
		return p_desc;
	}

	public String getP_x() {
		return p_x;
	}

	public String getP_y() {
		return p_y;
	}
}

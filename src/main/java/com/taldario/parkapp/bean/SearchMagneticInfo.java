package com.taldario.parkapp.bean;

/**
 * One place suggested by the search; field names match the keys of a suggestion row. lat and lng
 * stay null for a place that has no coordinates.
 */
public class SearchMagneticInfo {
	public String name;
	public String lat;
	public String lng;
	public String address;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}

/*
 * ORMLite maps this class to the SearchHistory table, with one column per field. RelID is filled
 * in by the database on insert and has no accessor here.
 */
package com.taldario.parkapp.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 搜索历史表. RelID grows with each insert, so ordering by it descending lists the newest first.
 */
@DatabaseTable(tableName = "SearchHistory")
public class SearchHistory {
	/**
	 * The database assigns this id on insert; an unsaved object holds Java's default of 0.
	 */
	@DatabaseField(generatedId = true, columnName = "RelID")
	private int RelID;
	@DatabaseField(columnName = "searchText")
	private String searchText;
	/**
	 * lat and lng are stored as text, in whatever string form the caller sets.
	 */
	@DatabaseField(columnName = "lat")
	private String lat;
	@DatabaseField(columnName = "lng")
	private String lng;
	@DatabaseField(columnName = "address")
	private String address;

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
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

// Stand-in for the location SDK: a platform location with the street and address found for it.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private String street;
	private String address;

	public AMapLocation(Location location) {
		super(location);
	}

	/** The street name, or null when unknown. */
	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	/** The one-line address, or null when unknown. */
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}

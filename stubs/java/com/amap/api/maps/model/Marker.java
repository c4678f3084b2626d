// Stand-in for the map SDK: a marker kept in its map's list; no drawing.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Collection;

public class Marker {
	private final Collection<Marker> owner;
	private LatLng position;
	private BitmapDescriptor icon;
	private Object object;
	private float rotateAngle;

	/** Made by the map: owner is the map's list of markers. */
	public Marker(MarkerOptions options, Collection<Marker> owner) {
		this.owner = owner;
		position = options.position;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public ArrayList<BitmapDescriptor> getIcons() {
		ArrayList<BitmapDescriptor> l = new ArrayList<BitmapDescriptor>();
		if (icon != null) l.add(icon);
		return l;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public void setRotateAngle(float angle) {
		rotateAngle = angle;
	}

	public float getRotateAngle() {
		return rotateAngle;
	}

	public void remove() {
		owner.remove(this);
	}

	public void destroy() {
		remove();
	}
}

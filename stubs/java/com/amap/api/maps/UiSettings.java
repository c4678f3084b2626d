// Stand-in for the map SDK: the map's control switches; nothing is drawn.
package com.amap.api.maps;

public class UiSettings {
	private boolean zoomControls = true;

	UiSettings() {}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}
}

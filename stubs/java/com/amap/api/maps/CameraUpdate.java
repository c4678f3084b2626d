// Stand-in for the map SDK: a change to the camera, applied to its current position.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {
	CameraUpdate() {}

	abstract CameraPosition apply(CameraPosition now);
}

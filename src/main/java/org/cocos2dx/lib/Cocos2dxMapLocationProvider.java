package org.cocos2dx.lib;

/**
 * Source of map location updates that callers start, stop and observe through registered
 * listeners.
 */
public interface Cocos2dxMapLocationProvider {
	// Start to listen location changed.
	int startUpdateMapLocation();
	// Stop listen location changed.
	int stopUpdateMapLocation();
	
	/**
	 * Returns the current location as a string.
	 */
	String getCurrentMapLocation();
	
	void addMapLocationChangedListener(Cocos2dxMapLocationChangedListener listener);
	void removeMapLocationChangedListener(Cocos2dxMapLocationChangedListener listener);
}

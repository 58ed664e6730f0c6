/*
 * Callback contract: an implementer receives each map location change as one JSON string.
 */
package org.cocos2dx.lib;

public interface Cocos2dxMapLocationChangedListener {
    void onMapLocationChanged(String jsonInfo);    
}

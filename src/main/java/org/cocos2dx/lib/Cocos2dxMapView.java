/*
 * Contract for a native map view that Cocos2dxMapViewHelper drives by tag. It covers life cycle,
 * placement, settings and camera state, map type, user location, annotations and overlays.
 */
package org.cocos2dx.lib;

public interface Cocos2dxMapView{
    // life cycle.
    void initialize();
    void destroy();
    
    // rect.
    void setMapViewRect(int left, int top, int width, int height);
    
    /**
     * Settings, center, region and span cross as strings. The helper passes them through untouched
     * and returns "" when no view answers.
     */
    String getSettings();
    void setSettings(String settings);
    
    String getCenterCoordinate();
    void setCenterCoordinate(String coordinate);

    String getRegion();
    void setRegion(String region);
    
    String getSpan();
    void setSpan(String span);

    /**
     * The helper reports -1 for the map type and the tracking mode when the tag has no view.
     */
    int getMapType();
    void setMapType(int mapType);

    boolean getShowsUserLocation();
    void setShowsUserLocation(boolean showsUserLocation);
    
    int getUserTrackingMode();
	void setUserTrackingMode(int userTrackingMode);
    
    // Annotation.
    void addAnnotation(String annotationId, String annotationInfo);
    void removeAnnotation(String annotationId);
    void clearAnnotations();
    
    // Overlay.
    void addOverlay(String overlayId, String overlayInfo);
    void removeOverlay(String overlayId);
    void clearOverlays();
}

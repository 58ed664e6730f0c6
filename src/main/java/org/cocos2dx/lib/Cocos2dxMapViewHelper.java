/*
 * Static bridge that creates map views, registers them in a sparse array under an integer tag, and
 * forwards every call on that tag to the view. The constructor must run first, because it sets the
 * shared layout, handler, activity and registry that all static methods use. Setters and
 * life-cycle calls are posted to the UI thread and return at once. Getters block in
 * callInMainThread until sHandler's thread answers, and fall back to a default value. Annotation
 * clicks go the other way, through _onAnnotationClickEvent to the native onAnnotationClickEvent.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class Cocos2dxMapViewHelper { 
	private final static String TAG = Cocos2dxMapViewHelper.class.getSimpleName();
	private static Cocos2dxActivity sCocos2dxActivity;
	private static FrameLayout sLayout;
	private static Handler sHandler;
	
	/**
	 * Holds only views that were created and not yet removed. Every lookup below treats a missing
	 * tag as a silent no-op or a default.
	 */
	private static SparseArray<Cocos2dxMapView> mapViews;
	/**
	 * Next tag to hand out. It only grows, so a removed view's tag is never reused.
	 */
	private static int viewTag = 0;
	
	public Cocos2dxMapViewHelper(FrameLayout layout) {
		sLayout = layout;
	    // The handler binds to the constructing thread's Looper, and callInMainThread runs getters
	    // on that thread. That thread must have a Looper.
	    sHandler = new Handler(Looper.myLooper());
	    sCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
	    
	    // A new registry replaces any earlier one, while viewTag keeps counting.
	    mapViews = new SparseArray<Cocos2dxMapView>();
	}

	private native static void onAnnotationClickEvent(final int viewTag, final String extData);
	
	@SuppressWarnings("unused")
	public static void _onAnnotationClickEvent(final int viewTag, final String extData) {
		onAnnotationClickEvent(viewTag, extData);
	}
	
	@SuppressWarnings("unused")
	public static int createMapView(){
		// The tag is captured before the increment, so the first call returns 0 and the next
		// returns 1. The view does not exist yet when the tag is returned.
		final int index = viewTag;
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Create a map view.
            	Cocos2dxAMapView mapView = new Cocos2dxAMapView(sCocos2dxActivity, index);
            	// The view is initialized before it joins the layout, and it is registered only
            	// after it is added.
            	mapView.initialize();
            	
                // Create layout params for map view.
                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
                		FrameLayout.LayoutParams.WRAP_CONTENT, 
                		FrameLayout.LayoutParams.WRAP_CONTENT);
                
                // Add the map view to layout.
                sLayout.addView(mapView, lParams);
                
                mapViews.put(index, mapView);
            }
        });
		
        // Increase the view tag.
		viewTag++;
		
		// Return result.
		return index;
	}
	
	@SuppressWarnings("unused")
	public static void removeMapView(final int viewTag){
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is destroyed before it leaves the registry and the layout. An unknown
                // tag does nothing.
                final Cocos2dxMapView mapView = mapViews.get(viewTag);
                if (mapView != null) {
                    mapView.destroy();
                    mapViews.remove(viewTag);
                    if (mapView instanceof View) {
                    	sLayout.removeView((View)mapView);
                    }
                }
            }
        });
	}
	
	@SuppressWarnings("unused")
	public static void setVisible(final int viewTag, final boolean visible) {
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxMapView mapView = mapViews.get(viewTag);
                if (mapView!=null && mapView instanceof View) {
                	((View)mapView).setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
	}
	
	@SuppressWarnings("unused")
	public static void setMapViewRect(final int viewTag, final int left, final int top, final int width, final int height){
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.setMapViewRect(left, top, width, height);
            	}
            }
        });
	}
	
	@SuppressWarnings("unused")
	public static String getSettings(final int viewTag) {
		// The one-element array lets the anonymous callable write back. "" survives if the tag is
		// unknown or if the call throws or is interrupted.
		final String[] result = {""};
		Callable<String> callable = new Callable<String>() {
			@Override
			public String call() throws Exception {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	// The lookup runs on sHandler's thread, like the setters do on the UI thread.
            	result[0] = mapView!=null?mapView.getSettings():result[0];
            	return result[0];
			}
		};
		
		try {
			result[0] = callInMainThread(callable);
		} catch (ExecutionException e) {
		} catch (InterruptedException e) {
		}
		
		return result[0];
	}
	
	@SuppressWarnings("unused")
	public static void setSettings(final int viewTag, final String settingsInfo){
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.setSettings(settingsInfo);
            	}
            }
        });
	}
	
	@SuppressWarnings("unused")
	public static String getCenterCoordiante(final int viewTag) {
		final String[] result = {""};
		Callable<String> callable = new Callable<String>() {
			@Override
			public String call() throws Exception {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	result[0] = mapView != null?mapView.getCenterCoordinate():result[0];
            	return result[0];
			}
		};
		
		try {
			result[0] = callInMainThread(callable);
		} catch (ExecutionException e) {
		} catch (InterruptedException e) {
		}
		
		return result[0];
	}

	@SuppressWarnings("unused")
	public static void setCenterCoordindate(final int viewTag, final String coordinate){
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.setCenterCoordinate(coordinate);
            	}
            }
        });
	}
	
	@SuppressWarnings("unused")
	public static String getRegion(final int viewTag){
		final String[] result = {""};
		Callable<String> callable = new Callable<String>() {
			@Override
			public String call() throws Exception {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	result[0] = mapView != null?mapView.getRegion():result[0];
            	return result[0];
			}
		};
		
		try {
			result[0] = callInMainThread(callable);
		} catch (ExecutionException e) {
		} catch (InterruptedException e) {
		}
		
		return result[0];
	}
	
	@SuppressWarnings("unused")
	public static void setRegion(final int viewTag, final String regionInfo){
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.setRegion(regionInfo);
            	}
            }
        });
	}
	
	@SuppressWarnings("unused")
	public static String getSpan(final int viewTag) {
		final String[] result = {""};
		Callable<String> callable = new Callable<String>() {
			@Override
			public String call() throws Exception {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	result[0] = mapView != null?mapView.getSpan():result[0];
            	return result[0];
			}
		};
		
		try {
			result[0] = callInMainThread(callable);
		} catch (ExecutionException e) {
		} catch (InterruptedException e) {
		}
		
		return result[0];
		
	}

	@SuppressWarnings("unused")
	public static void setSpan(final int viewTag, final String span){
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.setSpan(span);
            	}
            }
        });
	}
	
	@SuppressWarnings("unused")
	public static int getMapType(final int viewTag) {
		// -1 means that no view answered or that the call failed.
		final int[] result = {-1};
		Callable<Integer> callable = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	result[0] = mapView != null?mapView.getMapType():result[0];
            	return result[0];
			}
		};
		
		try {
			result[0] = callInMainThread(callable);
		} catch (ExecutionException e) {
		} catch (InterruptedException e) {
		}
		
		return result[0];
	}

	@SuppressWarnings("unused")
	public static void setMapType(final int viewTag, final int mapType){
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.setMapType(mapType);
            	}
            }
        });
	}
	
	@SuppressWarnings("unused")
	public static boolean getShowsUserLocation(final int viewTag) {
		// false also covers a missing view or a failed call, so it does not prove the location is
		// hidden.
		final boolean[] result = {false};
		Callable<Boolean> callable = new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	result[0] = mapView != null?mapView.getShowsUserLocation():result[0];
            	return result[0];
			}
		};
		
		try {
			result[0] = callInMainThread(callable);
		} catch (ExecutionException e) {
		} catch (InterruptedException e) {
		}
		
		return result[0];
		
	}

	@SuppressWarnings("unused")
	public static void setShowsUserLocation(final int viewTag, final boolean visible){
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.setShowsUserLocation(visible);
            	}
            }
        });
	}
	
	@SuppressWarnings("unused")
	public static int getUserTrackingMode(final int viewTag) {
		// As in getMapType, -1 is returned when there is no view or no result.
		final int[] result = {-1};
		Callable<Integer> callable = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	result[0] = mapView != null?mapView.getUserTrackingMode():result[0];
            	return result[0];
			}
		};
		
		try {
			result[0] = callInMainThread(callable);
		} catch (ExecutionException e) {
		} catch (InterruptedException e) {
		}
		
		return result[0];
	}

	@SuppressWarnings("unused")
	public static void setUserTrackingMode(final int viewTag, final int mode){
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.setUserTrackingMode(mode);
            	}
            }
        });
	}
	
	// Runs the callable on the handler's thread and blocks until it finishes.
	public static <T> T callInMainThread(Callable<T> call) 
			throws ExecutionException, InterruptedException{
		// FutureTask wraps any exception thrown by the callable as an ExecutionException. Every
		// getter catches and ignores it.
		FutureTask<T> task = new FutureTask<T>(call);
	    sHandler.post(task);
	    // This blocks until the handler's thread runs the task. Calling it from that same thread
	    // would wait forever, because the posted task could never run.
	    return task.get();
	}
	
	// Annotation.
	@SuppressWarnings("unused")
	public static void addAnnotation(final int viewTag, final String annotationId, final String annotationInfo){
		// Like every setter, this is queued behind earlier UI-thread posts, such as the one from
		// createMapView. A call made right after creation therefore finds the view, provided the
		// caller is not on the UI thread.
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.addAnnotation(annotationId, annotationInfo);
            	}
            }
        });
	}
	
	@SuppressWarnings("unused")
	public static void removeAnnotation(final int viewTag, final String annotationId){
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.removeAnnotation(annotationId);
            	}
            }
        });
	}
	
	@SuppressWarnings("unused")
	public static void clearAnnotations(final int viewTag){
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.clearAnnotations();
            	}
            }
        });
	}
	
	// Overlay.
	@SuppressWarnings("unused")
	public static void addOverlay(final int viewTag, final String overlayId, final String overlayInfo){
		// The overlay id is what removeOverlay later uses to find the overlay.
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.addOverlay(overlayId, overlayInfo);
            	}
            }
        });
	}
	
	@SuppressWarnings("unused")
	public static void removeOverlay(final int viewTag, final String overlayId){
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.removeOverlay(overlayId);
            	}
            }
        });
	}
	
	@SuppressWarnings("unused")
	public static void clearOverlays(final int viewTag){
		sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxMapView mapView = mapViews.get(viewTag);
            	if(mapView != null){
            		mapView.clearOverlays();
            	}
            }
        });
	}
}

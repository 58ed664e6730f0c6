/*
 * Static helpers for map views: they parse and build semicolon-separated key=value strings and
 * comma-separated lists, parse numbers with a fallback, convert map types and zoom levels between
 * the constants declared here and AMap's, and scale or label marker bitmaps. No state is kept, so
 * every method depends on its arguments alone. Both conversion pairs are lossy: any type other
 * than Standard becomes satellite, and zoom and span round-trip only roughly.
 */
package org.cocos2dx.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.amap.api.maps2d.AMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Cocos2dxMapUtils {
	// MapType for Settings.
	public static final int MapType_Standard = 0;
	public static final int MapType_Satellite = 1;
	/**
	 * Because convMapTypeSToA checks only for Standard, this value and the two below all become
	 * AMap satellite.
	 */
	public static final int MapType_Hybrid = 2; 	// Now Android don't support this type, just reserved.
	public static final int MapType_SatelliteFlyover = 3; // Now Android don't support this type, just reserved.
	public static final int MapType_HybridFlyover = 4;	// Now Android don't support this type, just reserved.
	
	// User Tracking Mode for Settings.
	public static final int UserTrackingMode_None = 0;
	/**
	 * Plain ints, compared by value wherever a tracking mode is set or read.
	 */
	public static final int UserTrackingMode_Follow = 1;
	public static final int UserTrackingMode_FollowWithHeading = 2;  
	
	// Parse str to map.
	public static Map<String, String> pickupValueMap(String valueString){
		return pickupValueMap(valueString, ";");
	}
	
	/**
	 * The separator is a regular expression, because String.split treats it as one. Each piece is
	 * split on "=" and kept only if it yields exactly two parts. For example, "type=1;zoom=3"
	 * gives {type=1, zoom=3}. "a=b=c" and "a=" are dropped, because trailing empty parts are
	 * removed and leave one part. "=b" is kept with an empty key, and a repeated key keeps its
	 * last value.
	 */
	public static Map<String, String> pickupValueMap(String valueString, final String separator){
		if(valueString==null || valueString.length()==0)
			return Collections.emptyMap();
		
		String[] valueStrArray = valueString.split(separator==null||separator.length()==0?";":separator);
		if(valueStrArray==null || valueStrArray.length==0)
			return Collections.emptyMap();
		
		// The empty results above are immutable, while this map can be changed by the caller.
		Map<String, String> resultMap = new HashMap<String, String>();
		
		for(String keyValueStr : valueStrArray){
			String[] keyValue = keyValueStr.split("=");
			if(keyValue==null || keyValue.length != 2)
				continue;
			
			resultMap.put(keyValue[0], keyValue[1]);
		}

		return resultMap;
	}
	
	public static List<String> pickupValueList(String valueString){
		return pickupValueList(valueString, ",");
	}
	
	/**
	 * Empty pieces inside the string are kept and trailing ones are dropped, so "a,,b," gives [a,
	 * "", b]. A null or empty input returns an immutable empty list.
	 */
	public static List<String> pickupValueList(String valueString, final String separator){
		if(valueString==null || valueString.length()==0)
			return Collections.emptyList();
		
		String[] valueStrArray = valueString.split(separator==null||separator.length()==0?",":separator);
		if(valueStrArray==null || valueStrArray.length==0)
			return Collections.emptyList();
		
		List<String> resultList = new ArrayList<String>(valueStrArray.length);
		
		for(String keyValueStr : valueStrArray){			
			resultList.add(keyValueStr);
		}

		return resultList;
	}
	
	/**
	 * Joins entries as key=value with ";", the default format read by pickupValueMap. Entries
	 * follow the map's iteration order, and a null value is written as "null". A key or value that
	 * contains ";" or "=" will not parse back into the same pair.
	 */
	public static String encodeValueString(Map<String, String> kvMap){
		if(kvMap == null || kvMap.isEmpty()) return "";
		
		StringBuilder resultStr = new StringBuilder();
		Iterator<String> iter = kvMap.keySet().iterator();
		while(iter.hasNext()){
			String key = iter.next();
			String value = kvMap.get(key);
			// This check puts the separator only between entries, so there is never a leading ";".
			if(resultStr.length() >= 1){
				resultStr.append(";");
			}
			resultStr.append(key).append("=").append(value);
		}
		
		return resultStr.toString();
	}
	    
    /**
     * Double.valueOf throws on null as well as on unparsable text. Both cases are caught, so for
     * example "abc" returns defautlDoubleValue.
     */
    public static double toDoubleFromString(final String doubleStrValue, final double defautlDoubleValue){
    	double result = defautlDoubleValue;
    	try {
			result = Double.valueOf(doubleStrValue);
		} catch (Exception e) {
		}
    	
    	return result;
    }
    
    /**
     * Same pattern as for doubles: "3.5", "" or null return defaultIntValue.
     */
    public static int toIntFromString(final String intStrValue, final int defaultIntValue){
    	int result = defaultIntValue;
    	try {
			result = Integer.valueOf(intStrValue);
		} catch (Exception e) {
		}
    	
    	return result;
    }

    // AMap type 1 is the normal map; everything else is treated as satellite.
    public static int convMapTypeAToS(final int aMapType){
    	return aMapType == AMap.MAP_TYPE_NORMAL? 
    			MapType_Standard : MapType_Satellite;
    }
    
    // Standard maps to AMap type 1 (normal), everything else to 2 (satellite).
    public static int convMapTypeSToA(final int sMapType){
    	return sMapType == MapType_Standard? 
    			AMap.MAP_TYPE_NORMAL : AMap.MAP_TYPE_SATELLITE;
    }
    
    /**
     * Converts a region span in degrees to an AMap zoom level.
     */
    public static float convMapZoomLevelSToA(final double latitudeDelta, final double longitudeDelta){
		// The two early returns use the smaller span, so a latitudeDelta of zero or below returns
		// 20. Past them latitudeDelta exceeds 0.0035, which keeps the log argument positive.
		double delta = Math.min(latitudeDelta, longitudeDelta);
		if(delta <= 0.002){
			return 20.f;
		}else if(delta <= 0.0035)
			return 19.f;
		
		// 360 / 3.515625 is 102.4, giving 3 + log2(102.4 / latitudeDelta). For example,
		// latitudeDelta 0.1 gives log2(1024) = 10, so zoom 13. Halving the span to 0.05 gives 14.
		// Only latitudeDelta enters this formula.
		double l = Math.log(360.0 / 3.515625 / 1.0 / latitudeDelta);
		double r = Math.log(2);
		float result = (float) (3.0 + l / r);
		return result; 
    }
    
    /**
     * Converts an AMap zoom level to a region span in degrees.
     */
    public static double convMapZoomLevelAtoS(final float aZoomLevel){
    	// The span doubles for each level below 18. Zoom 18 gives 0.00375, and zoom 13 gives
    	// 0.00375 × 32 = 0.12. Zoom above 18 up to 19 gives 0.003, and anything higher gives
    	// 0.002.
    	if(aZoomLevel <=18){
    		return 0.00375 * Math.pow(2, 18 - aZoomLevel);
    	}else if(aZoomLevel <= 19){
    		return 0.003;
    	}
    	
    	return 0.002;
    }
    
    /**
     * Builds a filtered, scaled copy with a matrix. Scales 2 and 2 turn a 20×30 bitmap into 40×60.
     * A null bitmap throws when its width is read.
     */
    public static Bitmap bitmapZoomByScale(Bitmap bitmap, final float scaleW, final float scaleH){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // create matrix for the manipulation.
        Matrix matrix = new Matrix();
        // resize the bit map.
        matrix.postScale(scaleW/*cocos2dx scale*/, scaleH/*cocos2dx scale*/);
        // recreate the new Bitmap.
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return resizedBitmap == null? bitmap : resizedBitmap;
    }
    
    public static Bitmap renderTextToBitmap(final Bitmap bitmap, final String text, final double contentScaleFactor){
    	if(bitmap == null || text == null)
    		return bitmap;
    	
    	// create the text label.
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // A bitmap's config can be null, and copy needs a real one, so ARGB_8888 is used instead.
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        
        // draw the text.
        Bitmap markerLabelBitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(markerLabelBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The text size scales with the factor; a factor of 2 gives 24 px.
        paint.setTextSize((int)(12 * contentScaleFactor));
        paint.setDither(true);
        paint.setFilterBitmap(true);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Centres the text box horizontally. A width of 100 with bounds.right of 40 gives left 30.
        float textLeft = (bitmapWidth - bounds.right) / 2f;
        // bounds.top is negative, because it lies above the baseline, so the baseline moves below
        // the middle. A height of 50 with top -16 gives 33, which roughly centres the glyphs
        // vertically.
        float textTop = (bitmapHeight - bounds.top) / 2f;
        canvas.drawText(text, textLeft, textTop, paint);
        
        return markerLabelBitmap;
    }
    
    public static float getCocos2dxScaleFactor(){
    	return 2.0f;
    }
}

/*
 * Stand-in for AMap search's forward geocoding result, which this project never asks for.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}

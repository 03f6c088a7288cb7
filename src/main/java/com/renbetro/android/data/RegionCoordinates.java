/*
 * Holds a region's position as two floats, x and y, which Gson fills through the @Expose fields.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

/**
 * Where a region lies on the saga map, as the server sends it with the region.
 */
public class RegionCoordinates {

    @Expose
    private float x;

    @Expose
    private float y;

}

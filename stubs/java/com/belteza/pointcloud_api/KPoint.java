// Replacement for the sibling API bundle's KPoint (com.belteza.pointcloud_api): a point, its raw values as read and its
// colour, intensity and classification as the bytes handed to the engine.
package com.belteza.pointcloud_api;

public class KPoint {

    public double x;
    public double y;
    public double z;

    public byte r;
    public byte g;
    public byte b;
    public byte intensity;
    public byte classification;

    public float raw_r;
    public float raw_g;
    public float raw_b;
    public float raw_intensity;

    // The 56 values of a gaussian splat, null for a plain point
    public float[] gaussian;

    public KPoint() {
    }

    public KPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}

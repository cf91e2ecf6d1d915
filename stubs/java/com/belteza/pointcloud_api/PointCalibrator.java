// Replacement for the sibling API bundle's PointCalibrator (com.belteza.pointcloud_api): the first pass over a file
// notes its bounding box and largest raw colour and intensity; the second turns the raw values into bytes.
package com.belteza.pointcloud_api;

public class PointCalibrator {

    private final double[] bounds = {
        Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
        -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE
    };
    private float largestColour = 0;
    private float largestIntensity = 0;

    // Every caller passes false
    public PointCalibrator(boolean flag) {
    }

    public void analysePoint(KPointBundle bundle) {
        KPoint p = bundle.getTransformedPoint();
        bounds[0] = Math.min(bounds[0], p.x);
        bounds[1] = Math.min(bounds[1], p.y);
        bounds[2] = Math.min(bounds[2], p.z);
        bounds[3] = Math.max(bounds[3], p.x);
        bounds[4] = Math.max(bounds[4], p.y);
        bounds[5] = Math.max(bounds[5], p.z);
        largestColour = Math.max(largestColour, Math.max(p.raw_r, Math.max(p.raw_g, p.raw_b)));
        largestIntensity = Math.max(largestIntensity, p.raw_intensity);
    }

    public void processPoint(KPointBundle bundle) {
        KPoint p = bundle.point;
        p.r = toByte(p.raw_r, largestColour);
        p.g = toByte(p.raw_g, largestColour);
        p.b = toByte(p.raw_b, largestColour);
        p.intensity = toByte(p.raw_intensity, largestIntensity);
    }

    // Scaled by 255 / largest where the largest is over 255, else as it is
    private static byte toByte(float value, float largest) {
        return (byte) Math.round(largest > 255 ? value * 255 / largest : value);
    }

    // {minX, minY, minZ, maxX, maxY, maxZ}
    public double[] getBoundingBox() {
        return bounds;
    }
}

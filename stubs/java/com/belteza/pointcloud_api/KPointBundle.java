// Replacement for the sibling API bundle's KPointBundle (com.belteza.pointcloud_api): a point with the transforms that
// place it.
package com.belteza.pointcloud_api;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

public class KPointBundle {

    public KPoint point;
    public Matrix matrix;
    public Quaternion rotation;
    public Vec4 translation;

    // A copy of the point moved by the matrix, then rotated, then translated; null when there is no point
    public KPoint getTransformedPoint() {
        if (point == null) {
            return null;
        }
        Vec4 position = new Vec4(point.x, point.y, point.z);
        if (matrix != null) {
            position = position.transformBy4(matrix);
        }
        if (rotation != null) {
            position = position.transformBy3(rotation);
        }
        if (translation != null) {
            position = position.add3(translation);
        }
        KPoint moved = new KPoint(position.x, position.y, position.z);
        moved.r = point.r;
        moved.g = point.g;
        moved.b = point.b;
        moved.intensity = point.intensity;
        moved.classification = point.classification;
        moved.raw_r = point.raw_r;
        moved.raw_g = point.raw_g;
        moved.raw_b = point.raw_b;
        moved.raw_intensity = point.raw_intensity;
        moved.gaussian = point.gaussian;
        return moved;
    }
}

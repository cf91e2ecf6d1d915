/*
 * Serves an in-memory list of points through the point-source contract. The constructor fills each
 * point's raw colour and intensity fields and feeds every point to a calibrator, which later
 * supplies the bounding box. A counter then walks the list in order for hasMorePoints and
 * getNextPoint until reset rewinds it.
 */
package com.belteza.pointcloud_generator;

import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_api.PointCalibrator;

import java.util.List;

public class PointBlob implements FileInterface {

    private final List<KPoint> points;
    private int counter = 0;
    private final PointCalibrator calibrator = new PointCalibrator(false);
    private boolean gaussian;

    public PointBlob(List<KPoint> points, boolean isGaussian) {
        gaussian = isGaussian;
        // One bundle is reused for the whole loop; only its point field changes before each
        // analysis.
        KPointBundle pb = new KPointBundle();
        System.out.println(points.size());
        for(KPoint p : points) {
            // Bytes are read as unsigned, so a stored byte of -1 becomes 255 rather than a
            // negative value.
            p.raw_r = Byte.toUnsignedInt(p.r);
            p.raw_g = Byte.toUnsignedInt(p.g);
            p.raw_b = Byte.toUnsignedInt(p.b);
            p.raw_intensity = Byte.toUnsignedInt(p.intensity);
            pb.point = p;
            calibrator.analysePoint(pb);
        }
        this.points = points;
    }
    
    @Override
    public boolean isGaussian() {
        return gaussian;
    }
    
    @Override
    public void setCalibrate(boolean onOff) {
        // Do Nothing
    }

    @Override
    public double[] getBoundingBox() {
        return calibrator.getBoundingBox();
    }

    @Override
    public void reset() {
        counter = 0;
    }

    @Override
    public void close() {
    }

    @Override
    public long getPointCount() {
        return points.size();
    }

    @Override
    public KPointBundle getNextPoint() {
        // The counter is advanced first, so index counter - 1 is this call's point; calling past
        // the end makes get throw IndexOutOfBoundsException.
        ++counter;
        KPointBundle pb = new KPointBundle();
        pb.point = points.get(counter - 1);
        return pb;
    }

    @Override
    public boolean hasMorePoints() {
        return counter < points.size();
    }

    @Override
    public String getFileName() {
        // No backing file exists, so no name is returned.
        return null;
    }

}

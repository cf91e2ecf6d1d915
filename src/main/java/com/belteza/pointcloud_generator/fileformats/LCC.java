/*
 * Streams Gaussian splat points from an .lcc file through the native LCCLibBridge, handing them
 * out one KPointBundle at a time. Each native call copies up to MAX_READ points into arrays. reset
 * closes and reopens the file, which yields the point count and fills the bounding box. The
 * vertex, gaussian and bounds arrays are static, so every LCC instance shares them.
 */
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_generator.FileInterface;
import com.belteza.pointcloud_generator.fileformats.LCCLib.LCCLibBridge;

import java.io.File;

public class LCC implements FileInterface {

    private final File file;

    private long pointCount = 0;
    private long currentPoint = 0;
    private int bufferCount  = 0;
    private int currentBuffer = 0;

    private static final int MAX_READ = 100000;
    /**
     * Each point takes 3 doubles and 56 floats. With MAX_READ at 100000 that is 300,000 doubles
     * and 5,600,000 floats.
     */
    private static final double[] vertex = new double[3*MAX_READ];
    private static final float[] gaussian = new float[56*MAX_READ];
    private static final double[] bounds = new double[6];
    
    private boolean calibrate = true;

    @Override
    public boolean isGaussian() {
        return true;
    }
    
    public static boolean supportsFile(File file) {
        return file.getName().toLowerCase().endsWith(".lcc");
    }

    public LCC(File file) {
        this.file = file;
        reset();
    }

    private void readBlock() {
        // A new block is fetched only once every point of the current one has been handed out. The
        // block size is the smaller of MAX_READ and the points left, so 250,000 points come as
        // 100,000, 100,000 and 50,000.
        if (currentBuffer == bufferCount) {

            // we've read all of the points, so read some more
            int read = MAX_READ;
            if (read > pointCount - currentPoint) {
                read = (int)(pointCount - currentPoint);
            }

            if ( calibrate == false ) {
                LCCLibBridge.INSTANCE.ReadPointData(vertex, gaussian, read);
            }
            
            bufferCount = read;
            currentBuffer = 0;
        }
    }

    @Override
    public long getPointCount() {
        return pointCount;
    }
    
    private boolean invalidPoint(KPoint point) {
        // A point counts as invalid when any of its three coordinates is NaN.
        if ( Double.isNaN(point.x) || Double.isNaN(point.y) || Double.isNaN(point.z) ) {
            return true;
        }
        return false;
    }

    @Override
    public KPointBundle getNextPoint() {
        readBlock();
        
        KPointBundle bundle = new KPointBundle();
        bundle.point = new KPoint();

        bundle.point.x = vertex[(currentBuffer *3)+0];
        bundle.point.y = vertex[(currentBuffer *3)+1];
        bundle.point.z = vertex[(currentBuffer *3)+2];
        bundle.point.gaussian = new float[56];
        for (int i = 0; i < 56; i++) {
            bundle.point.gaussian[i] = gaussian[currentBuffer * 56 + i];
        }
            
        // Invalid points come back as null, but both counters still advance. hasMorePoints still
        // reaches the end, and callers must skip nulls.
        if ( invalidPoint(bundle.point)) {
            bundle = null;
        }
        currentBuffer++;
        currentPoint++;
              
        return bundle;
    }

    @Override
    public boolean hasMorePoints() {
        return currentPoint < pointCount;
    }

    @Override
    public String getFileName() {
        String name = file.getName();
        int pos = name.lastIndexOf(".");
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        return name;
    }

    @Override
    public void close() {
        LCCLibBridge.INSTANCE.CloseLCCFile();
    }

    @Override
    public void reset() {
        close();
        // The open call gives the point count, and the bounds are read right after it.
        pointCount = LCCLibBridge.INSTANCE.OpenLCCFile(file.getAbsolutePath());
        LCCLibBridge.INSTANCE.GetBounds(bounds);
        currentBuffer = 0;
        currentPoint = 0;
        bufferCount = 0;
    }

    @Override
    public void setCalibrate(boolean onOff) {
        calibrate = onOff;
    }

    @Override
    public double[] getBoundingBox() {
        // Returns the shared static array itself, not a copy.
        return bounds;
    }

}

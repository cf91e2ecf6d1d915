/*
 * Contract for a sequential point source: callers check hasMorePoints before each getNextPoint,
 * may reset to read again from the start, and can query bounds and a Gaussian flag.
 */
package com.belteza.pointcloud_generator;

import com.belteza.pointcloud_api.KPointBundle;

public interface FileInterface {
    
    public long getPointCount();

    public KPointBundle getNextPoint();

    public boolean hasMorePoints();

    public String getFileName();

    public void close();
    
    public void reset();
    
    public void setCalibrate(boolean onOff);

    public double[] getBoundingBox();
    
    public boolean isGaussian();
}

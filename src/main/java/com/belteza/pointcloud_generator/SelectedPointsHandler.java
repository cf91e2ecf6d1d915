/*
 * Serves the engine's currently selected points as a FileInterface. Points are fetched from the
 * engine in chunks of ten million into preallocated arrays, and each call returns one
 * KPointBundle. current counts the points handed out so far, and currentStep is the index inside
 * the loaded chunk. reset sets currentStep to step, so the next getNextPoint loads a chunk
 * starting at current. Each point passes through a PointCalibrator, which analyses points while
 * calibrate is on, processes them when it is off, and supplies the bounding box.
 */
package com.belteza.pointcloud_generator;

import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.api.xstreamengine.XStreamEngineIf;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_api.PointCalibrator;

public class SelectedPointsHandler implements FileInterface {

    private final static XStreamEngineIf XEngine = XStreamEngineBridge.INSTANCE;
    
    private long current = 0;
    private long size = 0;
    private final long step = 10000000;
    
    /**
     * The arrays are sized for one chunk, with 3, 5 and 56 values per point.
     */
    private final double positions[] = new double[3 * 10000000];
    private final byte[] colours = new byte[5 * 10000000];
    private final float[] gaussian = new float[56 * 10000000];
    
        
    private long currentStep = step;
    
    private boolean calibrate = true;
    
    private final PointCalibrator calibrator = new PointCalibrator(false);

    private boolean isGaussian = false;
    
    public SelectedPointsHandler(boolean gaussian) {
        isGaussian = gaussian;
        // The point count is read once here and does not change afterwards.
        size = XEngine.getSelectedPointsCount();
    }
    
    @Override
    public boolean isGaussian() {
        return isGaussian;
    }
    
    @Override
    public long getPointCount() {
        return size;
    }

    @Override
    public KPointBundle getNextPoint() {
        KPointBundle bundle = new KPointBundle();

        // A chunk loads when the previous one is used up: after 10,000,000 points, current is
        // 10,000,000 and the next chunk starts at that offset.
        if (currentStep >= step && hasMorePoints()) {
            currentStep = 0;
            XEngine.getSelectedPoints(positions, colours, gaussian, current, step);
        }

        int index = (int) currentStep;

        KPoint p = new KPoint(positions[index * 3 + 0], positions[index * 3 + 1], positions[index * 3 + 2]);
        
        p.r = colours[index * 5 + 0];
        p.g = colours[index * 5 + 1];
        p.b = colours[index * 5 + 2];
        p.intensity = colours[index * 5 + 3];
        p.classification = colours[index * 5 + 4];

        // The raw values hold the colour bytes as unsigned 0 to 255, so a byte of -1 becomes 255.
        p.raw_r = Byte.toUnsignedInt(p.r);
        p.raw_g = Byte.toUnsignedInt(p.g);
        p.raw_b = Byte.toUnsignedInt(p.b);
        p.raw_intensity = Byte.toUnsignedInt(p.intensity);
        
        if(isGaussian) {
            // Each point gets its own copy, because the shared chunk array is overwritten by the
            // next load.
            p.gaussian = new float[56];
            for (int i = 0; i < 56; ++i) {
                p.gaussian[i] = gaussian[index * 56 + i];
            }
        }
        
        bundle.point = p;
        
        if(calibrate) {
            calibrator.analysePoint(bundle);
        } else {
            calibrator.processPoint(bundle);
        }
        current++;
        currentStep++;
        return bundle;
    }

    @Override
    public boolean hasMorePoints() {
        return current < size;
    }

    @Override
    public String getFileName() {
        return null;
    }

    @Override
    public void close() {
    }

    @Override
    public void reset() {
        current = 0;
        currentStep = step;
    }

    @Override
    public void setCalibrate(boolean onOff) {
        calibrate = onOff;
    }

    @Override
    public double[] getBoundingBox() {
        return calibrator.getBoundingBox();
    }

}

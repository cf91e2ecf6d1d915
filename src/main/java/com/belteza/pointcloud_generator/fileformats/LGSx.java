/*
 * Streams points out of an .lgsx file through the native LGSXLibBridge singleton. reset opens the
 * file and records the point count and bounding box. getNextPoint then serves one point at a time
 * from a block of up to MAX_READ points, loading a new block whenever the current one is used up.
 * While calibrate is true, which is the default, no point data is read: bundles come back without
 * a point, but the counters still advance. The buffers are static, so every instance shares them.
 */
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_generator.FileInterface;
import com.belteza.pointcloud_generator.fileformats.LGSXLib.LGSXLibBridge;

import java.io.File;

public class LGSx implements FileInterface {

    private final File file;

    private long pointCount = 0;
    private long currentPoint = 0;
    private int bufferCount = 0;
    private int currentBuffer = 0;

    private static final int MAX_READ = 100000;
    /**
     * Holds x, y, z for each point, and colour holds five bytes per point (r, g, b, intensity,
     * classification), matching the indexing in getNextPoint.
     */
    private static final double[] vertex = new double[3 * MAX_READ];
    private static final byte[] colour = new byte[5 * MAX_READ];
    private static final double[] bounds = new double[6];
    private boolean calibrate = true;

    public LGSx(File file) {
        this.file = file;
        reset();
    }

    public static boolean supportsFile(File file) {
        return file.getName().toLowerCase().endsWith(".lgsx");
    }

    @Override
    public boolean isGaussian() {
        return false;
    }

    private void readBlock() {
        // A new block loads only once the current one is used up; bufferCount starts at 0, so the
        // first call loads at once.
        if (currentBuffer == bufferCount) {

            // we've read all of the points, so read some more
            int read = MAX_READ;
            // This shortens the last block: 250000 points load as 100000, 100000, then 50000.
            if (read > pointCount - currentPoint) {
                read = (int) (pointCount - currentPoint);
            }

            if (calibrate == false) {
                LGSXLibBridge.INSTANCE.readPoints(vertex, colour, read);
            }

            // This is set even in calibrate mode, so block counting matches real reads.
            bufferCount = read;
            currentBuffer = 0;
        }
    }

    @Override
    public long getPointCount() {
        return pointCount;
    }

    @Override
    public KPointBundle getNextPoint() {
        KPointBundle bundle = new KPointBundle();
        readBlock();
        if (calibrate == false) {
            bundle.point = new KPoint();
            bundle.point.x = vertex[(currentBuffer * 3) + 0];
            bundle.point.y = vertex[(currentBuffer * 3) + 1];
            bundle.point.z = vertex[(currentBuffer * 3) + 2];
            bundle.point.r = colour[(currentBuffer * 5) + 0];
            bundle.point.g = colour[(currentBuffer * 5) + 1];
            bundle.point.b = colour[(currentBuffer * 5) + 2];
            bundle.point.intensity = colour[(currentBuffer * 5) + 3];
            bundle.point.classification = colour[(currentBuffer * 5) + 4];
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
        // Requiring pos > 0 keeps a name like ".lgsx" whole.
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        return name;
    }

    @Override
    public void close() {
        LGSXLibBridge.INSTANCE.closeFile();
    }

    @Override
    public void reset() {
        // Each reset reopens the file and restarts all counters.
        pointCount = LGSXLibBridge.INSTANCE.openFile(file.getAbsolutePath());
        LGSXLibBridge.INSTANCE.getBounds(bounds);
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
        // Returns the shared static array itself.
        return bounds;
    }

}

/*
 * Reads Gaussian splat points from an .lcc2 index that lists several splat files, treating those
 * files as one stream through the native LCC2LibBridge. The constructor opens each listed file
 * once to count its points, keeps only files with a positive count and sums their counts into
 * pointCount. reset then rewinds to before the first file. readBlock opens the kept files in turn
 * through openNextFile and copies up to MAX_READ points per native call into instance arrays.
 * getNextPoint builds one KPointBundle at a time from those arrays, and while calibrating each
 * valid point widens bounds.
 */
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_generator.FileInterface;
import com.belteza.pointcloud_generator.fileformats.LCC2Lib.LCC2LibBridge;
import com.belteza.pointcloud_generator.fileformats.LCC2Lib.LCC2Reader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LCC2 implements FileInterface {

    private final File file;

    private long pointCount = 0;
    private long currentPoint = 0;
    private int bufferCount = 0;
    private int currentBuffer = 0;

    private static final int MAX_READ = 100000;
    private final double[] vertex = new double[3 * MAX_READ];
    private final float[] gaussian = new float[56 * MAX_READ];
    /**
     * Ordered as min x, y, z then max x, y, z, and started inverted so the first valid point sets
     * all six. reset leaves bounds alone, so they build up across passes.
     */
    private final double[] bounds = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    private boolean calibrate = true;

    @Override
    public boolean isGaussian() {
        return true;
    }

    private final List<String> splatPaths = new ArrayList<>();
    /**
     * -1 means no splat file has been opened for reading yet.
     */
    private int currentFileIndex = -1;
    private long pointsRemainingInCurrentFile = 0;

    public LCC2(File file) {
        this.file = file.getAbsoluteFile();
        try {
            LCC2Reader lcc2Reader = new LCC2Reader(this.file.getAbsolutePath());
            File parentDir = this.file.getParentFile();
            if (parentDir == null) {
                parentDir = new File(".");
            }
            for (String lccFile : lcc2Reader.getSplatFiles()) {
                // Splat file names are resolved against the index file's directory, or against the
                // working directory when it has no parent.
                File actualFile = new File(parentDir, lccFile);
                // Backslashes become forward slashes. The length passed is in UTF-8 bytes, not
                // characters, so an é counts as 2.
                String absolutePath = actualFile.getAbsolutePath().replace("\\", "/");
                byte[] pathBytes = absolutePath.getBytes(StandardCharsets.UTF_8);
                long count = LCC2LibBridge.INSTANCE.OpenLCCFile(absolutePath, pathBytes.length);
                // Files reporting zero or fewer points are dropped here and never reopened.
                if (count > 0) {
                    splatPaths.add(absolutePath);
                    pointCount += count;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closes the last file opened during counting and rewinds the reading state.
        reset();
    }

    public static boolean supportsFile(File file) {
        return file.getName().toLowerCase().endsWith(".lcc2");
    }

    /**
     * Advances to the next kept file. The value OpenLCCFile returns is taken as that file's point
     * count, and false means every file is used up.
     */
    private boolean openNextFile() {
        currentFileIndex++;
        if (currentFileIndex < splatPaths.size()) {
            String path = splatPaths.get(currentFileIndex);
            byte[] pathBytes = path.getBytes(StandardCharsets.UTF_8);
            pointsRemainingInCurrentFile = LCC2LibBridge.INSTANCE.OpenLCCFile(path, pathBytes.length);
            return true;
        }
        return false;
    }

    private void readBlock() {
        if (currentBuffer == bufferCount) {
            // Loops past any file whose open reports no points. Once no file is left, bufferCount
            // becomes 0 and getNextPoint returns null.
            while (pointsRemainingInCurrentFile <= 0) {
                if (!openNextFile()) {
                    bufferCount = 0;
                    return;
                }
            }

            // Never reads across a file boundary, so a 230,000-point file gives blocks of 100,000,
            // 100,000 and 30,000 before the next file opens.
            int toRead = (int) Math.min(MAX_READ, pointsRemainingInCurrentFile);
            LCC2LibBridge.INSTANCE.ReadPointData(vertex, gaussian, toRead);
            pointsRemainingInCurrentFile -= toRead;
            bufferCount = toRead;
            currentBuffer = 0;
        }
    }

    @Override
    public long getPointCount() {
        return pointCount;
    }

    private boolean invalidPoint(KPoint point) {
        if (Double.isNaN(point.x) || Double.isNaN(point.y) || Double.isNaN(point.z)) {
            return true;
        }
        return false;
    }

    @Override
    public KPointBundle getNextPoint() {
        readBlock();

        // Reached only when every file is exhausted.
        if (currentBuffer >= bufferCount) {
            return null;
        }

        KPointBundle bundle = new KPointBundle();
        bundle.point = new KPoint();
        bundle.point.x = vertex[(currentBuffer * 3) + 0];
        bundle.point.y = vertex[(currentBuffer * 3) + 1];
        bundle.point.z = vertex[(currentBuffer * 3) + 2];
        bundle.point.gaussian = new float[56];
        for (int i = 0; i < 56; i++) {
            bundle.point.gaussian[i] = gaussian[currentBuffer * 56 + i];
        }

        // NaN points come back as null, but the counters below still advance.
        if (invalidPoint(bundle.point)) {
            bundle = null;
        }

        currentBuffer++;
        currentPoint++;
        
        // Only valid points widen the bounds, and only while calibrating. A first point at (1, 2,
        // 3) sets every min and max to those values.
        if (bundle != null && calibrate) {
            bounds[0] = Math.min(bounds[0], bundle.point.x);
            bounds[1] = Math.min(bounds[1], bundle.point.y);
            bounds[2] = Math.min(bounds[2], bundle.point.z);
            bounds[3] = Math.max(bounds[3], bundle.point.x);
            bounds[4] = Math.max(bounds[4], bundle.point.y);
            bounds[5] = Math.max(bounds[5], bundle.point.z);
        }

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
        LCC2LibBridge.INSTANCE.CloseLCCFile();
    }

    @Override
    public void reset() {
        // splatPaths and bounds are left as they are, so a new pass reopens the same files from
        // the first one.
        close();
        currentFileIndex = -1;
        pointsRemainingInCurrentFile = 0;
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
        return bounds;
    }

}

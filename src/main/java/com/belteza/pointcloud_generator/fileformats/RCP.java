/*
 * Streams points from an .rcp or .rcs file through the native RCPLibraryBridge, reading up to
 * MAX_READ points per call into static buffers and handing them out one KPointBundle at a time.
 * reset opens the file and fetches the point count, and the constructor calls it, so an instance
 * can be read as soon as it is built. Each point is passed to the calibrator, which either
 * analyses or processes it depending on setCalibrate. The vertex and colour buffers are static, so
 * every RCP instance shares them.
 */
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_api.PointCalibrator;
import com.belteza.pointcloud_generator.FileInterface;
import com.belteza.pointcloud_generator.fileformats.RCPLibrary.RCPLibraryBridge;

import java.io.File;

public class RCP implements FileInterface {
    private final File file;
    private long pointCount=0;
    private long currentPoint=0;
    private int bufferCount=0;
    private int currentBuffer=0;
    private final static int MAX_READ=10000;
    /**
     * Three doubles per point: x, y, z.
     */
    private final static double vertex[] = new double[MAX_READ*3];
    /**
     * Five bytes per point: red, green, blue, intensity, classification.
     */
    private final static byte colour[] = new byte[MAX_READ*5];

    private boolean calibrate = true;
    private final PointCalibrator calibrator = new PointCalibrator(false);
    
    public RCP(File file) {
        this.file = file;
        reset();
    }
    
    public static boolean supportsFile(File file){
        return(file.getName().toLowerCase().endsWith(".rcp")||(file.getName().toLowerCase().endsWith(".rcs")));
    }    

    /**
     * Refills only once every buffered point has been handed out, and trims the last block to what
     * remains, so 25000 points are read as 10000, 10000, then 5000.
     */
    private void readBlock() {
        if (currentBuffer == bufferCount) {
            int read = MAX_READ;
            if (read > (pointCount - currentPoint)) {
                read = (int) (pointCount - currentPoint);
            }
            RCPLibraryBridge.INSTANCE.readPoints(vertex, colour, read);
            bufferCount = read;
            currentBuffer = 0;
        }
    }


    @Override
    public boolean isGaussian() {
        return false;
    }

    @Override
    public long getPointCount() {
        return pointCount;
    }

    @Override
    public KPointBundle getNextPoint() {
        readBlock();
        KPointBundle bundle = new KPointBundle();
        bundle.point = new KPoint();
        bundle.point.x=vertex[(currentBuffer*3)+0];
        bundle.point.y=vertex[(currentBuffer*3)+1];
        bundle.point.z=vertex[(currentBuffer*3)+2];
        // Colour bytes are read as unsigned, so a stored byte of -1 becomes 255.
        bundle.point.raw_r=Byte.toUnsignedInt(colour[(currentBuffer*5)+0]);
        bundle.point.raw_g=Byte.toUnsignedInt(colour[(currentBuffer*5)+1]);
        bundle.point.raw_b=Byte.toUnsignedInt(colour[(currentBuffer*5)+2]);
        bundle.point.raw_intensity=Byte.toUnsignedInt(colour[(currentBuffer*5)+3]);
        bundle.point.classification=colour[(currentBuffer*5)+4];

            // With calibrate on, points only feed the calibrator's analysis; with it off, each
            // point goes through processPoint instead.
            if (calibrate) {
                calibrator.analysePoint(bundle);
            } else {
                calibrator.processPoint(bundle);
            }

        currentBuffer++;
        currentPoint++;
        return bundle;
    }

    @Override
    public boolean hasMorePoints() {
        return currentPoint<pointCount;
    }

    @Override
    public String getFileName() {
         String name = file.getName();
        int pos = name.lastIndexOf(".");
        // pos > 0 keeps a name that starts with its only dot whole, so ".rcp" stays ".rcp" while
        // "scan.rcp" becomes "scan".
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        return (name);
    }

    @Override
    public void close() {
        RCPLibraryBridge.INSTANCE.closeFile();
    }

    @Override
    public void reset() {
        pointCount = RCPLibraryBridge.INSTANCE.openFile(file.getAbsolutePath());
        // Zeroing both buffer counters makes the next getNextPoint call readBlock fetch a fresh
        // block.
        currentBuffer=0;
        currentPoint=0;
        bufferCount=0;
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

/*
 * Reads a plain-text point file one line at a time and turns each line into a KPointBundle. The
 * constructor first counts every newline byte in the file to set pointCount, then reset() opens
 * the reader that getNextPoint() consumes. Each parsed point goes to the shared PointCalibrator:
 * analysePoint when the calibrate flag is on, processPoint when it is off. getBoundingBox()
 * returns whatever that calibrator has gathered so far. hasMorePoints() compares the number of
 * getNextPoint() calls with the newline count.
 */
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_api.PointCalibrator;
import com.belteza.pointcloud_generator.FileInterface;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.StringTokenizer;

public class PTS implements FileInterface {

    private long pointCount=0;
    private long pointNo=0;
    private final File file;
    private BufferedReader br;
    private boolean calibrate = true;
    private PointCalibrator calibrator = new PointCalibrator(false);

    public PTS(File file) {
        this.file = file;
        
         // Scan points
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            try {
                byte[] c = new byte[1024];
                int readChars;
                // Every '\n' is counted, including a single-token line and empty lines, so
                // pointCount can be larger than the number of lines that actually hold points.
                pointCount = 0;
                while ((readChars = is.read(c)) != -1) {
                    for (int i = 0; i < readChars; ++i) {
                        if (c[i] == '\n') {
                            ++pointCount;
                        }
                    }
                }
            } finally {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        reset();
    }
    
        public static boolean supportsFile(File file){
        return(file.getName().toLowerCase().endsWith(".pts"));
    }

    @Override
    public void setCalibrate(boolean onOff) {
        calibrate = onOff;
    }

    @Override
    public boolean isGaussian() {
        return false;
    }

    @Override
    public double[] getBoundingBox() {
        return calibrator.getBoundingBox();
    }
    
    @Override
    public void reset() {
        try {
            pointNo=0;
            // The previous reader is closed before a new one is opened, so calling reset() again
            // starts reading from the top of the file.
            close();
            br = new BufferedReader(new FileReader(file));
        } catch (Exception e) {
            LogHelper.logError(getClass(), e.getStackTrace());
        }
    }
    
    @Override
    public void close() {
        if (br != null) {
            try {
                br.close();
            } catch (Exception e) {
                LogHelper.logError(getClass(), e.getStackTrace());
            }
        }
    }

    @Override
    public String getFileName() {
        String name = file.getName();
        // Because the test is pos > 0, a name that only starts with a dot, such as ".pts", is kept
        // whole, while "scan.v2.pts" becomes "scan.v2".
        int pos = name.lastIndexOf(".");
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        return (name);
    }

    @Override
    public long getPointCount() {
        return (pointCount);
    }

    @Override
    public KPointBundle getNextPoint() {
        // pointNo goes up on every call, even one that returns null, because hasMorePoints()
        // measures calls against the newline count.
        pointNo++;
        KPointBundle pb=null;
        try {
            float intensity=0, r=0, g=0, b=0;
            String line = br.readLine();
            if(line==null){
                return null;
            }
            // skip empty lines
            while(line.isEmpty()){
                line = br.readLine();
            }
            StringTokenizer st = new StringTokenizer(line, " \t\n\r\f,;");
            // A line with a single token is not treated as a point, and the following line is
            // parsed in its place. At most one such line is skipped per call.
            if(st.countTokens()==1) {
                line = br.readLine();
                st = new StringTokenizer(line, " \t\n\r\f,;");
            }
            double x = new Double(st.nextToken());
            double y = new Double(st.nextToken());
            double z = new Double(st.nextToken());
            if(st.hasMoreTokens()){
                // After x, y and z have been taken, countTokens() gives the number of tokens left,
                // and that number selects the layout.
                switch(st.countTokens()){
                    case 1: // single value grayscale
                        intensity = new Float(st.nextToken());
                        // This maps a signed intensity onto 0–255: -2048 becomes 0, 0 becomes
                        // 127.5 and 2047 becomes about 254.9.
                        intensity = ((intensity +2048f)/4096f)*255;
                        r=intensity;
                        g=intensity;
                        b=intensity;
                        break;
                    case 2: // single value grayscale, confidence
                        // Only the first of the two extra tokens is read; the second is ignored.
                        intensity = new Float(st.nextToken());
                        intensity = ((intensity +2048f)/4096f)*255;
                        r=intensity;
                        g=intensity;
                        b=intensity;
                        break;
                    case 3: // RGB no intensity
                        r = new Float(st.nextToken());
                        g = new Float(st.nextToken());
                        b = new Float(st.nextToken());
                        // With RGB values of 30, 60 and 90, the intensity becomes their mean, 60.
                        intensity = (r + g + b)/3f;
                        break;
                    case 4: // RGB and intensity
                        intensity = new Float(st.nextToken());
                        r = new Float(st.nextToken());
                        g = new Float(st.nextToken());
                        b = new Float(st.nextToken());
                        intensity = ((intensity +2048f)/4096f)*255;
                        break;
                    // Five or more extra tokens leave colour and intensity at zero.
                    default: break;
                }
            }

            KPoint point = new KPoint();
            point.x = x;
            point.y = y;
            point.z = z;
            point.raw_r = r;
            point.raw_g = g;
            point.raw_b = b;
            point.raw_intensity = intensity;
            
            pb = new KPointBundle();
            pb.point = point;
    
            if (calibrate) {
                calibrator.analysePoint(pb);
            } else {
                calibrator.processPoint(pb);
            }

            
        } catch (Exception e) {
        }

        return pb;
    }

    @Override
    public boolean hasMorePoints() {
        return (pointNo < pointCount);
    }    
}

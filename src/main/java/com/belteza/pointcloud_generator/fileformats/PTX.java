/*
 * Reads a point file made of one or more grids. Each grid has a header (row count, column count,
 * four unused lines and a 4x4 matrix) followed by rows × columns point lines. The constructor
 * makes one pass that reads each header, skips that grid's point lines and adds up pointCount,
 * then calls reset() to reopen the file. getNextPoint() reads the next header from the stream
 * whenever the current grid is used up. It then parses one point line, drops some points, attaches
 * the transposed grid matrix and passes the bundle to the calibrator.
 */
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_api.PointCalibrator;
import com.belteza.pointcloud_generator.FileInterface;

import gov.nasa.worldwind.geom.Matrix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class PTX implements FileInterface {

    /**
     * Holds the size of one grid and its transform.
     */
    private class PTXHeader {
        public long rows;
        public long columns;
        public Matrix matrix;
    }
    
    /**
     * Filled during the constructor's scan, with one entry per grid in file order.
     */
    private final List<PTXHeader> ptxHeaders = new ArrayList<PTXHeader>();
    private long pointNo=0;
    private long pointCount=0;
    private PTXHeader currentHeader = null;
    private long currentHeaderPoint = 0;
    private final File file;
    private BufferedReader br;
    private boolean calibrate = true;
    private PointCalibrator calibrator = new PointCalibrator(false);
    
    public PTX(File file){
        this.file=file;

        // Read header for accurate pointcount
        reset();
        try {
            try {
                // read all headers and store the transforms,
                // and calculate the total pointcount to sum all the grids.
                for (PTXHeader header = readHeader(); header != null; header = readHeader()) {
                    ptxHeaders.add(header);
                    // For example, a grid of 10 rows by 20 columns adds 200 to pointCount and
                    // skips 200 point lines.
                    long count = header.rows * header.columns;
                    pointCount += count;
                    for (long x = 0; x < count; ++x) {
                        br.readLine();
                    }
                }
            } finally {
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The scan consumed the reader, so reset() opens a fresh one positioned before the first
        // header.
        reset();
    }
    
    @Override
    public void setCalibrate(boolean onOff) {
        calibrate = onOff;
    }    

    @Override
    public double[] getBoundingBox() {
        return calibrator.getBoundingBox();
    }

    @Override
    public boolean isGaussian() {
        return false;
    }
    
    public static boolean supportsFile(File file){
        return(file.getName().toLowerCase().endsWith(".ptx"));
    }
    
    private PTXHeader readHeader(){
        PTXHeader header=null;
        
        // If br is null, no read is attempted and null is returned.
        if(br!=null)
        try {
            long rows = Long.parseLong(br.readLine()); // rows
            long columns = Long.parseLong(br.readLine()); // columns
            // skip the four lines before the transformation matrix
            for (int i = 0; i < 4; i++) {
                br.readLine();
            }
            String m1=br.readLine(); // r11 r12 r13 tr1
            String m2=br.readLine(); // r21 r22 r23 tr2
            String m3=br.readLine(); // r31 r32 r33 tr3
            String m4=br.readLine(); // 0.0 0.0 0.0 1.0
            // These header tokenizers split on whitespace only, unlike the point lines, which also
            // accept commas and semicolons.
            StringTokenizer st = new StringTokenizer(m1);
            Double m11 = Double.parseDouble(st.nextToken());
            Double m12 = Double.parseDouble(st.nextToken());
            Double m13 = Double.parseDouble(st.nextToken());
            Double m14 = Double.parseDouble(st.nextToken());
            st = new StringTokenizer(m2);
            Double m21 = Double.parseDouble(st.nextToken());
            Double m22 = Double.parseDouble(st.nextToken());
            Double m23 = Double.parseDouble(st.nextToken());
            Double m24 = Double.parseDouble(st.nextToken());
            st = new StringTokenizer(m3);
            Double m31 = Double.parseDouble(st.nextToken());
            Double m32 = Double.parseDouble(st.nextToken());
            Double m33 = Double.parseDouble(st.nextToken());
            Double m34 = Double.parseDouble(st.nextToken());
            st = new StringTokenizer(m4);
            Double m41 = Double.parseDouble(st.nextToken());
            Double m42 = Double.parseDouble(st.nextToken());
            Double m43 = Double.parseDouble(st.nextToken());
            Double m44 = Double.parseDouble(st.nextToken());
            header = new PTXHeader();
            header.rows = rows;
            header.columns=columns;
            // The arguments follow the file's row order, one line per matrix row.
            header.matrix = new Matrix(m11,m12,m13,m14,m21,m22,m23,m24,m31,m32,m33,m34,m41,m42,m43,m44);            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return(header);
    }

    @Override
    public void reset() {
        try {
            pointNo=0;
            close();
            br = new BufferedReader(new FileReader(file));
            // Clearing the header forces the first getNextPoint() call to read a grid header
            // before any point line.
            currentHeader = null;
            currentHeaderPoint = 0;
        } catch (Exception e) {
            LogHelper.logError(getClass(), e.getStackTrace());
        }
    }
    
    @Override
    public void close() {
        if (br != null) {
            try {
                br.close();
                // Setting br to null makes readHeader() return null and makes a second close() do
                // nothing.
                br = null;
            } catch (Exception e) {
                LogHelper.logError(getClass(), e.getStackTrace());
            }
        }
    }

    @Override
    public String getFileName() {
        String name = file.getName();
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
        pointNo++;
        KPointBundle pb=null;
        
        // Read header
        if((currentHeader==null)||(currentHeaderPoint>=(currentHeader.rows*currentHeader.columns))){
            currentHeader = readHeader();
            currentHeaderPoint = 0;
        }

        try {
            float intensity=0, r=0, g=0, b=0;
            String line = br.readLine();
            if(line==null){
                return(null);
            }
            StringTokenizer st = new StringTokenizer(line, " \t\n\r\f,;");
            double x = new Double(st.nextToken());
            double y = new Double(st.nextToken());
            double z = new Double(st.nextToken());
            if(st.hasMoreTokens()){
                // Unlike PTS, intensity is kept as given here. Extra-token counts other than 1 or
                // 4 leave colour and intensity at zero.
                switch(st.countTokens()){
                    case 1: // single value grayscale
                        intensity = new Float(st.nextToken());
                        r=intensity;
                        g=intensity;
                        b=intensity;
                        break;
                    case 4: // RGB and intensity
                        intensity = new Float(st.nextToken());
                        r = new Float(st.nextToken());
                        g = new Float(st.nextToken());
                        b = new Float(st.nextToken());
                        break;
                    default: break;
                }
            }

            // A point is kept only if all three coordinates are non-zero and the intensity is not
            // exactly 0.5. The intensity is scaled by 255 (0.8 becomes 204), but the RGB values
            // are not scaled.
            if((x!=0)&&(y!=0)&&(z!=0)&&(intensity!=.5f)){
                intensity=intensity*255;

                KPoint point = new KPoint();
                point.x = x;
                point.y = y;
                point.z = z;

                point.raw_r = r;
                point.raw_g = g;
                point.raw_b = b;

                point.raw_intensity = intensity;

                pb = new KPointBundle();
                pb.matrix = currentHeader.matrix.getTranspose();
                pb.point = point;
            }
            // The counter advances for filtered points too, so the grid boundary used at the top
            // of this method stays aligned with the file lines.
            currentHeaderPoint++;
        } catch (Exception e) {
        }        
        
        // Only points that were kept reach the calibrator. A null return can therefore mean end of
        // input, a parse failure or a filtered point.
        if (pb != null) {
            if (calibrate) {
                calibrator.analysePoint(pb);
            } else {
                calibrator.processPoint(pb);
            }
        }

        return pb;
    }

    @Override
    public boolean hasMorePoints() {
        // pointNo counts calls, including filtered ones, so this matches the per-grid line total
        // summed in the constructor.
        return (pointNo < pointCount);
    }
}

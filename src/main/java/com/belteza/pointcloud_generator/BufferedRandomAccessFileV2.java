/*
 * Stores fixed-size point records in a RandomAccessFile through a byte buffer that holds up to
 * POINT_LIMIT records. writePoint appends a record and flushes the whole buffer once it holds
 * POINT_LIMIT records. readPoint refills the buffer from the current file pointer when it is empty
 * or used up. Reads and writes share the buffer, the counter and the file pointer, so switching
 * from writing to reading goes through rewind, which flushes and then seeks to 0.
 */
package com.belteza.pointcloud_generator;

import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class BufferedRandomAccessFileV2 {

    RandomAccessFile raf;
    /**
     * Each record is 41 bytes: three 8-byte doubles, four 4-byte floats and one classification
     * byte, in the same order in writePoint and readPoint.
     */
    final static int POINT_SIZE = 41;
    final static int POINT_LIMIT = 10 * 1024;
    /**
     * 10,240 records of 41 bytes give 419,840 bytes per block.
     */
    final static int BUFFER_SIZE = POINT_LIMIT * POINT_SIZE;
    byte[] buffer = new byte[BUFFER_SIZE];
    ByteBuffer bbuffer = ByteBuffer.wrap(buffer);
    /**
     * Writes flush when this reaches POINT_LIMIT, and reads refill the buffer when it is 0 or
     * POINT_LIMIT.
     */
    int pointCounter = 0;
    boolean writePending = false;
    
    public BufferedRandomAccessFileV2(File file, String mode) throws IOException {
        raf = new RandomAccessFile(file, mode);
    }

    public void close() throws IOException {
        try {
            // The flush sits inside try so that the finally still closes the file if the write
            // throws.
            flushBuffer();
        } finally {
            raf.close();
        }
    }

    public void rewind() {
        try {
            flushBuffer();
            raf.seek(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writePoint(KPoint point) {
        try {
            bbuffer.putDouble(point.x);
            bbuffer.putDouble(point.y);
            bbuffer.putDouble(point.z);
            bbuffer.putFloat(point.raw_r);
            bbuffer.putFloat(point.raw_g);
            bbuffer.putFloat(point.raw_b);
            
            bbuffer.putFloat(point.raw_intensity);
            bbuffer.put(point.classification);
            writePending = true;

            // The pre-increment means the 10,240th record triggers the flush, and the flush resets
            // the counter to 0.
            if(++pointCounter == POINT_LIMIT) {
                flushBuffer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public KPoint readPoint() {
        try {
            if(pointCounter == 0 || pointCounter == POINT_LIMIT) {
                bbuffer.clear();
                bbuffer.rewind();
                raf.read(buffer);
                pointCounter = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        ++pointCounter;
        KPoint p = new KPoint();
        p.x = bbuffer.getDouble();
        p.y = bbuffer.getDouble();
        p.z = bbuffer.getDouble();
        p.raw_r = bbuffer.getFloat();
        p.raw_g = bbuffer.getFloat();
        p.raw_b = bbuffer.getFloat();
        
        p.raw_intensity = bbuffer.getFloat();
        p.classification = bbuffer.get();
        return p;
    }

    // Writes the points written since the last flush; a buffer of points read is not written back
    public void flushBuffer() throws IOException {
        if (writePending) {
            // Each flush writes all BUFFER_SIZE bytes at the file pointer, so the file grows in
            // whole blocks that readPoint later reads back one at a time.
            raf.write(buffer, 0, BUFFER_SIZE);
            writePending = false;
        }
        // Resetting the counter and the buffer position makes the next write or read start at the
        // first record of the buffer.
        pointCounter = 0;
        bbuffer.clear();
        bbuffer.rewind();
    }
}

/*
 * Reads point records from a LAS file and turns each one into a KPointBundle. The constructor
 * parses the fixed header once through reset and then closes the channel again. The header sets
 * the scale, offset, record length and point count, and the byte offsets of intensity,
 * classification and colour. Each later reset reopens the file, parses the header again and moves
 * the channel to the first point record. getNextPoint then pulls records in blocks of up to
 * POINT_LIMIT into a reused byte array and walks bytePos through it. Every decoded point goes to
 * the shared PointCalibrator, whose bounding box getBoundingBox returns.
 */
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.pointcloud_api.ByteArrayHelper;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_api.PointCalibrator;
import com.belteza.pointcloud_generator.FileInterface;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class LAS_Reader  implements FileInterface{

    private String signature;
    private int sourceID;
    private int encoding;
    private long data1;
    private int data2;
    private int data3;
    private String data4;

    private short versionMajor;
    private short versionMinor;

    private String systemIdentifier;
    private String generatingSoftware;
    private int day;
    private int year;
    private int headerSize;

    private long pointDataOffset;
    private long noOfVLR;
    private short pointFormatID;
    private int dataRecordLength;

    private long numberOfPoints;
    /**
     * Per-return point counts. The first five slots come from the 32-bit header fields. readHeader
     * swaps in the fifteen 64-bit counts when a 375-byte header has a zero legacy total.
     */
    private long numberOfPointsByReturn[] = new long[15];

    private double xScale;
    private double yScale;
    private double zScale;
    private double xOffset;
    private double yOffset;
    private double zOffset;
    private double maxX;
    private double minX;
    private double maxY;
    private double minY;
    private double maxZ;
    private double minZ;

    private long startOfWaveformData;
    private long startOfEVLRs;
    private long numberOfEVLRs;

    /**
     * Open only between reset and close; the constructor closes it again after reading the header.
     */
    private FileChannel channel = null;

    /**
     * Holds POINT_LIMIT records at once. It is null until the first getNextPoint and again after
     * close, which forces a new allocation sized from the dataRecordLength current at that time.
     */
    private byte[] dataChunk;

    private ByteBuffer chunkWrapper;
    /**
     * Byte index of the next record inside dataChunk. A value of 0 or of the full buffer length
     * means the buffer must be refilled before decoding.
     */
    private int bytePos=0;
    /**
     * Records decoded since the last reset; hasMorePoints compares it with numberOfPoints.
     */
    private long pointNo = 0;

    private ByteArrayHelper brh = new ByteArrayHelper();

    private final File file;
    
    private static final int POINT_LIMIT = 1000;
    /**
     * Chooses whether getNextPoint passes each point to analysePoint (true) or to processPoint
     * (false) on the calibrator.
     */
    private boolean calibrate = true;
    private PointCalibrator calibrator = new PointCalibrator(false);

    @Override
    public boolean isGaussian() {
        return false;
    }
    @Override
    public void setCalibrate(boolean onOff) {
        calibrate = onOff;
    }

    @Override
    public double[] getBoundingBox() {
        return calibrator.getBoundingBox();
    }

    public static boolean supportsFile(File file) {
        return file.getName().toLowerCase().endsWith(".las");
    }

    /**
     * Runs reset only to load the header, so getPointCount and toString work at once. The channel
     * is then closed and cleared, so reading points needs another reset first.
     */
    public LAS_Reader(File lasFile) {
        file = lasFile;
        try {
            reset();
            channel.close();
            channel = null;
        } catch (Exception e) {
            LogHelper.logError(getClass(), e.getStackTrace());
        }
    }

    @Override
    public void reset() {
        try {
            // Zeroing bytePos makes the next getNextPoint refill dataChunk from the new file
            // position, so no record from an earlier pass is reused.
            pointNo = 0;
            bytePos = 0;
            channel = new RandomAccessFile(file, "r").getChannel();
            readHeader();
            // Skips the header and any variable length records, because point records begin at
            // pointDataOffset.
            channel.position(pointDataOffset);
        } catch (Exception e) {
            LogHelper.logError(getClass(), e.getStackTrace());
        }
    }

    @Override
    public void close() {
        if (channel != null) {
            try {
                channel.close();
            } catch (Exception e) {
                LogHelper.logError(getClass(), e.getStackTrace());
            }
        }
        // Dropping the buffer makes the next getNextPoint allocate a new one.
        dataChunk = null;
    }

    @Override
    public String getFileName() {
        // Strips only the last extension, so scan.v2.las gives scan.v2. A name whose only dot is
        // its first character, such as .las, comes back unchanged because pos must be above 0.
        String name = file.getName();
        int pos = name.lastIndexOf(".");
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        return name;
    }

    private void readHeader() {

        // 375 bytes covers the largest header layout parsed below. Fields past the base layout are
        // only read when headerSize says they exist, and all multi-byte fields are little-endian.
        ByteBuffer memoryFileHeader = ByteBuffer.allocateDirect(375).order(ByteOrder.LITTLE_ENDIAN);

        try {
            memoryFileHeader.rewind();
            channel.read(memoryFileHeader);
            memoryFileHeader.rewind();
        } catch (Exception e) {
            LogHelper.logError(getClass(), e.getStackTrace());
            // On a read failure the fields keep their earlier values, so on a first call
            // numberOfPoints stays 0 and no points are offered.
            return;
        }

        byte[] byteBuff = new byte[4];

        memoryFileHeader.get(byteBuff);
        signature = new String(byteBuff);

        // Masking with 0xFFFF reads the 16-bit field as unsigned, so a stored 0xFFFF becomes
        // 65535, not -1. The 0xFFFFFFFFL masks below widen unsigned 32-bit fields to long in the
        // same way.
        sourceID = memoryFileHeader.getShort() & 0xFFFF;

        encoding = memoryFileHeader.getShort() & 0xFFFF;
        
        data1 = memoryFileHeader.getInt();
        
        data2 = memoryFileHeader.getShort() & 0xFFFF;
        data3 = memoryFileHeader.getShort() & 0xFFFF;

        // A new 8-byte array is needed because get fills exactly the length of the array it is
        // given.
        byteBuff = new byte[8];
        memoryFileHeader.get(byteBuff);
        data4 = new String(byteBuff).trim();

        versionMajor = (short)(memoryFileHeader.get()&0xFF);
        versionMinor = (short)(memoryFileHeader.get()&0xFF);

        byteBuff = new byte[32];
        memoryFileHeader.get(byteBuff);
        systemIdentifier = new String(byteBuff).trim();

        // Reuses the 32-byte array for the next 32-byte field.
        memoryFileHeader.get(byteBuff);
        generatingSoftware = new String(byteBuff).trim();

        day = memoryFileHeader.getShort() & 0xFFFF;
        year = memoryFileHeader.getShort() & 0xFFFF;
        headerSize = memoryFileHeader.getShort() & 0xFFFF;

        pointDataOffset = memoryFileHeader.getInt() & 0xFFFFFFFFL;
        noOfVLR = memoryFileHeader.getInt() & 0xFFFFFFFFL;

        // Only the low six bits are kept, so the ID is always 0 to 63 whatever the top two bits
        // hold.
        pointFormatID = (short)(memoryFileHeader.get() & 0x3F);

        dataRecordLength = memoryFileHeader.getShort() & 0xFFFF;

        long legacyNumberOfPoints = memoryFileHeader.getInt() & 0xFFFFFFFFL;

        long legacyNumberOfPointsByReturn[] = new long[5];
        for (int i = 0; i < 5; i++) {
            legacyNumberOfPointsByReturn[i] = memoryFileHeader.getInt()& 0xFFFFFFFFL;
        }

        xScale = memoryFileHeader.getDouble();
        yScale = memoryFileHeader.getDouble();
        zScale = memoryFileHeader.getDouble();

        xOffset = memoryFileHeader.getDouble();
        yOffset = memoryFileHeader.getDouble();
        zOffset = memoryFileHeader.getDouble();

        maxX = memoryFileHeader.getDouble();
        minX = memoryFileHeader.getDouble();
        maxY = memoryFileHeader.getDouble();
        minY = memoryFileHeader.getDouble();
        maxZ = memoryFileHeader.getDouble();
        minZ = memoryFileHeader.getDouble();

        // A header whose X bounds are both zero is treated as having no bounds. All six values
        // become inverted extremes, so the first real coordinate put through a min or max
        // comparison would replace them.
        if (maxX==0&&minX==0) {
            maxX = -Double.MAX_VALUE;
            maxY = -Double.MAX_VALUE;
            maxZ = -Double.MAX_VALUE;
            minX = Double.MAX_VALUE;
            minY = Double.MAX_VALUE;
            minZ = Double.MAX_VALUE;
        }

        numberOfPoints = legacyNumberOfPoints;
        System.arraycopy(legacyNumberOfPointsByReturn, 0, numberOfPointsByReturn, 0, 5);

        // headerSize decides which extensions are read. A size of 227 reads neither block, 235
        // adds the waveform start at byte 227, and 375 also adds the EVLR fields and 64-bit counts
        // from byte 235.
        if (headerSize>=235) {
            memoryFileHeader.position(227);
            startOfWaveformData = memoryFileHeader.getLong();
        }

        if (headerSize>=375) {
            memoryFileHeader.position(235);

            startOfEVLRs        = memoryFileHeader.getLong();
            numberOfEVLRs       = memoryFileHeader.getInt() & 0xFFFFFFFFL;

            long las14NumberOfPoints = memoryFileHeader.getLong();

            long las14NumberOfPointsByReturn[] = new long[15];
            for (int i = 0; i < 15; i++) {
                las14NumberOfPointsByReturn[i] = memoryFileHeader.getLong();
            }

            // The 64-bit counts replace the legacy ones only when the 32-bit total is zero. For
            // example, legacy 0 with a 64-bit total of 5,000,000,000 gives 5,000,000,000, while a
            // legacy total of 1,000 keeps 1,000.
            if (legacyNumberOfPoints==0) {
                numberOfPoints = las14NumberOfPoints;
                numberOfPointsByReturn = las14NumberOfPointsByReturn;
            }
        }
        
        // set up the point structure offsets
        setupPointFormatByteOffsets();

        // records too short for the fields of this point format cannot be read
        if (dataRecordLength < minimumRecordLength()) {
            // Zeroing the count makes hasMorePoints false at once, so getNextPoint never decodes a
            // record shorter than the fields it reads.
            LogHelper.logMessage("Point data record length " + dataRecordLength + " is too short for point format " + pointFormatID);
            numberOfPoints = 0;
        }
        
        LogHelper.logMessage(this.toString());
    }

    /**
     * Takes the furthest end of any field read per record. Format 0 needs max(14, 16) = 16 bytes,
     * format 2 needs max(14, 16, 26) = 26, and format 7 needs max(14, 17, 36) = 36.
     */
    private int minimumRecordLength() {
        int min = Math.max(iLoc + 2, cLoc + 1);
        if (rgbLoc != -1) {
            min = Math.max(min, rgbLoc + 6);
        }
        return min;
    }

    /**
     * Intensity starts right after the three 4-byte coordinates.
     */
    private final int iLoc = 12;
    private int cLoc = 15;
    /**
     * -1 means the current point format has no colour fields to read.
     */
    private int rgbLoc = -1;
    
    
    // RGB and classification byte offsets depend on the point data record format
    private void setupPointFormatByteOffsets() {      
        // Cleared first so that formats without a branch below, such as 0, 1, 4, 6 and 9, read no
        // RGB even after an earlier header set a colour offset.
        rgbLoc = -1;
        
        if ( pointFormatID == 2 ) {
            rgbLoc = 20;
        }
        else
        if ( pointFormatID == 3 ) {
            rgbLoc = 28;
        }
        else
        if ( pointFormatID == 5 ) {
            rgbLoc = 28;
        }
        else
        if ( pointFormatID == 7 ) {
            rgbLoc = 30;
        }
        else
        if ( pointFormatID == 8 ) {
            rgbLoc = 30;
        }
        else
        if ( pointFormatID == 10) {
            rgbLoc = 30;
        }
        else {
            // unhandled
        }
        
        // formats 6 and above keep the classification one byte further on
        if ( pointFormatID >= 6 ) cLoc = 16; else cLoc = 15;
    }
    
        
        


    @Override
    public String toString() {

        StringBuilder result = new StringBuilder();

        result.append("Signature: "                  ).append(signature              ).append("\n")
              .append("SourceID: "                   ).append(sourceID               ).append("\n")
              .append("Encoding: "                   ).append(encoding               ).append("\n")
              .append("Data1: "                      ).append(data1                  ).append("\n")
              .append("Data2: "                      ).append(data2                  ).append("\n")
              .append("Data3: "                      ).append(data3                  ).append("\n")
              .append("Data4: "                      ).append(data4                  ).append("\n")
              .append("Version: "                    ).append(versionMajor           ).append(".")
              .append(versionMinor                                                   ).append("\n")
              .append("System ID: "                  ).append(systemIdentifier       ).append("\n")
              .append("Generating Software: "        ).append(generatingSoftware     ).append("\n")
              .append("Day: "                        ).append(day                    ).append("\n")
              .append("Year: "                       ).append(year                   ).append("\n")
              .append("Header Size: "                ).append(headerSize             ).append("\n")
              .append("Offset to Point Data: "       ).append(pointDataOffset        ).append("\n")
              .append("VLR's: "                      ).append(noOfVLR                ).append("\n");
        // The EVLR count is printed only for major version 1 with minor version 4 or above.
        if ( versionMajor == 1 && versionMinor >= 4 ) result.append("EVLR's: "                     ).append(numberOfEVLRs          ).append("\n");

                  result.append("Point Format ID: "            ).append(pointFormatID          ).append("\n")
                        .append("Data Record Length: "         ).append(dataRecordLength       ).append("\n")
                        .append("Number of Points: "           ).append(numberOfPoints         ).append("\n");

        // numberOfPointsByReturn always has 15 slots, so printing either 15 or 5 entries stays in
        // range.
        int returnsToPrint = versionMajor == 1 && versionMinor >= 4 ? 15 : 5;
        for (int i = 0; i < returnsToPrint; i++) {
            result.append("Return ").append(i + 1).append(": ")
                  .append(numberOfPointsByReturn[i]             ).append("\n");
        }

              result.append("xScale: "                       ).append(xScale                 ).append("\n")
                    .append("yScale: "                       ).append(yScale                 ).append("\n")
                    .append("zScale: "                       ).append(zScale                 ).append("\n")
                    .append("xOffset: "                      ).append(xOffset                ).append("\n")
                    .append("yOffset: "                      ).append(yOffset                ).append("\n")
                    .append("zOffset: "                      ).append(zOffset                ).append("\n")
                    .append("Max X: "                        ).append(maxX                   ).append("\n")
                    .append("Min X: "                        ).append(minX                   ).append("\n")
                    .append("Max Y: "                        ).append(maxY                   ).append("\n")
                    .append("Min Y: "                        ).append(minY                   ).append("\n")
                    .append("Max Z: "                        ).append(maxZ                   ).append("\n")
                    .append("Min Z: "                        ).append(minZ)
             ;

        return result.toString();
    }

    @Override
    public long getPointCount() {
        return numberOfPoints;
    }

    @Override
    public KPointBundle getNextPoint() {
        KPointBundle pb = new KPointBundle();
        KPoint point = new KPoint();
        try {
            if (!hasMorePoints()) {
                return null;
            }
            if (dataChunk == null ) {
                // The buffer holds POINT_LIMIT whole records; a 34-byte record length gives 34,000
                // bytes.
                dataChunk = new byte[POINT_LIMIT*dataRecordLength];
                chunkWrapper = ByteBuffer.wrap(dataChunk);
            }
            // Refills at the start of a pass or once every record in the buffer is used. With
            // 28-byte records, that is when bytePos reaches 28,000, after 1000 points.
            if (bytePos==0 || bytePos==POINT_LIMIT*dataRecordLength) {
                // we have read the current buffer, so get some more
                try {
                    chunkWrapper.rewind();
                    // Reading through the wrapper fills dataChunk from the current channel
                    // position and advances that position, so each block follows the one before. A
                    // result of -1 means the end of the file.
                    int bytesRead =  channel.read(chunkWrapper);
                    if (bytesRead == -1) return null;
                    bytePos=0;
                } catch (Exception e) {
                    LogHelper.logError(getClass(), e.getStackTrace());
                    return null;
                }
            }
            // Each stored coordinate is a scaled integer. For example, raw 12345 with scale 0.01
            // and offset 1000 gives 1123.45.
            point.x = brh.toInt(dataChunk, bytePos,  true) * xScale + xOffset;
            point.y = brh.toInt(dataChunk, bytePos+4,true) * yScale + yOffset;
            point.z = brh.toInt(dataChunk, bytePos+8,true)  * zScale + zOffset;

            // Intensity is masked to an unsigned 0 to 65535 value.
            point.raw_intensity = brh.toShort(dataChunk, bytePos+iLoc,true)&0xffff;
            // Classification is stored as the raw byte, so values above 127 come out negative in
            // Java.
            point.classification = dataChunk[bytePos+cLoc];
                        
            // Colour is read only for formats that set rgbLoc. Otherwise the raw colour fields
            // keep their KPoint defaults.
            if ( rgbLoc != -1 ) {
                point.raw_r = brh.toShort( dataChunk, bytePos+rgbLoc,true)&0xffff;
                point.raw_g = brh.toShort( dataChunk, bytePos+rgbLoc+2,true)&0xffff;
                point.raw_b = brh.toShort( dataChunk, bytePos+rgbLoc+4,true)&0xffff;
            }

            // Moves to the next record by the header's record length, which may be longer than the
            // fields decoded here.
            bytePos += dataRecordLength;
            pointNo++;            
            pb.point = point;
            if ( calibrate ) {
                calibrator.analysePoint(pb);
            } else {
                calibrator.processPoint(pb);
                
            }
            return pb;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean hasMorePoints() {
        // Because numberOfPoints is zeroed for unreadable headers and records, such files report
        // no points at all.
        return pointNo < getPointCount();
    }
}

/*
 * Builds minimal LAS files in memory to test the LAS reader. Format 2 records in version 1.2 and
 * format 7 records in version 1.4 are scaled, offset and calibrated into one cloud. Records
 * shorter than their format needs give no points. The las builder is also used by
 * KDTreeGeneratorTest to declare a huge point count.
 */
package com.belteza.pointcloud_generator.fileformats;

import static com.belteza.pointcloud_generator.Host.generate;
import static com.belteza.pointcloud_generator.Host.points;
import static com.belteza.pointcloud_generator.Host.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belteza.pointcloud_generator.Host;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LASReaderTest {

    @TempDir
    File dir;

    /** A LAS 1.minor header, scale 0.01 and offset 100 200 0, ready for the point records */
    public static ByteBuffer las(int minor, int format, int recordLength, long legacyCount, long count) {
        // These are the header sizes for version 1.4 and for earlier versions. Points start right
        // after the header, since no variable-length records are declared.
        int headerSize = minor >= 4 ? 375 : 227;
        ByteBuffer las = Host.buffer(ByteOrder.LITTLE_ENDIAN);
        las.put("LASF".getBytes()).position(24);
        las.put((byte) 1).put((byte) minor).position(94);
        // These fields are the header size, the offset to the points (the same value), zero
        // variable-length records, the point format, the record length and the 32-bit legacy point
        // count.
        las.putShort((short) headerSize).putInt(headerSize).putInt(0).put((byte) format).putShort((short) recordLength)
                .putInt((int) legacyCount).position(131);
        las.putDouble(0.01).putDouble(0.01).putDouble(0.01).putDouble(100).putDouble(200).putDouble(0);
        if (minor >= 4) {
            // Version 1.4 keeps its 64-bit point count here.
            las.position(247).putLong(count);
        }
        return las.position(headerSize);
    }

    private static void record(ByteBuffer las, int length, int classificationAt, int rgbAt, int[] xyz, int intensity,
            int classification, int[] rgb) {
        int start = las.position();
        las.putInt(xyz[0]).putInt(xyz[1]).putInt(xyz[2]).putShort((short) intensity);
        // Classification sits at an offset that depends on the format, so it is written by
        // absolute index without moving the position.
        las.put(start + classificationAt, (byte) classification);
        las.position(start + rgbAt);
        las.putShort((short) rgb[0]).putShort((short) rgb[1]).putShort((short) rgb[2]).position(start + length);
    }

    @Test
    void lasPointsAreScaledOffsetAndCalibratedInBothPasses() throws Exception {
        ByteBuffer las12 = las(2, 2, 26, 2, 0);
        // x = 150 times 0.01 plus offset 100 gives 101.5. Colours 65535 and 32768 come out as 255
        // and 128. Intensity 1000 comes out as 255 and 500 as 128.
        record(las12, 26, 15, 20, new int[]{150, -50, 1000}, 1000, 2, new int[]{65535, 32768, 0});
        record(las12, 26, 15, 20, new int[]{0, 0, 0}, 500, 3, new int[]{256, 0, 65535});
        ByteBuffer las14 = las(4, 7, 36, 0, 1);
        // Format 7 has classification at byte 16 and colour at byte 30 of a 36-byte record. Its
        // small values 10 20 30 and intensity 100 pass unchanged.
        record(las14, 36, 16, 30, new int[]{1, 2, 3}, 100, 9, new int[]{10, 20, 30});

        List<double[]> points = points(generate(new File(dir, "las.vpcr"),
                new LAS_Reader(write(dir, "a.las", las12)), new LAS_Reader(write(dir, "b.las", las14))));

        assertEquals(3, points.size());
        assertArrayEquals(new double[]{101.5, 199.5, 10, 255, 128, 0, 255, 2}, points.get(0), 1e-9);
        assertArrayEquals(new double[]{100, 200, 0, 1, 0, 255, 128, 3}, points.get(1), 1e-9);
        assertArrayEquals(new double[]{100.01, 200.02, 0.03, 10, 20, 30, 100, 9}, points.get(2), 1e-9);
    }

    @Test
    void recordsTooShortForTheirFormatGiveNoPoints() throws Exception {
        // Format 2 needs 26 bytes per record, but this file declares 20, so its one record gives
        // no points.
        ByteBuffer las = las(2, 2, 20, 1, 0);
        las.position(las.position() + 20);
        LAS_Reader reader = new LAS_Reader(write(dir, "short.las", las));
        assertEquals(0, reader.getPointCount());
    }
}

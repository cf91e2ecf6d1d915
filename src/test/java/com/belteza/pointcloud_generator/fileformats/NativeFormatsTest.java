/*
 * Tests the readers of binary formats written in the machine's native byte order. These are E57
 * scans with a rotation and translation per file, LCC and LCC2 Gaussian splat files, and LGSx and
 * RCP records with colours. Each input is generated into a cloud and its header or point lines are
 * compared. Some readers are also read directly to check their raw values.
 */
package com.belteza.pointcloud_generator.fileformats;

import static com.belteza.pointcloud_generator.Host.generate;
import static com.belteza.pointcloud_generator.Host.numbers;
import static com.belteza.pointcloud_generator.Host.points;
import static com.belteza.pointcloud_generator.Host.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_generator.FileInterface;
import com.belteza.pointcloud_generator.Host;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeFormatsTest {

    @TempDir
    File dir;

    private static ByteBuffer buffer() {
        return Host.buffer(ByteOrder.nativeOrder());
    }

    private static void putXYZ(ByteBuffer data, double x, double y, double z) {
        data.putDouble(x).putDouble(y).putDouble(z);
    }

    /** A gaussian record, its 56 values first, first + 1, ... */
    private static void putSplat(ByteBuffer data, double x, double y, double z, float first) {
        putXYZ(data, x, y, z);
        for (int i = 0; i < 56; i++) {
            data.putFloat(first + i);
        }
    }

    static double[] splatLine(double x, double y, double z, float first) {
        // Eight leading columns: the position, then five zero fields where other points carry
        // colour, intensity and classification. The 56 values follow them.
        double[] line = new double[8 + 56];
        line[0] = x;
        line[1] = y;
        line[2] = z;
        for (int i = 0; i < 56; i++) {
            line[8 + i] = first + i;
        }
        return line;
    }

    @Test
    void e57PointsAreRotatedByTheirScanAndTranslated() throws Exception {
        double half = Math.sqrt(0.5);
        File[] scans = new File[2];
        // The first rotation, (0, 0, √½, √½), is a quarter turn about z that takes (1, 0, 0) to
        // (0, 1, 0). The second, all zeros, leaves the point unturned.
        double[][] rotations = {{0, 0, half, half}, {0, 0, 0, 0}};
        for (int i = 0; i < 2; i++) {
            ByteBuffer e57 = buffer();
            // Each scan file holds a translation, four rotation values, then one point with colour
            // bytes 200 100 50 and a float intensity of 100.
            putXYZ(e57, 10, 20, 30);
            for (double value : rotations[i]) {
                e57.putDouble(value);
            }
            putXYZ(e57, 1, 0, 0);
            e57.put((byte) 200).put((byte) 100).put((byte) 50).putFloat(100);
            scans[i] = write(dir, "scan" + i + ".e57", e57);
        }

        List<double[]> points = points(generate(new File(dir, "e57.vpcr"), new E57Java(scans[0]), new E57Java(scans[1])));

        // The turned point (0, 1, 0) plus the translation 10 20 30 gives 10 21 30, and the
        // unturned point gives 11 20 30.
        assertArrayEquals(new double[]{10, 21, 30, 200, 100, 50, 100, 0}, points.get(0), 1e-9);
        assertArrayEquals(new double[]{11, 20, 30, 200, 100, 50, 100, 0}, points.get(1), 1e-9);
        E57Java scan = new E57Java(scans[0]);
        // Read directly, the raw colour keeps the stored bytes, with 200 read unsigned.
        KPoint raw = scan.getNextPoint().point;
        assertArrayEquals(new float[]{200, 100, 50}, new float[]{raw.raw_r, raw.raw_g, raw.raw_b});
        scan.close();
    }

    @Test
    void lccTakesItsBoundsFromTheLibraryAndCarriesTheGaussianValues() throws Exception {
        ByteBuffer lcc = buffer();
        putSplat(lcc, 1, 2, 3, 0);
        putSplat(lcc, -1, 5, 0, 100);

        List<String> lines = generate(new File(dir, "lcc.vpcr"), new LCC(write(dir, "splats.lcc", lcc)));

        // The header gives the first value 21, 2 points, the minimum -1 2 0 and the maximum 1 5 3
        // of the two splats.
        assertArrayEquals(new double[]{21, 2, -1, 2, 0, 1, 5, 3, 0}, numbers(lines.get(0)));
        assertArrayEquals(splatLine(1, 2, 3, 0), points(lines).get(0));
        assertArrayEquals(splatLine(-1, 5, 0, 100), points(lines).get(1));
    }

    @Test
    void lcc2ReadsTheHighResolutionSplatFilesOfItsTreeOrAllWithoutOne() throws Exception {
        for (int i = 0; i < 3; i++) {
            ByteBuffer splats = buffer();
            // Splat file i holds one splat at x = i whose values start at i, so the output shows
            // which files were read.
            putSplat(splats, i, 0, 0, i);
            write(dir, "data" + i + ".bin", splats);
        }
        String files = "\"splatFiles\": [\"data0.bin\", \"data1.bin\", \"data2.bin\"]";
        // Leaf b (under a) names file 2 and leaf c names file 0; no leaf names file 1.
        String tree = "\"child\": {\"a\": {\"childNum\": 1, \"child\": {\"b\": {\"childNum\": 0, \"data\": {\"3dgs\": {\"name\": 2}}}}},"
                + " \"c\": {\"childNum\": 0, \"data\": {\"3dgs\": {\"name\": 0}}}}";
        File withTree = write(dir, "tree.lcc2", "{" + files + ", \"root\": {" + tree + "}}");
        File withoutTree = write(dir, "flat.lcc2", "{\"root\": {" + files + "}}");

        List<double[]> points = points(generate(new File(dir, "tree.vpcr"), new LCC2(withTree)));
        // With the tree, only files 0 and 2 are read, in that order; without it, all three are
        // read in list order.
        assertEquals(List.of(0.0, 2.0), points.stream().map(point -> point[0]).toList());
        assertArrayEquals(splatLine(2, 0, 0, 2), points.get(1));
        points = points(generate(new File(dir, "flat.vpcr"), new LCC2(withoutTree)));
        assertEquals(List.of(0.0, 1.0, 2.0), points.stream().map(point -> point[0]).toList());
    }

    @Test
    void lgsxAndRecapRecordsKeepTheirColours() throws Exception {
        ByteBuffer records = buffer();
        putXYZ(records, 1, 2, 3);
        // Each record is three doubles followed by bytes for red, green, blue, intensity and
        // classification.
        records.put(new byte[]{(byte) 200, 100, 50, 25, 4});
        putXYZ(records, -1, 0, 7);
        records.put(new byte[]{0, 0, 0, (byte) 255, 1});
        for (FileInterface reader : List.of(new LGSx(write(dir, "points.lgsx", records)), new RCP(write(dir, "points.rcp", records)))) {
            String name = reader.getClass().getSimpleName();

            List<String> lines = generate(new File(dir, name + ".vpcr"), reader);

            // Both readers give a header of 2 points with the minimum -1 0 3 and the maximum 1 2
            // 7.
            assertArrayEquals(new double[]{20, 2, -1, 0, 3, 1, 2, 7, 0}, numbers(lines.get(0)), name);
            assertEquals(Arrays.asList("1.0 2.0 3.0 200 100 50 25 4", "-1.0 0.0 7.0 0 0 0 255 1"),
                    lines.subList(1, 3), name);
        }
        RCP recap = new RCP(new File(dir, "points.rcp"));
        KPoint first = recap.getNextPoint().point;
        // RCP's raw values are the stored bytes read unsigned: 200 100 50 with intensity 25, then
        // intensity 255 for the second record.
        assertArrayEquals(new float[]{200, 100, 50, 25, 255}, new float[]{first.raw_r, first.raw_g, first.raw_b,
                first.raw_intensity, recap.getNextPoint().point.raw_intensity});
        recap.close();
    }
}

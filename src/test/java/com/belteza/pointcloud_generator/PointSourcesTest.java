/*
 * Tests point sources other than file readers: points held in memory, the engine's selected
 * points, and the buffered cache file that writes points and reads them back across its buffers.
 */
package com.belteza.pointcloud_generator;

import static com.belteza.pointcloud_generator.Host.generate;
import static com.belteza.pointcloud_generator.Host.numbers;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PointSourcesTest {

    @TempDir
    File dir;

    private static List<KPoint> points() {
        KPoint coloured = new KPoint(1, 2, 3);
        // The byte cast stores 200 as a negative byte, yet the output line shows 200, so colour
        // bytes are read back unsigned.
        coloured.r = (byte) 200;
        coloured.g = 10;
        coloured.b = 20;
        coloured.intensity = 30;
        coloured.classification = 4;
        return new ArrayList<>(List.of(coloured, new KPoint(-1, 0, 9)));
    }

    @Test
    void pointsHeldInMemoryBecomeACloud() throws Exception {
        List<String> lines = generate(new File(dir, "blob.vpcr"), new PointBlob(points(), false));

        // The header gives 2 points, the minimum -1 0 3, the maximum 1 2 9, and a spacing of 0,
        // the ProcessDetails default.
        assertArrayEquals(new double[]{20, 2, -1, 0, 3, 1, 2, 9, 0}, numbers(lines.get(0)));
        assertEquals(List.of("1.0 2.0 3.0 200 10 20 30 4", "-1.0 0.0 9.0 0 0 0 0 0"), lines.subList(1, 3));
    }

    @Test
    void theEnginesSelectedPointsBecomeANewCloud() throws Exception {
        List<String> original = generate(new File(dir, "original.vpcr"), new PointBlob(points(), false));

        List<String> selection = generate(new File(dir, "selection.vpcr"), new SelectedPointsHandler(false));

        // The selection must produce exactly the same lines as the in-memory blob, header
        // included.
        assertEquals(original, selection);
    }

    @Test
    void cachedPointsReadBackAcrossBuffersAfterAnyRewindAndCloseReadOnly() throws Exception {
        BufferedRandomAccessFileV2 cache = new BufferedRandomAccessFileV2(new File(dir, "cache.bin"), "rw");
        // 10,245 points are enough for reading to span more than one buffer.
        int count = 10 * 1024 + 5;
        for (int i = 0; i < count; i++) {
            KPoint point = new KPoint(i, -i, i / 2.0);
            point.raw_r = i % 1000;
            point.raw_intensity = i * 0.5f;
            point.classification = (byte) i;
            cache.writePoint(point);
        }
        cache.rewind();
        // Reading one point and rewinding again checks that a rewind after a read restarts at the
        // first point.
        cache.readPoint();
        cache.rewind();
        for (int i = 0; i < count; i++) {
            KPoint point = cache.readPoint();
            // The (byte) i cast wraps the classification past 127, so 200 becomes -56, and the
            // expected value wraps the same way.
            assertArrayEquals(new double[]{i, -i, i / 2.0, i % 1000, i * 0.5f, (byte) i},
                    new double[]{point.x, point.y, point.z, point.raw_r, point.raw_intensity, point.classification});
        }
        cache.close();

        // The file must still read a point after being reopened read-only.
        BufferedRandomAccessFileV2 readOnly = new BufferedRandomAccessFileV2(new File(dir, "cache.bin"), "r");
        readOnly.readPoint();
        readOnly.close();
    }
}

/*
 * Checks the PLY reader for Gaussian splats. A binary little-endian file of three vertices is
 * built in memory, each vertex holding a position, normals and 56 float values. It must become a
 * cloud of the two vertices whose positions are numbers, once for each compression mode.
 */
package com.belteza.pointcloud_generator.fileformats;

import static com.belteza.pointcloud_generator.Host.points;
import static com.belteza.pointcloud_generator.Host.write;
import static com.belteza.pointcloud_generator.fileformats.NativeFormatsTest.splatLine;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belteza.pointcloud_generator.Host;
import com.belteza.pointcloud_generator.ProcessDetails;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GaussianTest {

    @TempDir
    File dir;

    private static void vertex(ByteBuffer ply, float x, float y, float z, float first) {
        // The normals are all 9 and must not reach the output, where splatLine leaves columns 3 to
        // 7 at zero.
        ply.putFloat(x).putFloat(y).putFloat(z).putFloat(9).putFloat(9).putFloat(9);
        for (int i = 0; i < 56; i++) {
            ply.putFloat(first + i);
        }
    }

    @Test
    void plySplatsBecomeAGaussianCloudWithoutTheirInvalidVertices() throws Exception {
        StringBuilder header = new StringBuilder("ply\nformat binary_little_endian 1.0\nelement vertex 3\n");
        for (String property : "x y z nx ny nz".split(" ")) {
            header.append("property float ").append(property).append('\n');
        }
        for (int i = 0; i < 56; i++) {
            header.append("property float f_").append(i).append('\n');
        }
        ByteBuffer ply = Host.buffer(ByteOrder.LITTLE_ENDIAN).put((header + "end_header\n").getBytes());
        vertex(ply, 1, 2, 3, 0);
        // Its NaN x drops this vertex from the output.
        vertex(ply, Float.NaN, 0, 0, 0);
        vertex(ply, -1, 0, 5, 100);
        File splats = write(dir, "splats.ply", ply);

        for (int compression = 0; compression < 2; compression++) {
            ProcessDetails details = new ProcessDetails();
            details.compressionMode = compression;
            details.outputName = new File(dir, "splats" + compression + ".vpcx").getPath();
            Host.run(details, new Gaussian(splats));

            List<String> lines = Files.readAllLines(new File(details.outputName).toPath());
            // The header's first value is 21 with compression 0 and 31 with compression 1; the
            // second value is the point count, 2.
            assertEquals(compression == 0 ? "21 2" : "31 2", lines.get(0).substring(0, 4));
            assertEquals(2, points(lines).size());
            // Each kept vertex keeps its position and its 56 values in order, starting at 0 and at
            // 100.
            assertArrayEquals(splatLine(1, 2, 3, 0), points(lines).get(0));
            assertArrayEquals(splatLine(-1, 0, 5, 100), points(lines).get(1));
        }
    }
}

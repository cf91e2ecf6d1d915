package com.belteza.pointcloud_generator;

import static com.belteza.pointcloud_generator.Host.numbers;
import static com.belteza.pointcloud_generator.Host.points;
import static com.belteza.pointcloud_generator.Host.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.pointcloud_generator.fileformats.ASCII;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KDTreeGeneratorTest {

    @TempDir
    File dir;

    @Test
    void combinesInputsIntoOneScaledCompressedCloudAndOpensIt() throws Exception {
        File a = write(dir, "a.txt", "1 2 3 510 255 0 100 7\n-1 0 0.5 0 0 0 0 1\n");
        File b = write(dir, "b.txt", "4 5 6 10 20 30 40 2\n");
        ProcessDetails details = new ProcessDetails();
        details.outputName = new File(dir, "cloud").getPath();
        details.scale = 2;
        details.spacing = 0.25;
        details.noiseFilter = 1.5;
        details.compressionMode = 1;

        Host.run(details, new ASCII(a), new ASCII(b));

        File output = new File(dir, "cloud.vpcx");
        List<String> lines = Files.readAllLines(output.toPath());
        assertArrayEquals(new double[]{30, 3, -2, 0, 1, 8, 10, 12, 0.25}, numbers(lines.get(0)));
        List<double[]> points = points(lines);
        assertArrayEquals(new double[]{2, 4, 6, 255, 128, 0, 100, 7}, points.get(0));
        assertArrayEquals(new double[]{-2, 0, 1, 0, 0, 0, 0, 1}, points.get(1));
        assertArrayEquals(new double[]{8, 10, 12, 10, 20, 30, 40, 2}, points.get(2));
        assertEquals("1.5 0.25 2.0", lines.get(lines.size() - 1));
        assertTrue(Host.opened.contains(output));
    }
}

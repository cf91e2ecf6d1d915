package com.belteza.pointcloud_generator.fileformats;

import static com.belteza.pointcloud_generator.Host.generate;
import static com.belteza.pointcloud_generator.Host.numbers;
import static com.belteza.pointcloud_generator.Host.points;
import static com.belteza.pointcloud_generator.Host.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextFormatsTest {

    @TempDir
    File dir;

    @Test
    void asciiReadsColourThenIntensityOrIntensityThenColour() throws Exception {
        File rgbFirst = write(dir, "rgb.txt", "1 2 3 10 20 30 40 5\n0 0 1 90\n");
        List<double[]> points = points(generate(new File(dir, "rgb.vpcr"), new ASCII(rgbFirst)));
        assertArrayEquals(new double[]{1, 2, 3, 10, 20, 30, 40, 5}, points.get(0));
        // A lone fourth value fills r, g, b and intensity alike; the class stays 0.
        assertArrayEquals(new double[]{0, 0, 1, 90, 90, 90, 90, 0}, points.get(1));

        File intensityFirst = write(dir, "irgb.txt", "1,2,3,40,10,20,30,5\n");
        // The mode is static, so it is restored in finally for the other tests. Commas separate
        // values as spaces do.
        ASCII.setMode(ASCII.MODE_INTENSITY_RGB);
        try {
            points = points(generate(new File(dir, "irgb.vpcr"), new ASCII(intensityFirst)));
        } finally {
            ASCII.setMode(ASCII.MODE_RGB_INTENSITY);
        }
        assertArrayEquals(new double[]{1, 2, 3, 10, 20, 30, 40, 5}, points.get(0));

        // The header line, the blank line, the single value "7" and the non-numeric "red" line
        // give no points. The last line, with no newline, still counts.
        File gaps = write(dir, "gaps.txt", "X Y Z\n1 2 3 10 20 30\n\n7\n4 5 6 red 20 30\n-4 5 6 1 2 3");
        List<String> lines = generate(new File(dir, "gaps.vpcr"), new ASCII(gaps));
        // Indices 2 to 8 skip the format and count: min -4 2 3, max 1 5 6.
        assertArrayEquals(new double[]{-4, 2, 3, 1, 5, 6}, Arrays.copyOfRange(numbers(lines.get(0)), 2, 8));
        // With three colours and no intensity, the expected intensity equals red here (10, then
        // 1).
        assertEquals(List.of("1.0 2.0 3.0 10 20 30 10 0", "-4.0 5.0 6.0 1 2 3 1 0"), lines.subList(1, lines.size() - 1));
    }

    @Test
    void ptsSkipsTheCountLineAndMapsItsIntensity() throws Exception {
        // The count line "3" gives no point. -2048 maps to intensity 0 and 2048 to 255; the
        // six-value line has no intensity and expects 60, the mean of 30, 60 and 90.
        File pts = write(dir, "scan.pts", "3\n1 2 3 -2048 10 20 30\n\n4 5 6 30 60 90\n7 8 9 2048 1 2 3\n");
        List<double[]> points = points(generate(new File(dir, "scan.vpcr"), new PTS(pts)));
        assertEquals(3, points.size());
        assertArrayEquals(new double[]{1, 2, 3, 10, 20, 30, 0, 0}, points.get(0));
        assertArrayEquals(new double[]{4, 5, 6, 30, 60, 90, 60, 0}, points.get(1));
        assertArrayEquals(new double[]{7, 8, 9, 1, 2, 3, 255, 0}, points.get(2));
    }

    @Test
    void ptxMovesEachScanByItsOwnTransformAndDropsEmptyPoints() throws Exception {
        // A row vector times a row-major matrix with translation in the last row: (1, 2, 3) gives
        // x = -2 + 10 = 8, y = 1 + 20 = 21, z = 3 + 30 = 33.
        String quarterTurn = "0 1 0 0\n-1 0 0 0\n0 0 1 0\n10 20 30 1\n";
        String shift = "1 0 0 0\n0 1 0 0\n0 0 1 0\n100 0 0 1\n";
        String position = "0 0 0\n1 0 0\n0 1 0\n0 0 1\n";
        // Each scan gives its two grid counts, four position lines and a transform. The point 0 0
        // 0 is dropped; intensity 0.2 → 51 and 0.4 → 102.
        File ptx = write(dir, "scans.ptx", "1\n3\n" + position + quarterTurn + "1 2 3 0.2\n0 0 0 0.2\n2 2 2 0.4 10 20 30\n"
                + "1\n1\n" + position + shift + "1 1 1 0.2\n");
        List<double[]> points = points(generate(new File(dir, "scans.vpcr"), new PTX(ptx)));
        assertEquals(3, points.size());
        assertArrayEquals(new double[]{8, 21, 33, 0, 0, 0, 51, 0}, points.get(0));
        assertArrayEquals(new double[]{8, 22, 32, 10, 20, 30, 102, 0}, points.get(1));
        assertArrayEquals(new double[]{101, 1, 1, 0, 0, 0, 51, 0}, points.get(2));
    }
}

/*
 * End-to-end tests of the generator through the shared framework. They cover combining inputs with
 * scale, spacing, noise filter and compression, and writing one numbered output per input. They
 * also cover refusals, naming and cancelling through the save dialog, stopping mid-run, and
 * colouring from a chosen colour cloud. Each test reads the written output back and checks its
 * header, points and last line, and whether the host handler was asked to open it.
 */
package com.belteza.pointcloud_generator;

import static com.belteza.pointcloud_generator.Host.numbers;
import static com.belteza.pointcloud_generator.Host.points;
import static com.belteza.pointcloud_generator.Host.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.Language;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_generator.fileformats.ASCII;
import com.belteza.pointcloud_generator.fileformats.LASReaderTest;
import com.belteza.pointcloud_generator.fileformats.LAS_Reader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class KDTreeGeneratorTest {

    @TempDir
    File dir;

    @Test
    void combinesInputsIntoOneScaledCompressedCloudAndOpensIt() throws Exception {
        // File a's largest colour channel is 510, and its colours come out 255 128 0, so 510 maps
        // to 255 and 255 to 128. File b's colours, all below 255, pass unchanged.
        File a = write(dir, "a.txt", "1 2 3 510 255 0 100 7\n-1 0 0.5 0 0 0 0 1\n");
        File b = write(dir, "b.txt", "4 5 6 10 20 30 40 2\n");
        ProcessDetails details = new ProcessDetails();
        // The dot in the folder name is not taken for an extension: the output is still written
        // inside the folder as cloud.vpcx.
        File folder = new File(dir, "scans.2024");
        folder.mkdir();
        details.outputName = new File(folder, "cloud").getPath();
        details.scale = 2;
        details.spacing = 0.25;
        details.noiseFilter = 1.5;
        details.compressionMode = 1;

        Host.run(details, new ASCII(a), new ASCII(b));

        File output = new File(folder, "cloud.vpcx");
        List<String> lines = Files.readAllLines(output.toPath());
        // Scale 2 doubles each coordinate. The header then gives the point count 3, the minimum -2
        // 0 1 and maximum 8 10 12 of the scaled points, and lastly the spacing 0.25.
        assertArrayEquals(new double[]{30, 3, -2, 0, 1, 8, 10, 12, 0.25}, numbers(lines.get(0)));
        List<double[]> points = points(lines);
        assertArrayEquals(new double[]{2, 4, 6, 255, 128, 0, 100, 7}, points.get(0));
        assertArrayEquals(new double[]{-2, 0, 1, 0, 0, 0, 0, 1}, points.get(1));
        assertArrayEquals(new double[]{8, 10, 12, 10, 20, 30, 40, 2}, points.get(2));
        // The last line holds the noise filter, spacing and scale as set above.
        assertEquals("1.5 0.25 2.0", lines.get(lines.size() - 1));
        assertTrue(Host.opened.contains(output));
    }

    @Test
    void headlessWritesOneNumberedCloudPerInput() throws Exception {
        ProcessDetails details = new ProcessDetails();
        details.combine = false;
        details.outputName = new File(dir, "cloud.vpcr").getPath();

        // With combine off, the output name gains _1 and _2 before its extension, one per input in
        // order.
        Host.run(details, new ASCII(write(dir, "a.txt", "1 2 3\n")), new ASCII(write(dir, "b.txt", "4 5 6\n7 8 9\n")));

        assertEquals(1, points(Files.readAllLines(new File(dir, "cloud_1.vpcr").toPath())).size());
        assertEquals(2, points(Files.readAllLines(new File(dir, "cloud_2.vpcr").toPath())).size());
    }

    @Test
    @Timeout(60)
    void refusesAnUnwritableFolderAndADiskTooSmallForTheInput() throws Exception {
        ProcessDetails details = new ProcessDetails();
        File unwritable = new File(dir, "missing/cloud.vpcr");
        details.outputName = unwritable.getPath();
        Host.run(details, new ASCII(write(dir, "a.txt", "1 2 3\n")));
        assertRefused("output_writing");
        // The folder named missing is never created, and the refused output leaves no file behind.
        assertFalse(unwritable.exists());

        File tooLarge = new File(dir, "huge.vpcr");
        details.outputName = tooLarge.getPath();
        // The LAS 1.4 header declares 2^50 records of 20 bytes each, so the space needed exceeds
        // the usable space of the temporary folder's disk.
        Host.run(details, new LAS_Reader(write(dir, "huge.las", LASReaderTest.las(4, 0, 20, 0, 1L << 50))));
        assertRefused("output_space");
        assertFalse(tooLarge.exists());
    }

    private static void assertRefused(String key) throws Exception {
        JOptionPane message = Host.awaitDialog(JOptionPane.class);
        assertEquals(Language.getTranslatedText(KDTreeGenerator.LANGUAGE_FILE_NAME, key), message.getMessage());
        // Disposing the message on the event thread keeps the next awaitDialog call from finding
        // it again.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
    }

    @Test
    void theSaveDialogNamesOutputsAfterTheFirstInputOrNumbersOnePerInput() throws Exception {
        FileInterface[] inputs = {new ASCII(write(dir, "first.txt", "1 2 3\n")), new ASCII(write(dir, "second.txt", "4 5 6\n"))};
        File folder = new File(dir, "out.d");
        folder.mkdir();
        // The chooser is answered from a background thread because filesPicked shows it and blocks
        // until it closes.
        Host.answerChooser(Host.choose(folder));
        KDTreeGenerator generator = new KDTreeGenerator(Host.context, inputs, new ProcessDetails(), false);
        // Picking a folder names the combined output after the first input, so first.vpcr holds
        // both inputs' points.
        assertTrue(generator.filesPicked());
        generator.run();
        assertEquals(2, points(Files.readAllLines(new File(folder, "first.vpcr").toPath())).size());

        ProcessDetails details = new ProcessDetails();
        details.keepFileNames = false;
        details.combine = false;
        // Here run shows the chooser itself. The upper-case name Cloud.VPCR gives Cloud_1.vpcr and
        // Cloud_2.vpcr.
        Host.answerChooser(Host.choose(new File(folder, "Cloud.VPCR")));
        new KDTreeGenerator(Host.context, inputs, details, false).run();
        // A point without colour gets five zero fields after its coordinates.
        assertEquals("1.0 2.0 3.0 0 0 0 0 0", Files.readAllLines(new File(folder, "Cloud_1.vpcr").toPath()).get(1));
        assertEquals("4.0 5.0 6.0 0 0 0 0 0", Files.readAllLines(new File(folder, "Cloud_2.vpcr").toPath()).get(1));
    }

    @Test
    void cancellingTheSaveDialogMakesNothing() throws Exception {
        File input = write(dir, "a.txt", "1 2 3\n");
        // Cancelling makes filesPicked false, and run then writes nothing: the folder still holds
        // only the input.
        Host.answerChooser(JFileChooser::cancelSelection);
        KDTreeGenerator generator = new KDTreeGenerator(Host.context, new FileInterface[]{new ASCII(input)}, new ProcessDetails(), false);
        assertFalse(generator.filesPicked());
        generator.run();
        assertEquals(List.of("a.txt"), List.of(dir.list()));
    }

    @Test
    void stoppingARunCancelsTheCloud() throws Exception {
        File output = new File(dir, "stopped.vpcr");
        ProcessDetails details = new ProcessDetails();
        details.outputName = output.getPath();
        // A one-element array lets the anonymous blob reach a generator that is created after it.
        KDTreeGenerator[] generator = new KDTreeGenerator[1];
        // The host's cancel, once the cloud is being written
        PointBlob points = new PointBlob(new ArrayList<>(List.of(new KPoint(1, 2, 3))), false) {
            @Override
            public void setCalibrate(boolean onOff) {
                // Stopping from inside the run, when the generator calls setCalibrate, must leave
                // no output and no request to open one.
                generator[0].stop();
            }
        };
        generator[0] = new KDTreeGenerator(Host.context, new FileInterface[]{points}, details, true);
        generator[0].run();
        assertFalse(output.exists());
        assertFalse(Host.opened.contains(output));
    }

    @Test
    void theColourCloudColoursFullBlocksAndTheLastAndKeepsIntensity() throws Exception {
        List<KPoint> points = new ArrayList<>();
        // There are 1,000,001 points, each with intensity 77, so the run goes one past a round
        // million and the final points are checked too.
        for (int i = 0; i <= 1000000; i++) {
            points.add(new KPoint(i, 0, 0));
            points.get(i).intensity = 77;
        }
        File nctri = write(dir, "colour.nctri", "12 34 56\n");
        File output = new File(dir, "coloured.vpcr");
        ProcessDetails details = new ProcessDetails();
        details.outputName = output.getPath();
        details.useColourCloud = true;
        // The chooser is answered with the .nctri file, whose one line is 12 34 56.
        Host.answerChooser(Host.choose(nctri));
        new KDTreeGenerator(Host.context, new FileInterface[]{new PointBlob(points, false)}, details, true).run();

        List<double[]> coloured = points(Files.readAllLines(output.toPath()));
        assertEquals(points.size(), coloured.size());
        for (double[] point : coloured) {
            // Columns 3 to 6 are red, green, blue and intensity. Every point takes the colour
            // cloud's colour and keeps its own intensity of 77.
            assertArrayEquals(new double[]{12, 34, 56, 77}, Arrays.copyOfRange(point, 3, 7));
        }
    }
}

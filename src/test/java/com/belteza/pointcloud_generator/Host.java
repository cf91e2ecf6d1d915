/*
 * Shared test helpers built on one Felix framework, started when the class loads and kept for the
 * whole test run. That framework holds a point cloud handler service that records in opened every
 * file it is asked to open. Tests run generators against its context and read an output's point
 * lines back as numbers. They also write input files from text or byte buffers, and answer Swing
 * dialogs from a background thread that polls the open windows.
 */
package com.belteza.pointcloud_generator;

import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.PointCloudDataHandler;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * The host's part for the tests: the OSGi framework with a point cloud handler that notes what it is asked to open,
 * headless runs, the outputs' points, and answers to the dialogs.
 */
public final class Host {

    /**
     * This field is declared before context because static fields initialise in order, and the
     * handler registered in startFramework appends to it. A copy-on-write list lets tests read it
     * while a run appends.
     */
    public static final List<File> opened = new CopyOnWriteArrayList<>();
    public static final BundleContext context = startFramework();

    private static BundleContext startFramework() {
        try {
            // Storage goes in a fresh temporary folder. The framework is never stopped, so every
            // test shares it.
            Felix framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
            framework.start();
            // Only the opening call is overridden, so canRead still decides by the .vpcr and .vpcx
            // endings.
            framework.getBundleContext().registerService(DataObjectHandlerInterface.class, new PointCloudDataHandler() {
                @Override
                public void createObjectWithProperties(File[] files, Object... properties) {
                    opened.addAll(Arrays.asList(files));
                }
            }, null);
            return framework.getBundleContext();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void run(ProcessDetails details, FileInterface... files) {
        // This runs on the calling thread, so the output is complete when it returns.
        new KDTreeGenerator(context, files, details, true).run();
    }

    /** Generates headless into output, and returns its lines */
    public static List<String> generate(File output, FileInterface... files) throws IOException {
        ProcessDetails details = new ProcessDetails();
        // Only the output name is set; every other setting keeps its ProcessDetails default.
        details.outputName = output.getPath();
        run(details, files);
        return Files.readAllLines(output.toPath());
    }

    /** The point lines of an output, between its header and its index line, as numbers */
    public static List<double[]> points(List<String> lines) {
        List<double[]> points = new ArrayList<>();
        // This skips the first line (the header) and the last (the index line). An output with
        // fewer than two lines makes subList throw.
        for (String line : lines.subList(1, lines.size() - 1)) {
            points.add(numbers(line));
        }
        return points;
    }

    public static double[] numbers(String line) {
        // Values must be separated by single spaces. A doubled space gives an empty token, and
        // parsing it throws NumberFormatException.
        return Arrays.stream(line.split(" ")).mapToDouble(Double::parseDouble).toArray();
    }

    public static File write(File folder, String name, String text) throws IOException {
        File file = new File(folder, name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    public static File write(File folder, String name, ByteBuffer data) throws IOException {
        File file = new File(folder, name);
        // Only the bytes before the buffer's position, meaning what has been put so far, are
        // written. The buffer must be array-backed.
        Files.write(file.toPath(), Arrays.copyOf(data.array(), data.position()));
        return file;
    }

    public static ByteBuffer buffer(ByteOrder order) {
        // Each buffer is 64 KiB, enough for every hand-built input here; putting more into it
        // throws BufferOverflowException.
        return ByteBuffer.allocate(1 << 16).order(order);
    }

    /** Waits for a showing dialog that holds a component of the type, and returns the component */
    public static <T> T awaitDialog(Class<T> type) throws InterruptedException {
        // It polls up to 300 times, 100 ms apart, so it waits about 30 seconds before failing.
        for (int tries = 0; tries < 300; tries++) {
            for (Window window : Window.getWindows()) {
                // Option pane and file chooser dialogs hold their pane as the content pane's first
                // component, and that component is what gets matched.
                if (window.isShowing() && window instanceof JDialog dialog
                        && type.isInstance(dialog.getContentPane().getComponent(0))) {
                    return type.cast(dialog.getContentPane().getComponent(0));
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog with a " + type.getSimpleName());
    }

    /** Answers the next file chooser on the event thread, once it shows */
    public static void answerChooser(Consumer<JFileChooser> answer) {
        // The wait happens on a separate thread so the caller can go on to open the modal chooser,
        // which blocks until answered. The answer itself runs on the event thread.
        new Thread(() -> {
            try {
                JFileChooser chooser = awaitDialog(JFileChooser.class);
                SwingUtilities.invokeLater(() -> answer.accept(chooser));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    public static Consumer<JFileChooser> choose(File file) {
        return chooser -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        };
    }
}

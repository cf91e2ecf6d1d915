/*
 * Builds a point-cloud file through the native engine bridge from one or more FileInterface
 * sources, running as a long-running process. The constructor picks the compression version from
 * the compression mode and any gaussian input, asks for an output file or folder unless headless,
 * and may activate a colour cloud. run writes all inputs into one output or each input into its
 * own numbered output, in both cases through generatePointCloud. That method checks the output
 * folder, counts points in a first pass, merges scaled bounds, creates the file, streams points to
 * the engine in blocks, starts indexing and polls progress, then passes the result to a registered
 * data handler. The abort flag, set by stop or by a failed check, is read between these steps.
 */
package com.belteza.pointcloud_generator;

import com.sun.jna.WString;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.ui.helpers.LongRunningProcess;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_generator.nctech.ColourCloud;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Performs the full creation of a Belteza Point Cloud.
 */
public class KDTreeGenerator extends LongRunningProcess {

    public static final String LANGUAGE_FILE_NAME = "PointCloud_Generator";
    private final ProcessDetails processDetails;
    private final FileInterface[] inputFiles;
    private final BeltezaFileChooser outputFileChooser = new BeltezaFileChooser(".vpc", getClass());
    private final BundleContext context;
    private final boolean headless;
    /**
     * Sets the number of points per engine block and per progress-bar step, and the size of the
     * block arrays.
     */
    private static final long POINT_LIMIT = 1000000;
    private static final String ANALYSE_STRING = Language.getTranslatedText(LANGUAGE_FILE_NAME, "point_1");
    private static final String SEGMENT_STRING = Language.getTranslatedText(LANGUAGE_FILE_NAME, "point_2");
    private static final String FORMAT_STRING = Language.getTranslatedText(LANGUAGE_FILE_NAME, "point_3");
    /**
     * This is static, so filesPicked reads the dialog result of the most recently built generator.
     */
    private static int fileChoice = -1;
    /**
     * Each gaussian code is one above its plain code, which the constructor relies on when it
     * increments compressionVersion.
     */
    private static final int POINTS_RAW = 20;
    private static final int GAUSSIAN_RAW = 21;
    private static final int POINTS_X = 30;
    private static final int GAUSSIAN_X = 31;
    private static int compressionVersion = POINTS_RAW;
    private ColourCloud colourCloud = null;

    public KDTreeGenerator(BundleContext context, final FileInterface[] files, ProcessDetails processDetails, boolean headless) {
        this.processDetails = processDetails;
        this.inputFiles = files;
        this.context = context;
        this.headless = headless;
        compressionVersion = POINTS_RAW;
        // For example, compressionMode 1 together with a gaussian input gives 30 + 1 = 31, which
        // is GAUSSIAN_X, while mode 0 without gaussian input stays at 20.
        if(processDetails.compressionMode > 0) {
            compressionVersion = POINTS_X;
        }
        // Any gaussian input switches to the gaussian variant of the format
        for(FileInterface file : files) {
            if(file.isGaussian()) {
                ++compressionVersion;
                break;
            }
        }
        abort = false;
        // If the user has opted for keeping the file names
        // change the dialog to be for a folder.
        if (processDetails.keepFileNames) {
            outputFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            outputFileChooser.setFileFilter(new DirFilter());
            outputFileChooser.setDialogTitle(Language.getTranslatedText(LANGUAGE_FILE_NAME, "folder"));
        } else {
            outputFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            outputFileChooser.setFileFilter(new PointCloudFilter());
            outputFileChooser.setDialogTitle(Language.getTranslatedText(LANGUAGE_FILE_NAME, "save"));
        }
        if(!headless) {
            // Cancelling or closing the dialog leaves abort true, so run skips all work.
            fileChoice = outputFileChooser.showSaveDialog(LayoutHelper.getMainFrame());
            abort = fileChoice != JFileChooser.APPROVE_OPTION;
        } else {
            abort = false;
        }
        // Colour the points from an NCTech iSTAR colour cloud when the user asked for one
        if (processDetails.useColourCloud && !abort) {
            colourCloud = new ColourCloud();
            // If activation fails, colourCloud stays null and colourPoints leaves the points
            // unchanged.
            if (!colourCloud.activate()) {
                colourCloud = null;
            }
        }
    }

    public boolean filesPicked() {
        // In headless mode there is no dialog, so the check always passes.
        return fileChoice == JFileChooser.APPROVE_OPTION || headless;
    }

    @Override
    public void stop() {
        super.stop();
        this.abort = true;
        // Besides setting abort, this asks the engine to cancel its own file work.
        XStreamEngineBridge.INSTANCE.cancelVPC();
    }

    /**
     * Sums over every input, even when each input is written to its own file.
     */
    private long getTotalPointCountForProcessing() {
        long size = 0;
        for(FileInterface file : inputFiles) {
            size += file.getPointCount();
        }
        return size;
    }

    // Check if we actually have enough room to book the space required
    // Each point takes about 17 bytes (236 with gaussian data) so we multiply by 4 to take into account all expanded
    // volumes
    private boolean checkWritingDiskSpace(File folder) {
        // For example, 2,000,000 plain points need more than 2,000,000 × 17 × 4 = 136,000,000 free
        // bytes.
        int RAW_BYTE_SIZE = 17;
        if(compressionVersion == GAUSSIAN_RAW || compressionVersion == GAUSSIAN_X) {
            RAW_BYTE_SIZE = 236;
        }
        
        return Api.getAvailableDiskSpace(folder) > (getTotalPointCountForProcessing() * RAW_BYTE_SIZE) * 4;
    }

    // Check if we can write to the folder chosen by the user
    private boolean outputWriteCheck(File folder) {
        try {
            // Creating and deleting a temporary file tests real write access, and any IOException
            // counts as not writable.
            File f = File.createTempFile("test", "vdc", folder);
            f.delete();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public void run() {
        try {
            if (!abort) {
                long start = System.currentTimeMillis();
                long end = 0;
                float timeTaken = 0;

                // When combining, all inputs go into one output, and fileNo 0 keeps the chosen
                // name without a suffix.
                if (processDetails.combine) {
                    generatePointCloud(inputFiles, 0);
                } else {
                    int inputFileNo = 0;
                    // Numbering starts at 1 only when there is more than one input, so a single
                    // input keeps its name, while three inputs get _1, _2 and _3.
                    if (inputFiles.length > 1) {
                        inputFileNo = 1;
                    }
                    for (FileInterface file : inputFiles) {
                        // abort is checked before each file, so a stop or a failed folder check
                        // skips the remaining inputs.
                        if (!abort) {
                            generatePointCloud(new FileInterface[]{file}, inputFileNo);
                            inputFileNo++;
                        }
                    }
                }

                end = System.currentTimeMillis();
                timeTaken = (end - start) / 1000.0f;
                LogHelper.logMessage("Time Taken: " + timeTaken + "s");
            }
        } finally {

            LayoutHelper.setupProgressBar("", 0);

            // The finally block clears the progress bar and calls stop even after normal
            // completion, which also sets abort and cancels the engine.
            this.stop();
            LogHelper.logMessage("Point Cloud Generation Complete.");

        }
    }

    private void generatePointCloud(FileInterface[] files, int fileNo) {
        try {

            String outName = processDetails.outputName;

            if (!headless) {
                outName = outputFileChooser.getSelectedFile().getAbsolutePath();
            }
            // Add the current file number to the group processing
            if (fileNo != 0) {
                // Only do this if we are NOT a directory
                if (!new File(outName).isDirectory()) {
                    // Strips .vpc, .vpcr or .vpcx case-insensitively before the number is added,
                    // so "scan.VPCX" with fileNo 2 becomes "scan_2", and the extension is added
                    // again further down.
                    outName = outName.replaceAll("(?i)\\.vpc[rx]?$", "");
                }
                // Only add the file number when not keeping the file names, or when headless names one file
                if (!processDetails.keepFileNames || headless) {
                    outName += "_" + fileNo;
                }

            }

            if (processDetails.keepFileNames && !headless) {
                // In keep-names mode the chosen path is a folder, and the name of the single input
                // file is appended to it.
                outName += "/" + files[0].getFileName();
            }
            File outputFile = new File(outName);

            // The extension was left off or wrong, fix it up automatically.
            if (!outputFile.getAbsolutePath().toLowerCase().endsWith(".vpcx") && !outputFile.getAbsolutePath().toLowerCase().endsWith(".vpcr")) {
                String path = outputFile.getAbsolutePath();
                // For example, "/out/scan.las" becomes "/out/scan.vpcr" when compressionMode is 0,
                // and "/out/scan" becomes "/out/scan.vpcx" otherwise.
                if (outputFile.getName().contains(".")) {
                    path = path.substring(0, path.lastIndexOf("."));
                }
                if (processDetails.compressionMode == 0) {
                    outputFile = new File(path + ".vpcr");
                } else {
                    outputFile = new File(path + ".vpcx");
                }
            }
            // Do a series of initial checks on the output folder
            File outputFolder = outputFile.getParentFile();
            if (!abort && !outputWriteCheck(outputFolder)) {
                // The dialog is shown on the event thread, and this worker sets abort without
                // waiting for it to close.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), 
                                Language.getTranslatedText(LANGUAGE_FILE_NAME, "output_writing"),
                                Language.getTranslatedText(LANGUAGE_FILE_NAME, "warning"), JOptionPane.ERROR_MESSAGE);
                    }
                });
                // Abort here
                abort = true;
            }

            // Disk space is checked only when the write check passed, so at most one warning is
            // shown.
            if (!abort && !checkWritingDiskSpace(outputFolder)) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), 
                                Language.getTranslatedText(LANGUAGE_FILE_NAME, "output_space"),
                                Language.getTranslatedText(LANGUAGE_FILE_NAME, "warning"), JOptionPane.ERROR_MESSAGE);
                    }
                });
                // Abort here
                abort = true;
            }
            // Escape if we cannot write to the chosen folder
            if (abort) {
                return;
            }
            long totalPoints = 0;

            for (FileInterface file : files) {
                totalPoints += file.getPointCount();
            }

            LogHelper.logMessage(ANALYSE_STRING);

            // The progress maximum is the point total divided by 1,000,000 and truncated, so
            // 2,500,000 points give 2 steps.
            LayoutHelper.setupProgressBar(ANALYSE_STRING, (int) (totalPoints / POINT_LIMIT));

            KPointBundle pb;

            // The first pass counts again, this time only bundles that are not null, and createVPC
            // receives this count.
            totalPoints = 0;

            // Read the points and analyse
            for (FileInterface file : files) {
                // Each source is reset before every pass, because the same sources are read twice.
                file.reset();
                while (file.hasMorePoints() && !abort) {
                    pb = file.getNextPoint();
                    if (pb != null) {

                        totalPoints++;
                        if (totalPoints % POINT_LIMIT == 0) {
                            LayoutHelper.incrementProgressBar();
                        }
                    }
                }

                file.close();
            }

            // Minimums start at the largest double and maximums at its negative, so the first
            // file's box replaces them; indexes 0 to 2 hold minimums and 3 to 5 hold maximums.
            double[] bounds = {
                Double.MAX_VALUE,
                Double.MAX_VALUE,
                Double.MAX_VALUE,
                -Double.MAX_VALUE,
                -Double.MAX_VALUE,
                -Double.MAX_VALUE
            };

            for (FileInterface file : files) {
                for (int i = 0; i < 3; i++) {
                    // The boxes are read after the first pass has read every point, and each one
                    // is multiplied by the same scale later applied to the positions.
                    bounds[i] = Math.min(file.getBoundingBox()[i] * processDetails.scale, bounds[i]);
                }
                for (int i = 3; i < 6; i++) {
                    bounds[i] = Math.max(file.getBoundingBox()[i] * processDetails.scale, bounds[i]);
                }
            }
            System.out.println("Creating new file... ");
            // The engine file is created with the output path, the scaled bounds, the point total
            // from the first pass, the version code and the spacing.
            XStreamEngineBridge.INSTANCE.createVPC(new WString(outputFile.getAbsolutePath()), bounds, totalPoints,"7500E2DC-66D1-4B77-823D-07649D368466", compressionVersion, (float) processDetails.spacing);
            System.out.println("Creating new file...");
            LogHelper.logMessage(SEGMENT_STRING);

            LayoutHelper.setupProgressBar(SEGMENT_STRING, (int) (totalPoints / POINT_LIMIT));
            // Per point the arrays hold 3 doubles, 5 bytes and 56 floats, and they are reused for
            // every block; the gaussian array alone is 56,000,000 floats, which is 224,000,000
            // bytes.
            double[] positions = new double[(int) POINT_LIMIT * 3];
            byte[] colours = new byte[(int) POINT_LIMIT * 5];
            float[] gaussian = new float[(int) POINT_LIMIT * 56];
            KPoint point;
            List<KPoint> points = new ArrayList<>();

            int count = 0;

            // Read the points and pass them to the engine in blocks
            for (FileInterface file : files) {
                file.reset();

                // Calibration is turned off for the second pass, so a source such as
                // SelectedPointsHandler processes the points it analysed in the first pass.
                file.setCalibrate(false);

                while (file.hasMorePoints() && !abort) {
                    pb = file.getNextPoint();
                    if (pb != null) {
                        point = pb.getTransformedPoint();
                        if (point != null) {
                            points.add(point);
                            // When a block fills, count is reused as the write index while the
                            // list is copied into the arrays.
                            if (++count == POINT_LIMIT) {
                                colourPoints(points);
                                count = 0;
                                for (KPoint p : points) {
                                    positions[count * 3 + 0] = p.x * processDetails.scale;
                                    positions[count * 3 + 1] = p.y * processDetails.scale;
                                    positions[count * 3 + 2] = p.z * processDetails.scale;
                                    // The five colour bytes per point are red, green, blue,
                                    // intensity and classification, in that order.
                                    colours[count * 5 + 0] = p.r;
                                    colours[count * 5 + 1] = p.g;
                                    colours[count * 5 + 2] = p.b;
                                    colours[count * 5 + 3] = p.intensity;
                                    colours[count * 5 + 4] = p.classification;
                                    if(p.gaussian != null) {
                                        System.arraycopy(p.gaussian, 0, gaussian, count * 56, 56);
                                    } else {
                                        // Zero-filling matters because the arrays are reused, so
                                        // without it a point lacking gaussian data would send the
                                        // previous block's values.
                                        Arrays.fill(gaussian, count * 56, count * 56 + 56, 0);
                                    }
                                    ++count;
                                }
                                // At this point count equals POINT_LIMIT.
                                XStreamEngineBridge.INSTANCE.addPoints(positions, colours, gaussian, count);
                                points.clear();
                                count = 0;
                                LayoutHelper.incrementProgressBar();
                            }
                        }
                    }
                }

                file.close();
            }

            // This sends the last partial block, so 2,500,000 points leave 500,000 here.
            if (count != 0) {
                colourPoints(points);
                count = 0;
                for (KPoint p : points) {
                    positions[count * 3 + 0] = p.x * processDetails.scale;
                    positions[count * 3 + 1] = p.y * processDetails.scale;
                    positions[count * 3 + 2] = p.z * processDetails.scale;
                    colours[count * 5 + 0] = p.r;
                    colours[count * 5 + 1] = p.g;
                    colours[count * 5 + 2] = p.b;
                    colours[count * 5 + 3] = p.intensity;
                    colours[count * 5 + 4] = p.classification;
                    if(p.gaussian != null) {
                        for(int i = 0; i < 56; ++i) {
                            gaussian[count * 56 + i] = p.gaussian[i];
                        }
                    } else {
                        Arrays.fill(gaussian, count * 56, count * 56 + 56, 0);
                    }
                    ++count;
                }
                XStreamEngineBridge.INSTANCE.addPoints(positions, colours, gaussian, count);
                points.clear();
            }

            // Stop here if aborted
            if (abort) {
                return;
            }
            
            XStreamEngineBridge.INSTANCE.indexVPC(processDetails.noiseFilter, processDetails.spacing, processDetails.scale);
            
            System.out.println("Indexing point cloud..");
            LogHelper.logMessage(FORMAT_STRING);
            LayoutHelper.setupProgressBar(FORMAT_STRING, 100);

            int val;
            int percentage = 0;
            while (true) {
                // Progress index 1 over index 0 gives the percentage, so 250 of 1,000 gives 25,
                // and the inner loop steps the bar up to that value.
                val = (int) (((double)XStreamEngineBridge.INSTANCE.getVPCProgress(1) / XStreamEngineBridge.INSTANCE.getVPCProgress(0)) * 100);
                for (; val != percentage; ++percentage) {

                    LayoutHelper.incrementProgressBar();

                }
                LogHelper.logMessage(
                        "(" + NumberFormat.getInstance().format(XStreamEngineBridge.INSTANCE.getVPCProgress(0)) + " / " + 
                        NumberFormat.getInstance().format(XStreamEngineBridge.INSTANCE.getVPCProgress(1)) + ") " +
                        percentage + "%\n");
                // Polling ends when progress index 2 reads 0, and otherwise waits one second
                // between polls.
                if (XStreamEngineBridge.INSTANCE.getVPCProgress(2) == 0) {
                    break;
                }
                Api.sleep(1000);

            }

            if (abort) {
                return;
            }

            // It is safe to load it now we have done this.
            try {
                // The first registered data handler that can read the new file opens it at the
                // saved position, using the openColour choice.
                ServiceTracker dataToolTracker = new ServiceTracker(context, 
                        DataObjectHandlerInterface.class.getName(), null);
                dataToolTracker.open();
                Object[] tools = dataToolTracker.getServices();

                if (tools != null) {
                    for (Object tool : tools) {
                        if (((DataObjectHandlerInterface) tool).canRead(outputFile)) {
                            ((DataObjectHandlerInterface) tool).createObjectWithProperties(
                                    new File[]{outputFile}, 
                                    LocationHelper.getSavedPosition(), 
                                    new Boolean(processDetails.openColour));
                            break;
                        }
                    }
                }

                dataToolTracker.close();

            } catch (Exception e) {
                LogHelper.logError(getClass(), e.getStackTrace());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Every input is closed here, including after early returns and exceptions.
            for (FileInterface file : files) {

                file.close();

            }
        }
    }

    // Colour a block of points from the colour cloud, when one is active
    private void colourPoints(List<KPoint> points) {
        if (colourCloud != null) {
            // The bundles hold the same KPoint objects as the list, so any change the colour cloud
            // makes through bundle.point is seen when the block is copied out.
            List<KPointBundle> bundles = new ArrayList<>();
            for (KPoint p : points) {
                KPointBundle bundle = new KPointBundle();
                bundle.point = p;
                bundles.add(bundle);
            }
            colourCloud.colourPoints(bundles, processDetails);
        }
    }

    private class PointCloudFilter extends FileFilter {

        @Override
        public boolean accept(File file) {
            String[] okFileExtensions = new String[]{"vpc","vpcr","vpcx"};

            for (String extension : okFileExtensions) {
                // Directories always pass, so the user can move between folders in the dialog.
                if (file.getName().toLowerCase().endsWith(extension) || file.isDirectory()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String getDescription() {
            return "Belteza Point Cloud (*.vpc, *.vpcr, *.vpcx)";
        }
    }

    private class DirFilter extends FileFilter {

        @Override
        public boolean accept(File file) {
            // Used in keep-names mode, where only a folder may be chosen.
            return file.isDirectory();
        }

        @Override
        public String getDescription() {
            return Language.getTranslatedText(LANGUAGE_FILE_NAME, "directories");
        }
    }
}

// Example: the host application's part. Starts the OSGi framework and the plug-in's Activator, registers the host's
// handler for Belteza point clouds, makes a reader for each input and generates a point cloud: headless into the output
// named after -o, else through the save dialog.
// Usage: GeneratorExample input... [-o output.vpcr]
package host;

import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.PointCloudDataHandler;
import com.belteza.pointcloud_generator.Activator;
import com.belteza.pointcloud_generator.FileInterface;
import com.belteza.pointcloud_generator.KDTreeGenerator;
import com.belteza.pointcloud_generator.ProcessDetails;
import com.belteza.pointcloud_generator.fileformats.ASCII;
import com.belteza.pointcloud_generator.fileformats.E57Java;
import com.belteza.pointcloud_generator.fileformats.Gaussian;
import com.belteza.pointcloud_generator.fileformats.LAS_Reader;
import com.belteza.pointcloud_generator.fileformats.LCC;
import com.belteza.pointcloud_generator.fileformats.LCC2;
import com.belteza.pointcloud_generator.fileformats.LGSx;
import com.belteza.pointcloud_generator.fileformats.PTS;
import com.belteza.pointcloud_generator.fileformats.PTX;
import com.belteza.pointcloud_generator.fileformats.RCP;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class GeneratorExample {

    public static void main(String[] args) throws Exception {
        // Felix keeps its bundle cache in a new temporary directory that is cleaned on first init,
        // so each run starts with an empty cache.
        Felix framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        // The context is taken only after start(), and the plug-in's Activator is started by hand
        // with it rather than installed as a bundle.
        BundleContext context = framework.getBundleContext();
        Activator activator = new Activator();
        activator.start(context);
        // The handler is registered with no service properties, after the Activator has started.
        context.registerService(DataObjectHandlerInterface.class, new PointCloudDataHandler(), null);

        ProcessDetails details = new ProcessDetails();
        List<FileInterface> files = new ArrayList<>();
        // Arguments are read in order, so inputs and -o may be mixed; a repeated -o keeps the last
        // name.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-o")) {
                // The pre-increment takes the next argument as the name and skips it, so -o must
                // be followed by a value.
                details.outputName = args[++i];
            } else {
                // Every argument that is not -o, or the value after it, becomes an input reader.
                files.add(reader(new File(args[i])));
            }
        }
        // The last flag is true only when an output name was given and is non-empty, so "-o
        // out.vpcr" gives true and generation runs headless.
        KDTreeGenerator generator = new KDTreeGenerator(context, files.toArray(new FileInterface[0]), details,
                !details.outputName.isEmpty());
        if (generator.filesPicked()) {
            generator.run();
        }

        // Shutdown runs in the reverse order of startup, and waitForStop(0) waits with no time
        // limit.
        activator.stop(context);
        framework.stop();
        framework.waitForStop(0);
    }

    /**
     * The first format whose supportsFile accepts the file wins, so the order of the checks
     * matters when several formats accept it; ASCII is returned for any file that no check
     * accepts.
     */
    private static FileInterface reader(File file) {
        if (E57Java.supportsFile(file)) {
            return new E57Java(file);
        } else if (Gaussian.supportsFile(file)) {
            return new Gaussian(file);
        } else if (LAS_Reader.supportsFile(file)) {
            return new LAS_Reader(file);
        } else if (LCC.supportsFile(file)) {
            return new LCC(file);
        } else if (LCC2.supportsFile(file)) {
            return new LCC2(file);
        } else if (LGSx.supportsFile(file)) {
            return new LGSx(file);
        } else if (PTS.supportsFile(file)) {
            return new PTS(file);
        } else if (PTX.supportsFile(file)) {
            return new PTX(file);
        } else if (RCP.supportsFile(file)) {
            return new RCP(file);
        }
        return new ASCII(file);
    }
}

/*
 * Checks that the built plug-in jar runs as an OSGi bundle. It starts an Apache Felix framework in
 * a temporary folder and installs the jar named by the bundle.jar system property. It then starts
 * and stops the bundle, checking its state, symbolic name and activator header along the way. The
 * framework is stopped whatever the outcome.
 */
package com.belteza.pointcloud_generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

class ActivatorIT {

    // What the host application exports to its plug-ins
    private static final String HOST_PACKAGES = "com.belteza.api,com.belteza.api.data,com.belteza.api.ui,"
            + "com.belteza.api.ui.helpers,com.belteza.api.xstreamengine,com.belteza.pointcloud_api,gov.nasa.worldwind.geom,"
            + "com.sun.jna;version=5.19.1,com.sun.jna.ptr;version=5.19.1,com.fasterxml.jackson.databind;version=2.23.0";

    @Test
    void bundleStartsAndStopsInTheFramework(@TempDir File storage) throws Exception {
        // The extra system packages are exported by the framework's system bundle, so the bundle's
        // imports of host and library packages can resolve without installing those bundles.
        Felix framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, storage.getPath(),
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES));
        framework.start();
        try {
            Bundle bundle = framework.getBundleContext().installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
            bundle.start();
            assertEquals(Bundle.ACTIVE, bundle.getState());
            assertEquals("com.belteza.pointcloud_generator", bundle.getSymbolicName());
            assertEquals(Activator.class.getName(), bundle.getHeaders().get(Constants.BUNDLE_ACTIVATOR));
            bundle.stop();
            // A stopped bundle goes back to RESOLVED, not INSTALLED, because its package wiring
            // stays in place.
            assertEquals(Bundle.RESOLVED, bundle.getState());
        } finally {
            framework.stop();
            // A timeout of 0 waits with no limit until the framework has fully stopped.
            framework.waitForStop(0);
        }
    }
}

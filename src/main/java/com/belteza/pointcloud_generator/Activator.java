/*
 * OSGi bundle activator whose start and stop hooks are empty, so loading the bundle does no setup
 * or teardown.
 */
package com.belteza.pointcloud_generator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }
}

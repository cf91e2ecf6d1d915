// Stand-in for the host application's handler of Belteza point clouds (.vpcr, .vpcx): it logs what it is asked to open.
package com.belteza.api.data;

import com.belteza.api.ui.helpers.LogHelper;

import java.io.File;

public class PointCloudDataHandler implements DataObjectHandlerInterface {

    @Override
    public boolean canRead(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".vpcr") || name.endsWith(".vpcx");
    }

    @Override
    public void createObjectWithProperties(File[] files, Object... properties) {
        for (File file : files) {
            LogHelper.logMessage("Opened point cloud " + file.getAbsolutePath());
        }
    }
}

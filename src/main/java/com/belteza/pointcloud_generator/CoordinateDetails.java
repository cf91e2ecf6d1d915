package com.belteza.pointcloud_generator;

import java.io.File;

/**
 * Stores the POJO details about the input coordinate system.
 */

public class CoordinateDetails {

    public String epsgCode = "4326";
    public File projFile;
}

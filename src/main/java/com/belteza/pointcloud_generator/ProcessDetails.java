/*
 * Plain mutable holder for processing options, with public fields read and written directly and
 * preset to the defaults shown.
 */
package com.belteza.pointcloud_generator;

/**
 * Stores the POJO details of the users input.
 */
public class ProcessDetails {

    public int egmShift = 0;
    
    public boolean combine = true;
    
    public boolean keepFileNames = true;

    public boolean useColourCloud = false;

    public boolean processHDR = true;
    
    public boolean saveIntensity = true;

    public boolean saveIStar = true;
    
    public boolean saveRangeImage = true;
    
    /**
     * Starts as an empty string rather than null.
     */
    public String outputName = "";
    
    public boolean openColour = false;
    
    public double noiseFilter = 0;
    
    public double spacing = 0.0;
    
    public double scale = 1.0;
    
    public int compressionMode = 0;
}

/*
 * Loads the native RCP library through JNA when the class first initialises and stores it in
 * INSTANCE.
 */
package com.belteza.pointcloud_generator.fileformats.RCPLibrary;

import com.sun.jna.Native;

public class RCPLibraryBridge {
	public static RCPLibraryIf INSTANCE;
	
    static{
        INSTANCE = Native.loadLibrary("lib/rcp/RCPLibrary", RCPLibraryIf.class);
    }
}

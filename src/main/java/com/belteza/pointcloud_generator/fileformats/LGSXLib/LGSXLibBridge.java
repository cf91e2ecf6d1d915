/*
 * Loads the native LGSx library through JNA once, when the class initialises.
 */
package com.belteza.pointcloud_generator.fileformats.LGSXLib;

import com.sun.jna.Native;

public class LGSXLibBridge {
	public static LGSXLibIf INSTANCE;
	
    static{
        INSTANCE = Native.loadLibrary("lib/lgsx/LGSxDLL", LGSXLibIf.class);
    }
}

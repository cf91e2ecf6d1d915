/*
 * Loads the native LCC library through JNA in the static initialiser and keeps it in the public
 * INSTANCE field.
 */
package com.belteza.pointcloud_generator.fileformats.LCCLib;

import com.sun.jna.Native;

public class LCCLibBridge {
	public static LCCLibIf INSTANCE;
	
	private static String getNative() {
        return "lib/lcc/LCC";
    }
	
	static{
		INSTANCE = Native.loadLibrary(getNative(), LCCLibIf.class);
	}
}

package com.belteza.pointcloud_generator.fileformats.LCCLib;

import com.sun.jna.Native;

public class LCCLibBridge {
	public static LCCLibIf INSTANCE;
	
	private static String getNative() {
        String libName = "lib/lcc/LCC";

        return libName;
    }
	
	static{
		INSTANCE = (LCCLibIf) Native.loadLibrary(getNative(), LCCLibIf.class);
	}
}

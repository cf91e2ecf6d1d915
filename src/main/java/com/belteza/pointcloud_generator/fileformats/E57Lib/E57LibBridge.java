/*
 * Loads the native E57 library through JNA once, when the class initialises, using a dylib path on
 * systems that Api.isWindowsOS reports as not Windows and another path otherwise.
 */
package com.belteza.pointcloud_generator.fileformats.E57Lib;

import com.sun.jna.Native;
import com.belteza.api.Api;

public class E57LibBridge {
	public static E57LibIf INSTANCE;
	
    private static String getNative() {
        String libName;
        if(!Api.isWindowsOS()) {
        	libName = "lib/e57/libE57Java.dylib";
        }else {
        	libName = "lib/e57/e57Java_x64";
        }

        return libName;
    }
    
    static{
    	INSTANCE = Native.loadLibrary(getNative(), E57LibIf.class);
    }
}

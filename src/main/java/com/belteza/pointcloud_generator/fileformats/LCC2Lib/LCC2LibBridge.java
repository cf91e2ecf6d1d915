/*
 * Loads the native GaussForge library through JNA at class initialisation and exposes it as the
 * shared INSTANCE.
 */
package com.belteza.pointcloud_generator.fileformats.LCC2Lib;

import com.sun.jna.Native;

public class LCC2LibBridge {
    public static LCC2LibIf INSTANCE;

    private static String getNative() {
        return "lib/lcc/GaussForge";
    }

    static {
        INSTANCE = Native.loadLibrary(getNative(), LCC2LibIf.class);
    }
}

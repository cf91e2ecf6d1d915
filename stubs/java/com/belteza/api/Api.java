// Stand-in for the host application's Api class (com.belteza.api): the few system helpers the plug-in calls.
package com.belteza.api;

import java.io.File;

public class Api {

    // The usable space in bytes of the folder's disk
    public static long getAvailableDiskSpace(File folder) {
        return folder.getUsableSpace();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isWindowsOS() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}

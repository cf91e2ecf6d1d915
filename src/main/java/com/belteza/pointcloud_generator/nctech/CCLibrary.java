/*
 * Binds the NCTech native library through JNA in the interface constant, so it loads when the
 * interface is first initialised; init takes an nctri path and process works on a flat point
 * buffer.
 */
package com.belteza.pointcloud_generator.nctech;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface CCLibrary extends Library{
	public static CCLibrary INSTANCE = Native.loadLibrary("lib/nctech/NCTechDLL", CCLibrary.class);
	
	public boolean init(String nctri);
	public void process(double[] inputPoints, byte[] results, int size, boolean processHDR, boolean saveIntensity, boolean saveIStar, boolean saveRangeImage);
}

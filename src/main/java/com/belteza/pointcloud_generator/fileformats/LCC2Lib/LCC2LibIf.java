/*
 * JNA mapping for reading LCC points; unlike LCCLibIf, OpenLCCFile also takes the path length.
 */
package com.belteza.pointcloud_generator.fileformats.LCC2Lib;

import com.sun.jna.Library;

public interface LCC2LibIf extends Library {
	long OpenLCCFile(String filePath, int filePathLength);

	void ReadPointData(double[] vertex, float[] gaussian, int count);

	void CloseLCCFile();
}

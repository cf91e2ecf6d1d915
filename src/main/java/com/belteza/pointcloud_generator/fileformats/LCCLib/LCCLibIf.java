/*
 * JNA mapping that opens an LCC file, fills caller-allocated vertex and gaussian arrays, closes
 * the file and fills a bounds array.
 */
package com.belteza.pointcloud_generator.fileformats.LCCLib;

import com.sun.jna.Library;

public interface LCCLibIf extends Library {
	long OpenLCCFile(String filePath);

	void ReadPointData(double[] vertex, float[] gaussian, int count);

	void CloseLCCFile();

	void GetBounds(double[] bounds);
}

/*
 * JNA mapping that reads vertices as doubles and colours as bytes into caller-allocated arrays,
 * with a bounds query.
 */
package com.belteza.pointcloud_generator.fileformats.LGSXLib;

import com.sun.jna.Library;

public interface LGSXLibIf extends Library {
	long openFile(String filepath);

	void readPoints(double[] vertex, byte[] colour, int count);

	void closeFile();

	void getBounds(double[] bounds);
}

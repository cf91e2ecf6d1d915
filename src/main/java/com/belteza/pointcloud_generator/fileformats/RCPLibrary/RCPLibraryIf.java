/*
 * Same calls as the LGSX mapping without getBounds: open a file, read vertex and colour arrays,
 * close.
 */
package com.belteza.pointcloud_generator.fileformats.RCPLibrary;

import com.sun.jna.Library;

public interface RCPLibraryIf extends Library {
	long openFile(String filepath);

	void readPoints(double[] vertex, byte[] colour, int count);

	void closeFile();
}

package com.belteza.pointcloud_generator.fileformats.RCPLibrary;

import com.sun.jna.Library;

public interface RCPLibraryIf extends Library {
	long openFile(String filepath);

	void readPoints(double[] result, byte[] intensity, int count);

	void closeFile();
}

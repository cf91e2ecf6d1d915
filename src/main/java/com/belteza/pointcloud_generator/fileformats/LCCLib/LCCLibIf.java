package com.belteza.pointcloud_generator.fileformats.LCCLib;

import com.sun.jna.Library;

public interface LCCLibIf extends Library {
	long OpenLCCFile(String filePath);

	void ReadPointData(double[] result, float[] intensity, int count);

	void CloseLCCFile();

	void GetBounds(double[] bounds);
}

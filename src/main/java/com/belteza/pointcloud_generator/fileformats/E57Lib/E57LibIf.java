/*
 * JNA mapping of the native E57 functions: openFile takes a path, getPointData fills five output
 * references, and freeMemory takes five pointers in the same order, named to match.
 */
package com.belteza.pointcloud_generator.fileformats.E57Lib;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public interface E57LibIf extends Library {
	public long openFile(String filepath);
	
	public int getPointData(PointerByReference points,
							PointerByReference colour,
							PointerByReference intensity,
							PointerByReference translation,
							PointerByReference rotation);
	
	public void freeMemory(Pointer points,
							Pointer colour,
							Pointer intensity,
							Pointer translation,
							Pointer rotation);
	
	public void closeFile();
}

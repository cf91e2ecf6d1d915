/*
 * Reads an E57 point cloud through a native library called with JNA, and returns one KPointBundle
 * per call with its coordinates, colour, intensity and scan pose. The constructor opens the file
 * only to learn the point count and then closes it again; the first getNextPoint opens it again.
 * The library supplies points in blocks. getPointData fills native buffers, and pointsRead counts
 * what is left of the current block; when it reaches zero, the old buffers are freed and the next
 * block is fetched. The bridge calls take no file handle, so open, read and close act on state
 * that the bridge itself holds.
 */
package com.belteza.pointcloud_generator.fileformats;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_api.PointCalibrator;
import com.belteza.pointcloud_generator.FileInterface;
import com.belteza.pointcloud_generator.fileformats.E57Lib.E57LibBridge;

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.io.File;

public class E57Java implements FileInterface {
	private final File file;

	private long pointCount = 0;

	/**
	 * Points returned since the file was last opened; a value of zero tells getNextPoint to reopen
	 * the file.
	 */
	private long currentPoint = 0;


	/**
	 * Points still unread in the current native block; it counts down and also serves as the index
	 * of the next point.
	 */
	private int pointsRead = 0;
	
	/**
	 * Out-parameters that getPointData fills with the addresses of native buffers.
	 */
	private final PointerByReference vertexByRef = new PointerByReference();
	private final PointerByReference colourByRef = new PointerByReference();
	private final PointerByReference intensityByRef = new PointerByReference();
	private final PointerByReference translationByRef = new PointerByReference();
	private final PointerByReference rotationByRef = new PointerByReference();
	
	private Pointer vertexPointer;
	private Pointer colourPointer;
	private Pointer intensityPointer;
	private Pointer translationPointer;
	private Pointer rotationPointer;
	
	private boolean calibrate = true;

	private PointCalibrator calibrator = new PointCalibrator(false);

	public E57Java(File file) {
		this.file = file;

		pointCount = E57LibBridge.INSTANCE.openFile(file.getAbsolutePath());
		// Closes at once, so no native file stays open until points are requested.
		close();
	}

	public void setCalibrate(boolean onOff) {
		calibrate = onOff;
	}

	public double[] getBoundingBox() {
		return calibrator.getBoundingBox();
	}

	public static boolean supportsFile(File file) {
		return file.getName().toLowerCase().endsWith(".e57");
	}

	public long getPointCount() {
		return pointCount;
	}

	private void freeMemory() {
		// A non-null vertexPointer means a block is held; setting it to null stops the same
		// buffers from being freed a second time.
		if (vertexPointer!=null) {
			E57LibBridge.INSTANCE.freeMemory(vertexPointer, colourPointer, intensityPointer, translationPointer, rotationPointer);
			vertexPointer = null;
			colourPointer = null;
			intensityPointer = null;
		}
	}
	/**
	 * Does not check hasMorePoints, so callers must stop asking once it returns false.
	 */
	public KPointBundle getNextPoint() {
		if (currentPoint == 0) {
			E57LibBridge.INSTANCE.openFile(file.getAbsolutePath());
		}
		
		if (pointsRead == 0) {
			freeMemory();
			pointsRead = E57LibBridge.INSTANCE.getPointData(vertexByRef, colourByRef, intensityByRef, translationByRef, rotationByRef);
			vertexPointer = vertexByRef.getValue();
			colourPointer = colourByRef.getValue();
			intensityPointer = intensityByRef.getValue();
			rotationPointer = rotationByRef.getValue();
			translationPointer = translationByRef.getValue();
		}

		currentPoint++;
		// Decremented before indexing, so each block is read from its last point back to its
		// first: a block of 4 points gives indices 3, 2, 1, 0.
		pointsRead--;
		KPointBundle pointBundle = new KPointBundle();
		KPoint kpoint = new KPoint();
		// Vertices are packed as three doubles per point, so with 8-byte doubles the x of block
		// index 2 sits at byte 8 * 6 = 48.
		kpoint.x = vertexPointer.getDouble(Native.getNativeSize(Double.TYPE) * (((pointsRead*3)+0)));
		kpoint.y = vertexPointer.getDouble(Native.getNativeSize(Double.TYPE) * (((pointsRead*3)+1)));
		kpoint.z = vertexPointer.getDouble(Native.getNativeSize(Double.TYPE) * (((pointsRead*3)+2)));
		// Colours take three bytes per point and are read as unsigned, so 0xFF becomes 255 and not
		// -1; intensity is one float per point.
		kpoint.raw_r = Byte.toUnsignedInt(colourPointer.getByte(Native.getNativeSize(Byte.TYPE) * (((pointsRead*3+0)))));
		kpoint.raw_g = Byte.toUnsignedInt(colourPointer.getByte(Native.getNativeSize(Byte.TYPE) * (((pointsRead*3+1)))));
		kpoint.raw_b = Byte.toUnsignedInt(colourPointer.getByte(Native.getNativeSize(Byte.TYPE) * (((pointsRead*3+2)))));
		kpoint.raw_intensity = intensityPointer.getFloat(Native.getNativeSize(Float.TYPE) * pointsRead);
		pointBundle.point = kpoint;

			// The block's rotation is four doubles; when all four are zero, no Quaternion is set
			// on the bundle.
			if (rotationPointer.getDouble(Native.getNativeSize(Double.TYPE)*0) == 0 && 
					rotationPointer.getDouble(Native.getNativeSize(Double.TYPE)*1) == 0 && 
					rotationPointer.getDouble(Native.getNativeSize(Double.TYPE)*2) == 0 && 
					rotationPointer.getDouble(Native.getNativeSize(Double.TYPE)*3) == 0) {
			
			} else {
				pointBundle.rotation = new Quaternion(rotationPointer.getDouble(Native.getNativeSize(Double.TYPE)*0), rotationPointer.getDouble(Native.getNativeSize(Double.TYPE)*1), rotationPointer.getDouble(Native.getNativeSize(Double.TYPE)*2), rotationPointer.getDouble(Native.getNativeSize(Double.TYPE)*3));
			}
		// The translation is three doubles for the whole block and is set on every bundle, even
		// when it is all zeros.
		pointBundle.translation = new Vec4(translationPointer.getDouble(Native.getNativeSize(Double.TYPE)*0), translationPointer.getDouble(Native.getNativeSize(Double.TYPE)*1), translationPointer.getDouble(Native.getNativeSize(Double.TYPE)*2));
		if (calibrate) {
			calibrator.analysePoint(pointBundle);
		} else {
			calibrator.processPoint(pointBundle);
		}

		return pointBundle;
	}

	public boolean hasMorePoints() {
		return (currentPoint < pointCount);
	}

	public boolean isGaussian() {
		return false;
	}

	public String getFileName() {
		String name = file.getName();
		int pos = name.lastIndexOf(".");
		if (pos > 0) {
			name = name.substring(0, pos);
		}
		return name;

	}

	/**
	 * Setting currentPoint and pointsRead to zero makes the next getNextPoint reopen the file and
	 * fetch a fresh block, and this is how reset restarts reading.
	 */
	public void close() {
		freeMemory();
		E57LibBridge.INSTANCE.closeFile();
		currentPoint = 0;
		pointsRead = 0;
	}

	public void reset() {
		close();
	}

}

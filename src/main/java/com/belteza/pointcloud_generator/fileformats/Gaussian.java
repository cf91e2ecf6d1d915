/*
 * Reads Gaussian splat files (.ply or .spz) through a native bridge and returns one KPointBundle
 * per call, holding a position and 56 floats of data for each splat. Data is fetched in blocks of
 * up to MAX_READ points into shared arrays. currentBuffer moves through each block while
 * currentPoint tracks progress through the file. A point with a NaN coordinate comes back as null,
 * but it still advances both counters.
 */
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_api.PointCalibrator;
import com.belteza.pointcloud_generator.FileInterface;

import java.io.File;

public class Gaussian implements FileInterface {

	private final File file;

	private long pointCount = 0;

	private long currentPoint = 0;

	private int bufferCount = 0;

	private int currentBuffer = 0;
	private static final int MAX_READ = 10000;

	/**
	 * Static, so every Gaussian instance shares these arrays, which hold three doubles and 56
	 * floats per point.
	 */
	private static final double[] vertex = new double[3 * MAX_READ];
	private static final float[] gaussian = new float[56 * MAX_READ];

	private boolean calibrate = true;

	private final PointCalibrator calibrator = new PointCalibrator(false);

	public Gaussian(File file) {
		this.file = file;
		pointCount = XStreamEngineBridge.INSTANCE.OpenGaussianFile(file.getAbsolutePath(), file.getAbsolutePath().length());

		// reset opens the file a second time and reloads the count from that call.
		reset();
	}

	@Override
	public boolean isGaussian() {
		return true;
	}

	public static boolean supportsFile(File file) {
		return file.getName().toLowerCase().endsWith(".ply") || file.getName().toLowerCase().endsWith(".spz");
	}

	private void readBlock() {
		// A new block is read only after the current one is used up; with 25000 points, reads of
		// 10000, 10000 and 5000 follow, each starting at currentPoint.
		if (currentBuffer == bufferCount) {
			int read = MAX_READ;
			if (read > (pointCount - currentPoint)) {
				read = (int)(pointCount - currentPoint);
			}
			XStreamEngineBridge.INSTANCE.ReadGaussianData((int)currentPoint, read, vertex, gaussian);
			bufferCount = read;
			currentBuffer = 0;
		}
	}

	public long getPointCount() {
		return pointCount;
	}

	/**
	 * Return true if any of the point's coordinates is invalid
	 * @param p
	 */
	private boolean invalidPoint(KPoint p) {
		return (Double.isNaN(p.x) ||  Double.isNaN(p.y) || Double.isNaN(p.z));
	}

	public KPointBundle getNextPoint() {
		readBlock();
		KPointBundle b = new KPointBundle();
		b.point = new KPoint();
		b.point.x = vertex[currentBuffer * 3 + 0];
		b.point.y = vertex[currentBuffer * 3 + 1];
		b.point.z = vertex[currentBuffer * 3 + 2];

		// The point's 56 values are copied into a new array, so the next block read does not
		// overwrite them in the returned point.
		b.point.gaussian = new float[56];
		for (int i = 0; i < 56; i++) {
			b.point.gaussian[i] = gaussian[currentBuffer * 56 + i]; 
		}

		if (invalidPoint(b.point)) {
			// Don't process the point
			b = null;
		} else {
			if (calibrate) {
				calibrator.analysePoint(b);
			} else {
				calibrator.processPoint(b);
			}
		}

		// Both counters advance even when the point was dropped, so hasMorePoints still reaches
		// the end and the next call reads the following slot.
		currentBuffer++;
		currentPoint++;
		return b;
	}

	public boolean hasMorePoints() {
		return (currentPoint < pointCount);
	}

	public String getFileName() {
		String name = file.getName();
		int pos = name.lastIndexOf(".");
		if (pos > 0) {
			name = name.substring(0, pos);
		}
		return name;

	}

	@Override
	public void close() {
		XStreamEngineBridge.INSTANCE.CloseGaussianFile();
	}

	@Override
	public void reset() {
		// Setting bufferCount and currentBuffer to zero makes the next getNextPoint read a fresh
		// block from the start of the file.
		currentBuffer = 0;
		currentPoint = 0;
		bufferCount = 0;
		pointCount = XStreamEngineBridge.INSTANCE.OpenGaussianFile(file.getAbsolutePath(), file.getAbsolutePath().length());
	}

	@Override
	public void setCalibrate(boolean onOff) {
		this.calibrate = onOff;
	}

	@Override
	public double[] getBoundingBox() {
		return calibrator.getBoundingBox();
	}

}

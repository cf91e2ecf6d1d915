/*
 * Reads a text point cloud in which each line holds x, y and z, then optional colour, intensity
 * and classification values, and returns one KPointBundle per call. The constructor counts the
 * lines to get the point count and then opens a reader. getNextPoint reads lines from that reader
 * and advances pointNo, and hasMorePoints compares pointNo with the count. Each parsed point goes
 * to a PointCalibrator, and getBoundingBox reads its result from the same calibrator.
 */
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.pointcloud_api.KPoint;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_api.PointCalibrator;
import com.belteza.pointcloud_generator.FileInterface;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.StringTokenizer;

public class ASCII implements FileInterface {

	/**
	 * Number of lines in the file, used as the upper limit on points; lines that are skipped while
	 * reading still count toward it.
	 */
	private long pointCount = 0;
	private File file;
	private BufferedReader br;
	private long pointNo = 0;
	
	public static final int MODE_RGB_INTENSITY = 0;
	public static final int MODE_INTENSITY_RGB = 1;
	/**
	 * Static, so a setMode call changes parsing for every instance, including readers already
	 * open.
	 */
	private static int mode = MODE_RGB_INTENSITY;
	private boolean calibrate = true;
	
	private PointCalibrator calibrator = new PointCalibrator(false);

	public ASCII(File file) {
		this.file = file;

		// get point count
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			try {
				byte[] buffer = new byte[1024];
				int readChars;
				byte last = '\n';
				pointCount = 0;
				// Counts raw '\n' bytes, so a CRLF line counts once; an empty file never enters
				// the loop, last stays '\n' and the count stays 0.
				while ((readChars = is.read(buffer)) != -1) {
					for (int i = 0; i < readChars; i++) {
						if (buffer[i] == '\n') {
							pointCount++;
						}
					}
					last = buffer[readChars - 1];
				}
				// a last line without a newline
				if (last != '\n') {
					pointCount++;
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		reset();
	}

	@Override
	public boolean isGaussian() {
		return false;
	}

	public void setCalibrate(boolean onOff) {
		calibrate = onOff;
	}

	public double[] getBoundingBox() {
		return calibrator.getBoundingBox();
	}
	
	public static void setMode(int colourMode) {
		mode = colourMode;
	}

	/**
	 * Closes any earlier reader before opening a new one, so calling reset partway through
	 * restarts at the first line.
	 */
	public void reset() {
		try {
			pointNo = 0;
			close();
			br = new BufferedReader(new FileReader(file));
		} catch (Exception e) {
			LogHelper.logError(getClass(), e.getStackTrace());
		}
	}

	public String getFileName() {
		String name = file.getName();
		// pos > 0 keeps a name that starts with a dot whole, and only the last extension is
		// removed, so "a.b.txt" becomes "a.b".
		int pos = name.lastIndexOf(".");
		if (pos > 0) {
			name = name.substring(0, pos);
		}
		return name;
	}

	public long getPointCount() {
		return pointCount;
	}

	public KPointBundle getNextPoint() {
		KPoint point = new KPoint();
		if (!hasMorePoints()) {
			return null;
		}
		try {
			float i = 0;
			float r = 0;
			float g = 0;
			float b = 0;
			int c = 0;
			double x = 0;
			double y = 0;
			double z = 0;

			String line = "";
			// A tokenizer on an empty line has zero tokens, so at least one line is always read;
			// lines with fewer than three fields are skipped without advancing pointNo.
			StringTokenizer st = new StringTokenizer(line);
			while (st.countTokens() < 3) {
				line = br.readLine();
				if (line == null) {
					// end of file: skipped lines were counted as points
					pointNo = pointCount;
					return null;
				}
				// Spaces, tabs, commas and semicolons all separate fields, so "1,2,3" and "1 2 3"
				// parse the same way.
				st = new StringTokenizer(line, " \t\n\r\f,;");
			}

			int cnt = st.countTokens();
			if (cnt >= 3) {
				x = new Double(st.nextToken());
				y = new Double(st.nextToken());
				z = new Double(st.nextToken());

				// Example: "1 2 3 255 128 0 0.5 2" gives r=255, g=128, b=0, i=0.5 and class 2; "1
				// 2 3 255 128" leaves only one token after r, so 128 is ignored and g=b=i=255.
				if (mode == MODE_RGB_INTENSITY) {
					if (st.hasMoreTokens()) {
						r = new Float(st.nextToken());
						g = r;
						b = r;
						i = r;
						if (st.countTokens() >= 2) {
							g = new Float(st.nextToken());
							b = new Float(st.nextToken());
							if (st.hasMoreTokens()) {
								i = new Float(st.nextToken());
							}
							if (st.hasMoreTokens()) {
								try {
									// A classification that is not an integer is ignored, and c
									// stays 0.
									c = new Integer(st.nextToken());
								} catch (Exception e) {

								}
							}
						}
					}
				} else {
					// INTENSITY R G B etc...
					if (st.hasMoreTokens()) {
						// Example: "1 2 3 0.7 10 20 30" gives i=0.7 and r,g,b = 10,20,30; "1 2 3
						// 0.7 10 20" has fewer than three tokens left, so r=g=b=0.7.
						i = new Float(st.nextToken());
						r = i;
						g = i;
						b = i;
						if (st.countTokens() >= 3) {
							r = new Float(st.nextToken());
							g = new Float(st.nextToken());
							b = new Float(st.nextToken());
							if (st.hasMoreTokens()) {
								try {
									c = new Integer(st.nextToken());
								} catch (Exception e) {

								}
							}
						}
					}
				}
			}
			point.x = x;
			point.y = y;
			point.z = z;
			point.raw_r = r;
			point.raw_g = g;
			point.raw_b = b;
			point.raw_intensity = i;
			// The cast keeps only the low 8 bits, so a class of 200 is stored as -56.
			point.classification = (byte) c;
		} catch (Exception e) {
			// A number that cannot be parsed in x, y or z ends up here, and the caller gets null.
			LogHelper.logError(getClass(), e.getStackTrace());
			// a line that is not a point is skipped
			pointNo++;
			return null;
		}

		pointNo++;
		KPointBundle b = new KPointBundle();
		b.point = point;
		if (calibrate) {
			calibrator.analysePoint(b);
		} else {
			calibrator.processPoint(b);
		}
		return b;
	}

	public boolean hasMorePoints() {
		return (pointNo < getPointCount());
	}

	public void close() {
		if (br != null) {
			try {
				br.close();
			} catch (Exception e) {
				LogHelper.logError(getClass(), e.getStackTrace());
			}
		}
	}

}

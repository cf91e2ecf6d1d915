// Stand-in for the host application's native engine (com.belteza.api.xstreamengine): plain Java that writes what it is
// given as text, so that a run can be checked. The file: a header line "version pointCount minX minY minZ maxX maxY maxZ
// spacing", one line a point "x y z r g b intensity classification" (bytes as 0-255, then the 56 gaussian values for the
// gaussian versions 21 and 31), and the index line "noiseFilter spacing scale". The cloud last indexed stays loaded, all
// of it selected. Gaussian splat files: binary little-endian PLY with float vertex properties; SPZ is not decoded.
package com.belteza.api.xstreamengine;

import com.sun.jna.WString;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XStreamEngineBridge implements XStreamEngineIf {

    public static final XStreamEngineIf INSTANCE = new XStreamEngineBridge();

    private static final int GAUSSIAN_VALUES = 56;

    private record StoredPoint(double[] position, byte[] colour, float[] gaussian) {
    }

    // The cloud being written, null when none is
    private PrintWriter writer;
    private File file;
    private boolean gaussianVersion;
    private long total;
    private List<StoredPoint> building = new ArrayList<>();
    private List<StoredPoint> selected = new ArrayList<>();

    // The open gaussian splat file
    private RandomAccessFile gaussianFile;
    private long gaussianDataStart;
    private List<String> gaussianProperties;

    @Override
    public synchronized void createVPC(WString path, double[] bounds, long pointCount, String guid, int version, float spacing) {
        try {
            file = new File(path.toString());
            writer = new PrintWriter(file, "UTF-8");
            gaussianVersion = version == 21 || version == 31;
            total = pointCount;
            building = new ArrayList<>();
            writer.println(version + " " + pointCount + " " + bounds[0] + " " + bounds[1] + " " + bounds[2] + " "
                    + bounds[3] + " " + bounds[4] + " " + bounds[5] + " " + spacing);
        } catch (Exception e) {
            e.printStackTrace();
            writer = null;
        }
    }

    @Override
    public synchronized void addPoints(double[] positions, byte[] colours, float[] gaussian, int count) {
        if (writer == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            StoredPoint point = new StoredPoint(Arrays.copyOfRange(positions, i * 3, i * 3 + 3),
                    Arrays.copyOfRange(colours, i * 5, i * 5 + 5),
                    gaussianVersion ? Arrays.copyOfRange(gaussian, i * GAUSSIAN_VALUES, (i + 1) * GAUSSIAN_VALUES) : null);
            StringBuilder line = new StringBuilder();
            line.append(point.position[0]).append(' ').append(point.position[1]).append(' ').append(point.position[2]);
            for (byte value : point.colour) {
                line.append(' ').append(Byte.toUnsignedInt(value));
            }
            if (point.gaussian != null) {
                for (float value : point.gaussian) {
                    line.append(' ').append(value);
                }
            }
            writer.println(line);
            building.add(point);
        }
    }

    @Override
    public synchronized void indexVPC(double noiseFilter, double spacing, double scale) {
        if (writer != null) {
            writer.println(noiseFilter + " " + spacing + " " + scale);
            writer.close();
            writer = null;
            selected = building;
        }
    }

    // 0: the points to index, 1: the points done, 2: 1 while a cloud is being built, else 0
    @Override
    public synchronized long getVPCProgress(int item) {
        switch (item) {
            case 0:
                return total;
            case 1:
                return building.size();
            default:
                return writer != null ? 1 : 0;
        }
    }

    // Drops a cloud not yet indexed
    @Override
    public synchronized void cancelVPC() {
        if (writer != null) {
            writer.close();
            writer = null;
            file.delete();
        }
    }

    @Override
    public synchronized long getSelectedPointsCount() {
        return selected.size();
    }

    @Override
    public synchronized void getSelectedPoints(double[] positions, byte[] colours, float[] gaussian, long start, long count) {
        for (int i = 0; i < count && start + i < selected.size(); i++) {
            StoredPoint point = selected.get((int) (start + i));
            System.arraycopy(point.position, 0, positions, i * 3, 3);
            System.arraycopy(point.colour, 0, colours, i * 5, 5);
            if (point.gaussian != null) {
                System.arraycopy(point.gaussian, 0, gaussian, i * GAUSSIAN_VALUES, GAUSSIAN_VALUES);
            }
        }
    }

    // Reads the PLY header; the vertex element must come first. Returns the vertex count, 0 for a file it cannot read.
    @Override
    public synchronized long OpenGaussianFile(String path, int pathLength) {
        CloseGaussianFile();
        try {
            RandomAccessFile in = new RandomAccessFile(path, "r");
            List<String> properties = new ArrayList<>();
            long count = 0;
            boolean vertexElement = false;
            String line = in.readLine();
            if (!"ply".equals(line)) {
                in.close();
                return 0;
            }
            while ((line = in.readLine()) != null && !line.trim().equals("end_header")) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("format") && !words[1].equals("binary_little_endian")) {
                    in.close();
                    return 0;
                } else if (words[0].equals("element")) {
                    vertexElement = words[1].equals("vertex");
                    if (vertexElement) {
                        count = Long.parseLong(words[2]);
                    }
                } else if (words[0].equals("property") && vertexElement) {
                    properties.add(words[words.length - 1]);
                }
            }
            gaussianFile = in;
            gaussianDataStart = in.getFilePointer();
            gaussianProperties = properties;
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // x y z to vertex, the normals skipped, the other values in file order to values
    @Override
    public synchronized void ReadGaussianData(int start, int count, double[] vertex, float[] values) {
        try {
            int stride = gaussianProperties.size() * Float.BYTES;
            byte[] block = new byte[count * stride];
            gaussianFile.seek(gaussianDataStart + (long) start * stride);
            gaussianFile.readFully(block);
            ByteBuffer data = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < count; i++) {
                int value = 0;
                for (String property : gaussianProperties) {
                    float number = data.getFloat();
                    switch (property) {
                        case "x":
                            vertex[i * 3] = number;
                            break;
                        case "y":
                            vertex[i * 3 + 1] = number;
                            break;
                        case "z":
                            vertex[i * 3 + 2] = number;
                            break;
                        case "nx":
                        case "ny":
                        case "nz":
                            break;
                        default:
                            if (value < GAUSSIAN_VALUES) {
                                values[i * GAUSSIAN_VALUES + value++] = number;
                            }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void CloseGaussianFile() {
        try {
            if (gaussianFile != null) {
                gaussianFile.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        gaussianFile = null;
    }
}

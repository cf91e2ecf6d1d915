// Stand-in for the host application's native engine interface (com.belteza.api.xstreamengine): the calls the plug-in makes.
package com.belteza.api.xstreamengine;

import com.sun.jna.WString;

public interface XStreamEngineIf {

    public void createVPC(WString path, double[] bounds, long pointCount, String guid, int version, float spacing);

    public void addPoints(double[] positions, byte[] colours, float[] gaussian, int count);

    public void indexVPC(double noiseFilter, double spacing, double scale);

    public long getVPCProgress(int item);

    public void cancelVPC();

    public long getSelectedPointsCount();

    public void getSelectedPoints(double[] positions, byte[] colours, float[] gaussian, long start, long count);

    public long OpenGaussianFile(String path, int pathLength);

    public void ReadGaussianData(int start, int count, double[] vertex, float[] values);

    public void CloseGaussianFile();
}

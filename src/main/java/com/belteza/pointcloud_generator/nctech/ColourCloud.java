/*
 * Lets the user pick one .nctri file through a shared chooser, passes that path to the native
 * NCTech library, then sends points through the library and takes back their colour and intensity.
 * The constructor shows the dialog and stores the path only when the user approves. activate hands
 * the path to init and returns false without calling it when no file was chosen. colourPoints
 * packs the points into flat arrays, calls process, and writes the returned bytes back into the
 * same point objects.
 */
package com.belteza.pointcloud_generator.nctech;

import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.pointcloud_api.KPointBundle;
import com.belteza.pointcloud_generator.ProcessDetails;

import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class ColourCloud {
	private String fileString;
	private static final BeltezaFileChooser colourCloudChooser;
	
	static {
		colourCloudChooser = new BeltezaFileChooser(".nctri", ColourCloud.class);
		colourCloudChooser.setMultiSelectionEnabled(false);
		colourCloudChooser.setFileFilter(new NctriFileFilter());
	}
	
    private static class NctriFileFilter extends FileFilter{
        @Override
        public boolean accept(File file) {
        	String[] okFileExtensions = {"nctri"};
        	for (String extension : okFileExtensions){
        		// A name only has to end in nctri, in any letter case, and directories always pass
        		// so the user can browse into them.
        		if (file.getName().toLowerCase().endsWith(extension) || file.isDirectory()) {
        			return true;
        		}
        	}
        	return false;        	
        }

        @Override
        public String getDescription() {
            return "NCTech iSTAR (*.nctri)";
        }
    }
	
	public ColourCloud() {
		// If the dialog is cancelled or fails, fileString stays null and activate will return
		// false.
		int returnVal = colourCloudChooser.showOpenDialog(LayoutHelper.getMainFrame());
        if(returnVal == JFileChooser.APPROVE_OPTION) {
        	fileString = colourCloudChooser.getSelectedFile().getAbsolutePath();
        }
	}
	
	public boolean activate() {
		if(fileString != null) {
			return CCLibrary.INSTANCE.init(fileString);
		}else {
			return false;
		}
	}
	
	/**
	 * Calls on the same instance run one at a time; the lock is held per object, not per native
	 * library.
	 */
	public synchronized void colourPoints(List<KPointBundle> points, ProcessDetails processDetails) {
    	double[] vertices = new double[points.size()*3];
    	// Each point takes three doubles and four bytes (r, g, b, intensity). For example, 10
    	// points give a 30-element vertex array and a 40-byte colour array.
    	byte[] colours = new byte[points.size()*4];
    	int counter = 0;
    	for(KPointBundle point:points) {
    		vertices[counter*3] = point.point.x;
    		vertices[counter*3+1] = point.point.y;
    		vertices[counter*3+2] = point.point.z;
    		colours[counter*4] = point.point.r;
    		colours[counter*4+1] = point.point.g;
    		colours[counter*4+2] = point.point.b;
    		colours[counter*4+3] = point.point.intensity;
    		counter++;
    	}
    	CCLibrary.INSTANCE.process(vertices, colours, points.size(), processDetails.processHDR, processDetails.saveIntensity, processDetails.saveIStar, processDetails.saveRangeImage);
    	// The second pass assumes the list iterates in the same order as the first, so each point
    	// reads back its own four-byte slot.
    	counter =0;
    	for(KPointBundle point:points) {
    		point.point.r = colours[counter*4];
    		point.point.g = colours[counter*4+1];
    		point.point.b = colours[counter*4+2];
    		point.point.intensity = colours[counter*4+3];
    		counter++;
    	}
	}
}

// Stand-in for the host application's LocationHelper (com.belteza.api.ui.helpers): the saved position new objects are placed at.
package com.belteza.api.ui.helpers;

public class LocationHelper {

    public static double[] getSavedPosition() {
        return new double[3];
    }
}

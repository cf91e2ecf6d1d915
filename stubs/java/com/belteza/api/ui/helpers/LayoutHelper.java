// Stand-in for the host application's LayoutHelper (com.belteza.api.ui.helpers): no main window and no progress bar.
package com.belteza.api.ui.helpers;

import javax.swing.JFrame;

public class LayoutHelper {

    // The host's main window; the stand-in has none, so dialogs centre on the screen
    public static JFrame getMainFrame() {
        return null;
    }

    public static void setupProgressBar(String text, int max) {
    }

    public static void incrementProgressBar() {
    }
}

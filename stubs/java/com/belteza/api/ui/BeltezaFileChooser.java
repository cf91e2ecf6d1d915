// Stand-in for the host application's file chooser (com.belteza.api.ui): a plain JFileChooser.
package com.belteza.api.ui;

import javax.swing.JFileChooser;

public class BeltezaFileChooser extends JFileChooser {

    public BeltezaFileChooser(String extension, Class<?> owner) {
        super();
    }
}

// Stand-in for the host application's Language class (com.belteza.api): texts from a plug-in's language file.
package com.belteza.api;

import java.io.InputStream;
import java.util.Properties;

public class Language {

    // The text for key in the language file named file (file.properties on the class path); the key itself when it has none
    public static String getTranslatedText(String file, String key) {
        Properties texts = new Properties();
        try (InputStream in = Language.class.getResourceAsStream("/" + file + ".properties")) {
            if (in != null) {
                texts.load(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return texts.getProperty(key, key);
    }
}

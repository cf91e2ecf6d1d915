// Stand-in for the host application's log (com.belteza.api.ui.helpers): messages to standard output, errors to standard error.
package com.belteza.api.ui.helpers;

public class LogHelper {

    public static void logMessage(String message) {
        System.out.println(message);
    }

    public static void logError(Class<?> source, StackTraceElement[] stackTrace) {
        System.err.println("Error in " + source.getName());
        for (StackTraceElement element : stackTrace) {
            System.err.println("\tat " + element);
        }
    }
}

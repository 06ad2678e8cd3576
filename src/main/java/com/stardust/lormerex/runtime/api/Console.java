package com.stardust.lormerex.runtime.api;

/**
 * A script console: prints each line to standard output.
 */
public class Console {
    public void log(String message) {
        System.out.println(message);
    }

    public void error(String message) {
        // Errors also go to standard output, not standard error.
        System.out.println(message);
    }
}

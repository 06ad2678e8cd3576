package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

@Keep
public final class NativeLogger {

    private static Logger logger;

    public static final NativeLogger INSTANCE = new NativeLogger();

    private NativeLogger() {
    }

    public final Logger getLogger() {
        return logger;
    }

    /**
     * Sets a process-wide logger shared by every caller; passing null silences error and log.
     */
    public final void setLogger(Logger logger) {
        NativeLogger.logger = logger;
    }

    /**
     * Drops the message when no logger is set, so calls made before setup are lost.
     */
    public static final void error(String message) {
        // Read once so a concurrent setLogger(null) cannot slip in between check and call
        Logger logger = NativeLogger.logger;
        if (logger != null) {
            logger.error(message);
        }
    }

    public static final void log(String message) {
        Logger logger = NativeLogger.logger;
        if (logger != null) {
            logger.log(message);
        }
    }

    /**
     * Receives native-side messages; error takes errors and log takes ordinary output.
     */
    public interface Logger {

        void error(String message);

        void log(String message);
    }
}

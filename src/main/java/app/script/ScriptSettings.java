package app.script;

import com.stardust.lormerex.core.pref.Pref;

/**
 * Script settings kept in the preferences.
 */
public final class ScriptSettings {
    private ScriptSettings() {
    }

    /** Whether a failing call into a script ends the script instead of failing the Java caller; off by default. */
    public static boolean isContinuationMode() {
        // Reads through Pref, so the application context must already be set; a missing key reads
        // as false.
        return Pref.get().getBoolean("continuation_mode", false);
    }
}

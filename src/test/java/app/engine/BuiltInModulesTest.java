/*
 * Runs a one-line script through ScriptEngineService and checks three things. Both console.log and
 * console.error must reach standard output. The built-in util.js must be written under the files
 * folder's v8/built_in_modules, with version 1 stored in Pref. A later init, with that version
 * already stored, must not write the module again.
 */
package app.engine;

import static app.ScriptTests.newEngine;
import static app.ScriptTests.onScriptThread;
import static app.ScriptTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.AppContextHolder;

import com.stardust.lormerex.core.pref.Pref;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A script file runs in the V8 engine; the built-in modules are copied once per version. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInModulesTest {
    @Test
    public void runsScriptAndCopiesBuiltInModulesOncePerVersion() throws Throwable {
        String output = run("console.log('sum', 1 + 2); console.error('oops')");

        assertEquals("sum 3\noops\n", output);
        File module = new File(AppContextHolder.applicationContext.getFilesDir(), "v8/built_in_modules/util.js");
        assertTrue(module.isFile());
        assertEquals(1, Pref.get().getInt("built_in_modules_version", 0));

        // The deleted copy tests the once-per-version rule: with built_in_modules_version already
        // 1, init must leave the file absent.
        assertTrue(module.delete());
        onScriptThread(() -> {
            newEngine().init();
            return null;
        });
        assertFalse(module.exists());
    }
}

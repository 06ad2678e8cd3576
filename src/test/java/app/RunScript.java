package app;

import app.core.ScriptEngineService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example start: runs -Dscript=FILE in the -Dengine=v8|rhino engine (v8 when not given), on
 * the Android host that Robolectric provides. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class RunScript {
    @Test
    public void run() throws Throwable {
        // Without -Dscript the path is null, and new File(null) throws NullPointerException before
        // any engine starts.
        ScriptEngineService.getInstance().execute(System.getProperty("engine", "v8"), new File(System.getProperty("script")));
    }
}

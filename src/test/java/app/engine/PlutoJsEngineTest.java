/*
 * Drives PlutoJsEngine directly: several scripts in one engine, values given with put before and
 * after init, script and Java errors, forceStop of a running loop, and destroy. Each engine
 * follows newEngine, init, one or more doExecution calls, then destroy. Those calls run on one
 * thread, and only forceStop comes from another. Scripts print through the global console to
 * standard output, which output captures.
 */
package app.engine;

import static app.ScriptTests.newEngine;
import static app.ScriptTests.onScriptThread;
import static app.ScriptTests.output;
import static app.ScriptTests.run;
import static app.ScriptTests.source;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.ScriptTests.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Further scripts, values put into the engine, errors, forceStop and destroy. */
@RunWith(RobolectricTestRunner.class)
public class PlutoJsEngineTest {
    @Test
    public void secondScriptRunsInTheSameRuntime() throws Throwable {
        String output = output(() -> onScriptThread(() -> {
            PlutoJsEngine engine = newEngine();
            engine.init();
            // count is assigned without a declaration, so it becomes a global that the second
            // doExecution still reads, giving "second 2".
            engine.doExecution(source("count = 1; console.log('first')"));
            engine.doExecution(source("console.log('second', count + 1)"));
            engine.destroy();
            return null;
        }));

        assertEquals("first\nsecond 2\n", output);
    }

    @Test
    public void valuesPutBeforeAndAfterStartAreGlobals() throws Throwable {
        String output = output(() -> onScriptThread(() -> {
            PlutoJsEngine engine = newEngine();
            engine.put("x", 5);
            // A null value does not become a global, so the script sees typeof dropped as
            // "undefined".
            engine.put("dropped", null);
            engine.init();
            engine.doExecution(source("console.log(x, typeof dropped)"));
            // Values put after init are globals for the next script; the ArrayList arrives as a
            // Java object, so list.size() gives 2.
            engine.put("y", "later");
            engine.put("list", new java.util.ArrayList<>(java.util.Arrays.asList(1, 2)));
            engine.doExecution(source("console.log(y, list.size())"));
            engine.destroy();
            return null;
        }));

        assertEquals("5 undefined\nlater 2\n", output);
    }

    @Test
    public void scriptErrorFailsTheRun() throws Throwable {
        try {
            // An uncaught script error ends run with a RuntimeException whose message carries the
            // error's text.
            run("throw new Error('boom')");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("boom"));
        }
        try {
            // When the script does not catch it, an exception thrown by a called Java method comes
            // out of run as InvocationTargetException, with the NumberFormatException as its
            // cause.
            run("$java.findClass('java.lang.Integer').parseInt('x')");
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof NumberFormatException);
        }
    }

    @Test
    public void forceStopEndsAnEndlessLoop() throws Throwable {
        PlutoJsEngine engine = newEngine();
        // The latch lets the test wait until the loop has really begun, so forceStop hits a
        // running script rather than one not yet started.
        CountDownLatch started = new CountDownLatch(1);
        engine.put("started", started);
        // init, doExecution and destroy all run on this new thread; forceStop below is called from
        // the test thread.
        Thread thread = new Thread(() -> {
            engine.init();
            try {
                engine.doExecution(source("started.countDown(); while (true) {}"));
                engine.destroy();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        assertTrue(started.await(20, TimeUnit.SECONDS));

        engine.forceStop();

        // join waits at most 20 seconds; a dead thread shows that forceStop ended the endless loop
        // and that destroy then returned.
        thread.join(20000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void destroyReleasesEverythingAndReportsLeakedHandles() throws Throwable {
        // An engine that ran no script can still be force-stopped and then destroyed on its thread
        // without an error.
        PlutoJsEngine unstarted = newEngine();
        onScriptThread(() -> {
            unstarted.init();
            unstarted.forceStop();
            unstarted.destroy();
            return null;
        });
        Resource resource = new Resource();
        PlutoJS plutoJs = onScriptThread(() -> {
            PlutoJsEngine engine = newEngine();
            engine.put("resource", resource);
            engine.init();
            engine.doExecution(source("resource.hashCode()"));
            // This handle is opened and never released, so destroy has one leak to report in the
            // PlutoV8 log.
            new V8Object(engine.plutoJs.host);
            engine.destroy();
            // After destroy, PlutoJS.current holds nothing on the thread that ran the engine.
            assertNull(PlutoJS.current.get());
            return engine.plutoJs;
        });

        assertTrue(plutoJs.host.isReleased());
        // The Resource, which reached the script as a global and was used through hashCode, is
        // closed once the engine is destroyed.
        assertTrue(resource.closed);
        String report = ShadowLog.getLogsForTag("PlutoV8").toString();
        assertTrue(report, report.contains("Object(s) still exist in runtime"));
        // The leak report includes this test method's name, the place where the unreleased
        // V8Object was created.
        assertTrue(report, report.contains("destroyReleasesEverythingAndReportsLeakedHandles"));
    }
}

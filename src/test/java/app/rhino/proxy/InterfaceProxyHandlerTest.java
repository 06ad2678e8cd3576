/*
 * Builds Java IntSupplier objects from script objects in the Rhino engine and checks how
 * InterfaceProxyHandler answers calls on them. The engine's ScriptRuntime gets a console that
 * records error messages in errors, so a test can tell reported failures from thrown ones. Outside
 * continuation mode, a script error reaches the Java caller. With continuation_mode set in Pref,
 * the error goes to the console, the call returns the int default 0, and later executions are
 * cancelled.
 */
package app.rhino.proxy;

import static app.ScriptTests.source;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.core.AppContextHolder;

import com.stardust.lormerex.core.pref.Pref;
import com.stardust.lormerex.engine.RhinoJavaScriptEngine;
import com.stardust.lormerex.runtime.ScriptRuntime;
import com.stardust.lormerex.runtime.api.Console;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.IntSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Wrapper;
import org.robolectric.RobolectricTestRunner;

/** Script objects as Java interfaces in the Rhino engine. */
@RunWith(RobolectricTestRunner.class)
public class InterfaceProxyHandlerTest {
    private final List<String> errors = new ArrayList<>();
    private RhinoJavaScriptEngine engine;

    @Before
    public void setUp() {
        // setRuntime must come before init; the empty map gives the engine no extra global values.
        engine = new RhinoJavaScriptEngine(Collections.emptyMap());
        engine.setRuntime(new ScriptRuntime(AppContextHolder.applicationContext, new Console() {
            @Override
            public void error(String message) {
                errors.add(message);
            }
        }));
        engine.init();
    }

    /**
     * The script's result is a Rhino wrapper around the implementation Rhino builds for the
     * interface; unwrap gives the Java proxy that the tests call.
     */
    private IntSupplier supplier(String body) throws Exception {
        Object result = engine.doExecution(source("new java.util.function.IntSupplier({getAsInt: function () { " + body + " }})"));
        return (IntSupplier) ((Wrapper) result).unwrap();
    }

    @Test
    public void callsReachTheScriptAndObjectMethodsStayInJava() throws Exception {
        IntSupplier supplier = supplier("return 7;");

        assertTrue(Proxy.getInvocationHandler(supplier) instanceof InterfaceProxyHandler);
        assertEquals(7, supplier.getAsInt());
        // equals, hashCode and toString are answered on the Java side: a proxy equals itself but
        // not another proxy with the same body, and toString starts with "Proxy[".
        assertTrue(supplier.equals(supplier));
        assertFalse(supplier.equals(supplier("return 7;")));
        assertTrue(supplier.toString().startsWith("Proxy["));
        assertEquals(supplier.hashCode(), supplier.hashCode());
    }

    @Test
    public void failureReachesTheCallerOutsideContinuationMode() throws Exception {
        IntSupplier supplier = supplier("throw new Error('bad');");
        try {
            supplier.getAsInt();
            fail();
        } catch (JavaScriptException e) {
            assertTrue(e.getMessage().contains("bad"));
        }
        // A failure thrown to the caller is not also reported to the console.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void failureInContinuationModeExitsTheRuntimeWithTheDefaultValue() throws Exception {
        // commit writes the setting before the supplier is built, so this proxy already works in
        // continuation mode.
        Pref.get().edit().putBoolean("continuation_mode", true).commit();
        IntSupplier supplier = supplier("throw new Error('bad');");

        assertEquals(0, supplier.getAsInt());
        assertTrue(errors.toString(), errors.get(0).contains("bad"));
        try {
            // Once the failure has exited the runtime, even an endless loop does not run:
            // doExecution throws CancellationException at once.
            engine.doExecution(source("while (true) {}"));
            fail();
        } catch (CancellationException expected) {
        }
    }
}

/*
 * Runs scripts in the V8 engine against globals the boot provides: ui.startWebActivity,
 * properties, androidContext and the accessibility and application globals. The first test starts
 * a web activity from a script, builds it with Robolectric from the recorded intent, and checks
 * its URL, title and status bar colour. The second shows that a malformed colour fails the script
 * before any activity starts. The third reads a value put in sharedProperties from Java.
 */
package org.lormerex.autojspro.v8;

import static app.ScriptTests.newEngine;
import static app.ScriptTests.output;
import static app.ScriptTests.run;
import static app.ScriptTests.source;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.core.AppContextHolder;
import app.engine.PlutoJsEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lormerex.autojspro.v8.api.ui.ScriptWebActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The built-ins scripts get from the boot, and ui.startWebActivity. */
@RunWith(RobolectricTestRunner.class)
public class V8LormeRexGlobalTest {
    @Test
    public void startWebActivityOpensThePageAndResolves() throws Throwable {
        PlutoJsEngine engine = newEngine();
        String output = output(() -> {
            engine.init();
            engine.doExecution(source("ui.startWebActivity({}, {}, function () {},"
                    + " {initialUrl: 'https://example.org/', title: 'T', statusBarColor: '#FF0000'})"
                    + ".then(function (activity) { console.log('opened', activity != null); });"));
            // Robolectric records the started Intent on the application instead of launching it,
            // so the test builds the activity itself.
            Intent intent = shadowOf((Application) AppContextHolder.applicationContext).getNextStartedActivity();
            ScriptWebActivity activity = Robolectric.buildActivity(ScriptWebActivity.class, intent).setup().get();

            assertEquals("https://example.org/", shadowOf(activity.webView).getLastLoadedUrl());
            assertEquals("T", activity.getTitle().toString());
            // "#FF0000" gives no alpha, so the parsed colour is opaque red, 0xFFFF0000.
            assertEquals(0xFFFF0000, activity.getWindow().getStatusBarColor());
            engine.destroy();
        });

        assertEquals("opened true\n", output);
    }

    @Test
    public void malformedColourIsAScriptError() throws Throwable {
        try {
            // "red!" is not a colour, so parsing it throws IllegalArgumentException. That
            // exception reaches run wrapped in InvocationTargetException, and no activity is
            // recorded as started.
            run("ui.startWebActivity({}, {}, function () {}, {initialUrl: 'https://example.org/', statusBarColor: 'red!'})");
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
        assertEquals(null, shadowOf((Application) AppContextHolder.applicationContext).getNextStartedActivity());
    }

    @Test
    public void sharedPropertiesAndBuiltInsAreGlobals() throws Throwable {
        V8LormeRexGlobal.sharedProperties.put("greeting", "hi");

        String output = run("console.log(properties.get('greeting'), androidContext.getPackageName(),"
                + " typeof accessibilityGlobals.hashCode, typeof applicationGlobals.hashCode)");

        // getPackageName gives app.script.core here, and hashCode is a function on both globals.
        assertEquals("hi app.script.core function function\n", output);
    }
}

/*
 * Robolectric tests of small Android helpers: the overlay-permission settings and toast, the
 * clipboard tasks, decoding a bitmap from a stream, and a few utilities. Each test works through
 * the application context held by AppContextHolder. The permission tests expect the settings URIs
 * to name the package app.script.core.
 */
package app;

import static app.ScriptTests.onScriptThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;

import app.core.AppContextHolder;
import app.permission.ui.BitmapDecoder;
import app.permission.ui.OverlayPermissionToast;
import app.runtime.ui.GetClipTask;
import app.runtime.ui.SetClipTask;
import app.util.overlay.GsonHolder;
import app.util.overlay.NoOpConsumer;
import app.util.overlay.OverlayPermissions;
import app.util.overlay.ProcessCloser;

import com.stardust.concurrent.VolatileDispose;
import com.stardust.lormerex.core.image.ImageWrapper;
import com.stardust.lormerex.runtime.ScriptRuntime;
import com.stardust.lormerex.runtime.api.Console;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lormerex.autojspro.v8.util.JavaException;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Overlay permission, clipboard tasks, image decoding, small parts. */
@RunWith(RobolectricTestRunner.class)
public class AndroidHelpersTest {
    /**
     * Read when the test instance is built, so the holder must already be set by then.
     */
    private final Context context = AppContextHolder.applicationContext;

    @Test
    public void overlayPermissionSettingsThenToast() {
        // Even with the permission reported as granted, the toast task is expected to open the
        // overlay settings and show the no-permission text.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(OverlayPermissions.canDrawOverlays(context));

        new OverlayPermissionToast(context).run();

        Intent intent = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:app.script.core", intent.getDataString());
        // Only the NEW_TASK bit is checked, because other flags may be set as well.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(context.getString(app.script.core.R.string.text_no_floating_window_permission),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlaySettingsFallBackToTheAppDetails() {
        List<Intent> started = new ArrayList<>();
        // This wrapper throws for the overlay action only, as on a device that lacks that screen,
        // and records every other intent it is asked to start.
        Context refusing = new ContextWrapper(context) {
            @Override
            public void startActivity(Intent intent) {
                if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                    throw new ActivityNotFoundException();
                }
                started.add(intent);
            }
        };

        OverlayPermissions.openOverlaySettings(refusing);

        // After the refusal, the first recorded intent must open the app-details screen for the
        // same package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.get(0).getAction());
        assertEquals("package:app.script.core", started.get(0).getDataString());
    }

    @Test
    public void clipboardIsWrittenAndReadThroughTheRuntime() throws Exception {
        ScriptRuntime runtime = new ScriptRuntime(context, new Console());
        VolatileDispose<String> written = new VolatileDispose<>();
        VolatileDispose<String> read = new VolatileDispose<>();

        // Both tasks are run directly here and report through VolatileDispose, whose get would
        // block forever if a task never set its value.
        new SetClipTask(runtime, "copied text", written).run();
        new GetClipTask(runtime, read).run();

        assertEquals("copied text", written.get());
        assertEquals("copied text", read.get());
    }

    @Test
    public void imageStreamIsDecodedOffTheMainThreadAndClosed() throws Throwable {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3×2 PNG built in memory gives known sizes to check after decoding.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        boolean[] closed = {false};
        // close is overridden only to record that the decoder closes the stream it was given.
        ByteArrayInputStream stream = new ByteArrayInputStream(png.toByteArray()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };

        // The decode has to run on a script thread, because the same call made directly on the
        // test thread below is expected to fail with IllegalStateException.
        ImageWrapper image = (ImageWrapper) onScriptThread(() -> BitmapDecoder.INSTANCE.apply(stream));

        assertEquals(3, image.bitmap.getWidth());
        assertEquals(2, image.bitmap.getHeight());
        assertTrue(closed[0]);
        try {
            BitmapDecoder.INSTANCE.apply(new ByteArrayInputStream(png.toByteArray()));
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void smallParts() throws Exception {
        // A 30-second sleep gives a live process, and after close it has to end within 10 seconds.
        Process process = new ProcessBuilder("sleep", "30").start();
        new ProcessCloser(process).close();
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));

        // The field is null yet must appear in the JSON, so the shared Gson is expected to write
        // nulls.
        assertEquals("{\"a\":null}", GsonHolder.GSON.toJson(new Nullable()));

        NoOpConsumer.INSTANCE.accept("ignored");

        // The message has to include the cause chain in the usual "Caused by:" form, not just the
        // outer message.
        String message = JavaException.getMessage(new RuntimeException("outer", new IllegalStateException("inner")));
        assertTrue(message, message.contains("Caused by: java.lang.IllegalStateException: inner"));
    }

    /**
     * Its single field is left null for the null-serialization check.
     */
    static class Nullable {
        String a;
    }
}

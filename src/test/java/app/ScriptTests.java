package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.AppContextHolder;
import app.engine.PlutoJsEngine;
import app.core.ScriptEngineService;

import com.stardust.lormerex.script.JavaScriptFileSource;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.lormerex.autojspro.v8.PlutoJS;

/** Test helpers: script files, captured console output, a script thread, the V8 engine on the test thread. */
public final class ScriptTests {
    private ScriptTests() {
    }

    public interface Work {
        void run() throws Throwable;
    }

    public static File script(String source) throws IOException {
        File file = File.createTempFile("script", ".js");
        // Written as UTF-8 whatever the platform default is.
        Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static JavaScriptFileSource source(String source) throws IOException {
        return new JavaScriptFileSource(script(source));
    }

    /** What the work printed to standard output (where the global console writes). */
    public static String output(Work work) throws Throwable {
        PrintStream original = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is process-wide, so prints from other threads during the work are captured
        // too. Scripts run on their own thread rely on that. Autoflush makes each println reach
        // the buffer, which is decoded with the same UTF-8.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            work.run();
        } finally {
            // Restored in finally, so a failing work does not leave later tests printing into a
            // dropped buffer.
            System.setOut(original);
        }
        return bytes.toString("UTF-8");
    }

    /** Runs a script through the start, on its own thread; gives its output. */
    public static String run(String source) throws Throwable {
        File file = script(source);
        return output(() -> ScriptEngineService.getInstance().execute("v8", file));
    }

    /** Runs the work on a new thread (one without a looper, as scripts have) and waits for it. */
    public static <T> T onScriptThread(Callable<T> work) throws Throwable {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Callers see the work's own exception, not the ExecutionException. There is no
            // timeout: a work that never returns blocks the caller.
            throw e.getCause();
        }
    }

    public static PlutoJsEngine newEngine() {
        return new PlutoJsEngine(AppContextHolder.applicationContext, ScriptEngineService.getInstance().globalConsole,
                Collections.emptyMap());
    }

    /** Runs the main looper's tasks, then the engine's queued tasks, a few times over. */
    public static void settle(PlutoJsEngine engine) {
        // Five rounds, because a main-looper task can queue engine tasks and the reverse. The
        // pump's answer about remaining tasks is ignored, so work left after five rounds stays
        // queued.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PlutoJS._pumpMessageLoop(engine.plutoJs.host.getV8RuntimePtr(), true);
        }
    }

    /** A Java resource handed to scripts; tells whether it was closed. */
    public static class Resource implements Closeable {
        /**
         * Volatile because close may run on another thread than the one that asserts.
         */
        public volatile boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }
}

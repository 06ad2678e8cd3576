package app.v8.bridge;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.lormerex.autojspro.v8.j2v8.V8Value;

/**
 * Releases the V8 values added to it when it closes.
 */
public final class ReleaseScope implements Closeable {
    public final List<V8Value> releasables = new ArrayList<>();

    @Override
    public void close() {
        // Released in the order they were added; an exception from one release ends the loop
        // there.
        for (V8Value value : releasables) {
            value.release();
        }
    }
}

package app.v8.api;

import org.lormerex.autojspro.v8.j2v8.V8Value;

/**
 * Told of each V8 handle that is created and released in a runtime.
 */
public interface HandleListener {
    void onHandleCreated(V8Value value);

    /**
     * The value has been released here and must not be used again.
     */
    void onHandleDisposed(V8Value value);
}

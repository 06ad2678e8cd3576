package app.v8.callback;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

/**
 * A Java method that JavaScript calls for no result.
 */
public interface JsVoidCallback {
    /**
     * Declares no checked exceptions, unlike JsCallback.
     */
    void invoke(V8Object receiver, V8Array args);
}

package app.v8.callback;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

/**
 * A Java method that JavaScript calls; its result goes back to the script.
 */
public interface JsCallback {
    /**
     * May throw checked exceptions, unlike JsVoidCallback.
     */
    Object invoke(V8Object receiver, V8Array args) throws Exception;
}

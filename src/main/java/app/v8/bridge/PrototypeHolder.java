/*
 * Fetches the global Object constructor and its prototype once from a runtime, so that
 * MethodInvoker can call Object.prototype.toString on JS objects.
 */
package app.v8.bridge;

import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Object;

/**
 * Holds the global Object constructor and its prototype.
 *
 */
public final class PrototypeHolder {
    public final V8 v8;
    public final V8Object objectCtor;
    public final V8Object objectPrototype;

    public PrototypeHolder(V8 v8) {
        this.v8 = v8;
        this.objectCtor = v8.getObject("Object");
        this.objectPrototype = this.objectCtor.getObject("prototype");
    }


}

/*
 * Forwards events from Java to a script object's emit function on the runtime's thread through
 * runOrPost. The emitter and its function stay held until release, which also goes through
 * runOrPost. An emit that runs after release finds the emitter released and drops the event.
 */
package app.v8.core;

import app.v8.PlutoV8Runtime;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;

/**
 * Hands events from any thread to a script-side emitter: emit is called on the runtime's thread
 * with the emitter as this.
 */
public final class V8EventEmitter {
    private final PlutoV8Runtime runtime;
    private final V8Object emitter;
    private final V8Function emit;

    public V8EventEmitter(PlutoV8Runtime runtime, V8Object emitter, V8Function emit) {
        this.runtime = runtime;
        this.emitter = emitter;
        this.emit = emit;
    }

    public void emit(String event, Object... args) {
        runtime.runOrPost(() -> {
            if (emitter.isReleased()) {
                return;
            }
            // The event name goes first, so emit("page_finished", url) calls the script's emit
            // with ("page_finished", url).
            Object[] eventAndArgs = new Object[args.length + 1];
            eventAndArgs[0] = event;
            System.arraycopy(args, 0, eventAndArgs, 1, args.length);
            V8Array jsArgs = runtime.bridge.toV8Array(eventAndArgs);
            Object result = emit.call(emitter, jsArgs);
            // Hands both the call's result and the argument array to the bridge, so each call's
            // handles are given back once it returns.
            runtime.bridge.releaseReferences(new Object[]{result, jsArgs}, false);
        });
    }

    public void release() {
        runtime.runOrPost(() -> {
            emitter.release();
            emit.release();
        });
    }
}

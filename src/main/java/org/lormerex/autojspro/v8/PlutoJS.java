/*
 * Pairs a V8 runtime host with the global wrapper and require function created on it, and closes
 * them together. The thread-local current can hold an instance for its thread and is cleared when
 * an instance is released.
 */
package org.lormerex.autojspro.v8;

import android.net.ConnectivityManager;

import app.v8.PlutoV8Runtime;
import app.v8.core.Releasable;

import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class PlutoJS implements Releasable {
    public static final Companion companion = new Companion(null);

    public static final ThreadLocal<PlutoJS> current = new ThreadLocal<>();

    public final PlutoV8Runtime host;

    public V8LormeRexGlobal v8LormeRex;

    public V8Function requireFunction;

    public Throwable pendingError;

    public PlutoJS(PlutoV8Runtime plutoHost, Map<String, Object> map) {
        host = plutoHost;
    }

    public static final native void _initAres(ConnectivityManager connectivityManager);

    public static final native boolean _pumpMessageLoop(long contextPtr, boolean awaitActivity);

    @Override
    public void close() {
        release();
    }

    @Override
    public void release() {
        synchronized (this) {
            // The thread check comes first, before any handle is closed.
            host.checkThread();

            // The order is the require function, then the global object, then the host, so handles
            // from the runtime close before the runtime itself. The require function is skipped if
            // absent or already released.
            if (requireFunction != null && !requireFunction.isReleased()) {
                requireFunction.close();
            }
            if (v8LormeRex != null) {
                v8LormeRex.global.close();
            }

            // The host is closed only once, even if release is called again.
            if (!host.isReleased()) {
                host.close();
            }

            // Clears this thread's current entry whatever instance it held.
            PlutoJS.current.set(null);
        }
    }

    public interface ReadyCallback {
        void onReady(PlutoV8Runtime host, V8Object global, V8Function requireFunction);
    }


    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }
    }
}

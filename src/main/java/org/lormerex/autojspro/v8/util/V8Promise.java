/*
 * Carries one Java-side result or error to a resolve or reject callback, wrapping values for V8
 * before delivery. resolve goes through runtime.runOrPost and reject through runtime.post. Each
 * stores the wrapped value, then calls the registered callback. onResolve and onReject store the
 * callback and replay any value already stored, so registering before or after settlement still
 * delivers it.
 */
package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

import app.v8.PlutoV8Runtime;

@Keep
public final class V8Promise {

    public static final Companion Companion = new Companion();

    // Marks a result or error that has not been set yet
    private static final Object UNSET = new Object();

    private final PlutoV8Runtime runtime;

    private volatile Callback mResolveCallback;
    private volatile Callback mRejectCallback;
    private volatile Object mResult;
    private volatile Object mError;

    public V8Promise(PlutoV8Runtime runtime) {
        this.runtime = runtime;
        // Both fields start at the UNSET sentinel, so a null wrapped value still counts as set.
        mError = mResult = UNSET;
    }

    public final void onResolve(Callback callback) {
        // Only one resolve callback is kept, and a later call replaces it.
        mResolveCallback = callback;
        // Reading the volatile field once makes the check and the call see the same value.
        Object mResult = this.mResult;
        if (mResult != UNSET) {
            callback.call(mResult);
        }
    }

    public final void onReject(Callback callback) {
        mRejectCallback = callback;
        Object mError = this.mError;
        if (mError != UNSET) {
            callback.call(mError);
        }
    }

    public final void resolve(final Object result) {
        runtime.runOrPost(new Runnable() {
            @Override
            public final void run() {
                // Storing the value before reading the callback lets a later onResolve replay it.
                mResult = runtime.bridge.wrapAsV8Value(result);
                Callback callback = mResolveCallback;
                if (callback != null) {
                    callback.call(mResult);
                }
            }
        });
    }

    public final void reject(final Object error) {
        runtime.post(new Runnable() {
            @Override
            public final void run() {
                mError = runtime.bridge.wrapAsV8Value(error);
                Callback callback = mRejectCallback;
                if (callback != null) {
                    callback.call(mError);
                }
            }
        });
    }

    public interface Callback {

        void call(Object value);
    }

    public static final class Companion {

    }
}

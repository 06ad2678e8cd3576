/*
 * Declares a source that accepts EventCallback registrations; @Keep retains it under shrinking.
 */
package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

import app.v8.core.runtime.event.EventCallback;

@Keep()
public interface V8EventSource {

    void addEventCallback(EventCallback callback);
}

package org.lormerex.autojspro.v8.api.app;

import org.lormerex.autojspro.v8.PlutoJS;

/**
 * The application built-in of a script runtime.
 */
public final class ApplicationGlobals {
    public ApplicationGlobals(PlutoJS plutoJS) {
    }
}

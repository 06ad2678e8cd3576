package org.lormerex.autojspro.v8.api.accessibility;

import org.lormerex.autojspro.v8.PlutoJS;

/**
 * The accessibility built-in of a script runtime.
 */
public final class AccessibilityGlobals {
    public AccessibilityGlobals(PlutoJS plutoJS) {
    }
}

/*
 * Wraps one proxied method call as a Rhino ContextAction, so a context factory can run it inside
 * an entered Context. The receiver, scope, Java object, method and arguments are all captured at
 * construction.
 */
package app.rhino.proxy;

import java.lang.reflect.Method;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.VMBridge_custom;

public final class ProxyInvocationAction implements ContextAction {
    public final VMBridge_custom.InterfaceAdapterWrapper adapter;
    public final Object thisObj;
    public final Scriptable scope;
    public final Object javaObject;
    public final Method method;
    public final Object[] args;

    @Override
    public final Object run(Context context) {
        // Only the Context comes from the caller; everything else is passed through to invokeImpl
        // as captured.
        return adapter.invokeImpl(context, thisObj, scope, javaObject, method, args);
    }

    public ProxyInvocationAction(VMBridge_custom.InterfaceAdapterWrapper interfaceAdapter, Object thisObj, Scriptable scope, Object javaObject, Method method, Object[] args) {
        this.adapter = interfaceAdapter;
        this.thisObj = thisObj;
        this.scope = scope;
        this.javaObject = javaObject;
        this.method = method;
        this.args = args;
    }
}

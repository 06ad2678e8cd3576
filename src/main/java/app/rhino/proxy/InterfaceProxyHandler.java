/*
 * Answers calls made on a Java interface proxy by handing them to the adapter wrapper with the
 * stored target, scope and context factory, then casting the result to the method's return type
 * through the bridge. Object's equals, hashCode and toString are answered here and never reach the
 * adapter. The engine is held only so that a failure in continuation mode can end its script
 * runtime.
 */
package app.rhino.proxy;

import app.script.ScriptSettings;

import com.stardust.lormerex.engine.RhinoJavaScriptEngine;
import com.stardust.lormerex.runtime.ScriptRuntime;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ContinuationPending;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.VMBridge_custom;

public final class InterfaceProxyHandler implements InvocationHandler {
    public final VMBridge_custom bridge;
    public final Object target;
    public final VMBridge_custom.InterfaceAdapterWrapper adapter;
    public final ContextFactory contextFactory;
    public final Scriptable scope;
    public final RhinoJavaScriptEngine engine;

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        // Object methods other than these three fall through to the adapter like any interface
        // method.
        if (method.getDeclaringClass() == Object.class) {
            String methodName = method.getName();
            if (methodName.equals("equals")) {
                // Equality is identity of the proxy, so two proxies over the same target are not
                // equal.
                return proxy == args[0];
            }
            if (methodName.equals("hashCode")) {
                // These use the target, not the proxy, so they don't call back into this handler.
                return target.hashCode();
            }
            if (methodName.equals("toString")) {
                return "Proxy[" + target.toString() + "]";
            }
        }

        // In continuation mode a pending continuation or a failure yields the return type's default value
        if (ScriptSettings.isContinuationMode()) {
            try {
                Object result = adapter.invoke(contextFactory, target, scope, proxy, method, args);

                return bridge.castReturnValue(method, result);
            } catch (ContinuationPending ce) {
            } catch (Throwable t) {
                // Any other error is printed and ends the engine's runtime, and then the default
                // value is still returned to the Java caller.
                t.printStackTrace();
                final ScriptRuntime runtime = engine.getRuntime();
                runtime.exit(t);
            }
            return bridge.defaultValue(method.getReturnType());
        }

        // Outside continuation mode, an exception from the adapter propagates out of invoke.
        return bridge.castReturnValue(method, adapter.invoke(contextFactory, target, scope, proxy, method, args));
    }

    public InterfaceProxyHandler(VMBridge_custom bridge, Object toCall, VMBridge_custom.InterfaceAdapterWrapper interfaceAdapterWrapper, ContextFactory contextFactory, Scriptable scope, RhinoJavaScriptEngine engine) {
        this.bridge = bridge;
        this.target = toCall;
        this.adapter = interfaceAdapterWrapper;
        this.contextFactory = contextFactory;
        this.scope = scope;
        this.engine = engine;
    }
}

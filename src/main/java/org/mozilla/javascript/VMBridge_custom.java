package org.mozilla.javascript;

import app.rhino.proxy.InterfaceProxyHandler;
import app.rhino.proxy.ProxyInvocationAction;

import com.stardust.lormerex.engine.RhinoJavaScriptEngine;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.mozilla.javascript.jdk18.VMBridge_jdk18;

/**
 * The VM bridge Rhino loads by this name: a script object that implements a Java interface is
 * called through InterfaceProxyHandler; everything else is Rhino's own jdk18 bridge.
 */
public class VMBridge_custom extends VMBridge_jdk18 {

    @Override
    protected Object newInterfaceProxy(Object proxyHelper, ContextFactory cf, InterfaceAdapter adapter,
                                       Object target, Scriptable topScope) {
        Context cx = Context.getCurrentContext();
        // With no current Context or no engine on this thread, the handler gets a null engine.
        RhinoJavaScriptEngine engine = cx == null ? null : RhinoJavaScriptEngine.of(cx);
        InterfaceProxyHandler handler = new InterfaceProxyHandler(this, target,
                new InterfaceAdapterWrapper(adapter), cf, topScope, engine);
        try {
            // proxyHelper is the proxy class's constructor that takes an InvocationHandler.
            return ((Constructor<?>) proxyHelper).newInstance(handler);
        } catch (ReflectiveOperationException e) {
            // Reflection failures reach the script as a Rhino runtime error.
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }

    /** The script's result as the method returns it: a missing primitive becomes its default. */
    public Object castReturnValue(Method method, Object result) {
        // Only null is replaced, so a script returning nothing to an int method gives 0 instead of
        // failing on unboxing.
        return result == null ? defaultValue(method.getReturnType()) : result;
    }

    /** What a method of the given return type gives when the script gives nothing. */
    public Object defaultValue(Class<?> type) {
        // Reference types and void get null.
        if (!type.isPrimitive() || type == Void.TYPE) {
            return null;
        }
        // boolean and char get their zero values directly, and the other primitives get 0
        // converted to their type, such as 0L for long.
        if (type == Boolean.TYPE) {
            return false;
        }
        if (type == Character.TYPE) {
            return '\0';
        }
        return Context.jsToJava(0, type);
    }

    /** Runs the script side of a proxied call in a Context of the given factory. */
    public static final class InterfaceAdapterWrapper {
        private final InterfaceAdapter adapter;

        public InterfaceAdapterWrapper(InterfaceAdapter adapter) {
            this.adapter = adapter;
        }

        public Object invoke(ContextFactory cf, Object target, Scriptable topScope, Object proxy,
                             Method method, Object[] args) {
            // cf.call enters a Context of that factory, so invokeImpl has one even when the proxy
            // is called from a thread with no script running.
            return cf.call(new ProxyInvocationAction(this, target, topScope, proxy, method, args));
        }

        public Object invokeImpl(Context cx, Object target, Scriptable topScope, Object proxy,
                                 Method method, Object[] args) {
            return adapter.invokeImpl(cx, target, topScope, proxy, method, args);
        }
    }
}

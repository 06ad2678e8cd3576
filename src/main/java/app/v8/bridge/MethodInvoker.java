/*
 * Invokes Java methods for JS by id, where each id names a group of same-named methods registered
 * by ClassInfoProvider. invokeMethod converts the JS arguments, picks the single method or the
 * best overload through V8MethodResolver, and hands off to invokeTarget. invokeTarget fits
 * varargs, wraps JS objects into interface proxies, and either calls the method directly or posts
 * an InvokeTask to a handler and returns a V8Promise. The task posts back to the V8 thread, where
 * PromiseResolver or the error lambda releases the handles and settles the promise.
 */
package app.v8.bridge;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.AppContextHolder;
import app.core.PostedRunnable;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.util.V8Promise;

/**
 * A method invoker from JavaScript.
 */
public class MethodInvoker {
    /**
     * Shared static counters, updated by TimedMethodHandler.
     */
    public static final CallStats stats = new CallStats("callJavaMethod");

    public final V8Bridge v8Java;
    /**
     * Each id maps to every public method of one name from one class, overloads included.
     */
    public final SparseArray<ArrayList<Method>> methodsById;
    public final AtomicInteger nextId;

    /**
     * Unknown ids throw IllegalArgumentException. Whether the call goes through the handler is
     * decided for the chosen method after overload resolution, and whatever invokeTarget returns,
     * a promise or undefined included, is passed through wrapAsV8Value.
     */
    public static final Object invokeMethod(MethodInvoker invoker, V8Object jsObject, int id, V8Array jsArgs) throws NoSuchMethodException {
        ArrayList<Method> methods = invoker.methodsById.get(id);
        if (methods == null) {
            throw new IllegalArgumentException("method not found: id = " + id);
        }
        Object[] javaArgs = invoker.v8Java.toJavaObjectArray(jsArgs);
        Object result;
        Object javaObject = invoker.v8Java.registry.getJavaObject(jsObject);
        if (methods.size() == 1) {
            result = invoker.invokeTarget(jsObject, javaObject,
                    methods.get(0), jsArgs, javaArgs, invoker.requiresMainThread(javaObject, methods.get(0)));
        } else {
            ArrayList<V8MethodResolver.MethodCandidate<Method>> methodsWithTypes = new ArrayList<>();
            for (Method method : methods) {
                methodsWithTypes.add(new V8MethodResolver.MethodCandidateImpl(method));
            }
            // Overload choice is made against the converted Java argument values, not the raw JS
            // values.
            Method bestMatch = V8MethodResolver.findBestMatch(javaArgs, methodsWithTypes).value;
            result = invoker.invokeTarget(jsObject, javaObject,
                    bestMatch,
                    jsArgs, javaArgs, invoker.requiresMainThread(javaObject, bestMatch));
        }
        return invoker.v8Java.wrapAsV8Value(result);
    }

    /**
     * Calls the method on the main thread and hands the result back to the V8 thread.
     */
    static final class InvokeTask extends Lambda<Unit> implements Function0<Unit> {
        final MethodInvoker outer;
        final V8Object jsObject;
        final Object target;
        final Method method;
        final V8Array jsArgs;
        final Object[] args;
        final V8Promise promise;

        InvokeTask(MethodInvoker outer, V8Object jsObject, Object target, Method method, V8Array jsArgs, Object[] args, V8Promise promise) {
            // Arity 0 matches Function0, since invoke takes no arguments.
            super(0);
            this.outer = outer;
            this.jsObject = jsObject;
            this.target = target;
            this.method = method;
            this.jsArgs = jsArgs;
            this.args = args;
            this.promise = promise;
        }

        @Override
        public Unit invoke() {
            Object result;
            try {
                // The method gets a copy of args, while the original array is kept so that its
                // references can be released afterwards.
                result = method.invoke(target, Arrays.copyOf(args, args.length));
            } catch (Throwable th) {
                // As after a result, the handles are released and the promise settled on the V8
                // thread that owns them.
                outer.v8Java.v8.post(() -> {
                    outer.v8Java.releaseReferences(args, false);
                    jsArgs.close();
                    jsObject.close();
                    promise.reject(th);
                });
                return Unit.INSTANCE;
            }
            // On success the result goes to PromiseResolver on the V8 thread, which releases the
            // same handles and resolves the promise.
            outer.v8Java.v8.post(new PromiseResolver(this, result));
            return Unit.INSTANCE;
        }
    }

    /**
     * requiresPromise comes from requiresMainThread; when it is true, the handles are released
     * later on the V8 thread, otherwise right here after the call.
     */
    public final Object invokeTarget(V8Object jsObject, final Object target, final Method method, V8Array jsArgs, Object[] args, boolean requiresPromise) {
        try {
            Object result;
            // wrap JS objects passed to interface parameters in proxies
            Class<?>[] parameterTypes = method.getParameterTypes();
            // After fitting, varargs included, args has one entry per parameter.
            args = VarArgs.fit(method, args);
            for (int i = 0; i < args.length; i++) {
                Object obj = args[i];
                Class<?> paramType = parameterTypes[i];
                // Only interface parameters get a proxy, because java.lang.reflect.Proxy can
                // implement interfaces only; a V8Object passed to a class-typed parameter is left
                // as it is.
                if (paramType.isInterface() && (obj instanceof V8Object)) {
                    args[i] = Proxy.newProxyInstance(
                            V8Bridge.class.getClassLoader(),
                            new Class[]{
                                    paramType
                            },
                            new V8ProxyHandler(v8Java, (V8Object) obj));
                }
            }

            if ("toString".equals(method.getName())) {
                // A toString call with no Java receiver is answered by JS
                // Object.prototype.toString applied to the JS object, which gives the standard
                // "[object ...]" form.
                if (target == null) {
                    jsArgs.close();
                    v8Java.releaseReferences(args, false);
                    PrototypeHolder prototypeHolder = v8Java.prototypeHolder;
                    V8Array v8Array = V8Extensions.v8ArrayOf(prototypeHolder.v8, jsObject);
                    String string = prototypeHolder.objectPrototype.executeStringFunction("toString", v8Array);
                    v8Array.release();
                    return string;
                }
            }
            if (requiresPromise) {
                V8Promise promise = new V8Promise(this.v8Java.v8);
                InvokeTask task = new InvokeTask(this, jsObject, target, method, jsArgs, args, promise);
                // The method runs later through the handler, so the caller gets the pending
                // promise at once.
                AppContextHolder.handler.post(new PostedRunnable(task));
                result = promise;
            } else {
                // In the synchronous path, handles are released after invoke, also when it throws.
                try {
                    result = method.invoke(target, Arrays.copyOf(args, args.length));
                } finally {
                    v8Java.releaseReferences(args, false);
                    jsArgs.close();
                    jsObject.close();
                }
                // A void method yields JS undefined instead of the null that Method.invoke
                // returns.
                if (method.getReturnType() == Void.TYPE) {
                    result = V8.getUndefined();
                }
            }
            return result;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final boolean requiresMainThread(Object obj, Method method) {
        boolean isViewOrActivity = obj instanceof View || obj instanceof Activity;
        boolean mainThread;
        if (isViewOrActivity) {
            mainThread = !method.isAnnotationPresent(AnyThread.class);
        } else {
            mainThread = method.isAnnotationPresent(MainThread.class);
        }
        return mainThread;
    }

    public MethodInvoker(V8Bridge v8Java) {
        this.v8Java = v8Java;
        this.methodsById = new SparseArray<>();
        this.nextId = new AtomicInteger();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Exceptions from Method.invoke, such as InvocationTargetException, are rethrown as they
        // are, not unwrapped.
        throw (T) thrown;
    }
}

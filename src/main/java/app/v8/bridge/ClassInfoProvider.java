/*
 * Answers a JS request for a class's public members by building a V8 object that lists its
 * methods, static methods, fields and static fields, each with a numeric id. The ids are
 * registered in the context's MethodInvoker and FieldAccessor, so later calls from JS can look up
 * the Java method group or Field by id alone. The object also flags whether the class is a
 * V8EventSource.
 */
package app.v8.bridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.v8.annotation.HiddenFromJs;
import app.v8.callback.JsCallback;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.util.V8EventSource;

public final class ClassInfoProvider implements JsCallback {
    public final BridgeContext context;

    public ClassInfoProvider(BridgeContext context) {
        this.context = context;
    }

    @Override
    public final Object invoke(V8Object receiver, V8Array args) {
        String className = args.getString(0);
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException unused) {
            return null;
        }
        V8Object v8Object = new V8Object(context.executor);
        {
            MethodInvoker methodRegistry = context.methodRegistry;
            V8Array methodsArray = new V8Array(methodRegistry.v8Java.v8);
            V8Array staticMethodsArray = new V8Array(methodRegistry.v8Java.v8);
            HashMap<String, ArrayList<Method>> methodsMap = new HashMap<>();
            // getMethods returns public methods including inherited ones, so overloads and
            // overrides with one name all land in the same group below.
            Method[] methods = clazz.getMethods();
            // only expose methods that are not hidden and whose names are not generated
            ArrayList<Method> allowedMethods = new ArrayList<>();
            for (Method method : methods) {
                if (method.getAnnotation(HiddenFromJs.class) == null
                        && !method.getName().contains("-")
                        && !method.getName().startsWith("lambda")
                        && !method.getName().contains("$")) {
                    allowedMethods.add(method);
                }
            }
            // Grouping by name gives one id to every overload; for example, two public overloads
            // of foo, one taking int and one taking String, share an id, and the invoker chooses
            // between them at call time.
            for (
                Method it : allowedMethods
            ) {
                String name = it.getName();
                ArrayList<Method> methodGroup = methodsMap.get(name);
                if (methodGroup == null) {
                    methodGroup = new ArrayList<>();
                    methodsMap.put(name, methodGroup);
                }
                methodGroup.add(
                    it
                );
            }
            for (Map.Entry<String, ArrayList<Method>> entry : methodsMap.entrySet()) {
                // The counter lives in the shared registry, so ids only grow; providing the same
                // class twice registers its methods again under new ids.
                int methodId = methodRegistry.nextId.incrementAndGet();
                // A group with both static and instance overloads pushes an entry into each array,
                // and all of those entries carry the same id.
                for (Method method : entry.getValue()) {
                    V8Object methodObject = new V8Object(methodRegistry.v8Java.v8);
                    methodObject.add("name", method.getName());
                    methodObject.add("id", methodId);
                    if (Modifier.isStatic(method.getModifiers())) {
                        V8Extensions.pushAndRelease(staticMethodsArray, methodObject);
                    } else {
                        V8Extensions.pushAndRelease(methodsArray, methodObject);
                    }
                }
                methodRegistry.methodsById.put(methodId, entry.getValue());
            }
            V8Extensions.addAndRelease(v8Object, "methods", methodsArray);
            V8Extensions.addAndRelease(v8Object, "staticMethods", staticMethodsArray);
        }
        {
            FieldAccessor fieldRegistry = context.fieldRegistry;
            V8Array fieldsArray = new V8Array(fieldRegistry.v8Java.v8);
            V8Array staticFieldsArray = new V8Array(fieldRegistry.v8Java.v8);
            // getFields can list two public fields with one name when a subclass hides a
            // superclass field; only the first in getFields order is exposed and gets an id.
            HashSet<String> addedFields = new HashSet<>();
            Field[] fields = clazz.getFields();
            for (Field field : fields) {
                if (!addedFields.contains(field.getName()) && field.getAnnotation(HiddenFromJs.class) == null) {
                    addedFields.add(field.getName());
                    int fieldId = fieldRegistry.nextId.incrementAndGet();
                    V8Object fieldObject = new V8Object(fieldRegistry.v8Java.v8);
                    fieldObject.add("name", field.getName());
                    // Tells JS whether the field may be written; final fields report false.
                    fieldObject.add("mutable", !Modifier.isFinal(field.getModifiers()));
                    fieldObject.add("id", fieldId);
                    if (Modifier.isStatic(field.getModifiers())) {
                        V8Extensions.pushAndRelease(staticFieldsArray, fieldObject);
                    } else {
                        V8Extensions.pushAndRelease(fieldsArray, fieldObject);
                    }
                    fieldRegistry.fieldsById.put(fieldId, field);
                }
            }
            V8Extensions.addAndRelease(v8Object, "fields", fieldsArray);
            V8Extensions.addAndRelease(v8Object, "staticFields", staticFieldsArray);
        }
        v8Object.add("isEventSource", V8EventSource.class.isAssignableFrom(clazz));
        return v8Object;
    }

}

// The JavaScript half of the Java bridge. Its value is the bridge object, on which V8Bridge
// registers getClassInfo, callMethod, getField, setField, createJavaObject and makeReference.
(function () {
    var bridge = {prototypes: {}, constructors: {}};
    var slice = Array.prototype.slice;
    var PROMISE = 'org.lormerex.autojspro.v8.util.V8Promise';

    // A Java result ({value, javaClass}) as a script value: Java objects come by id.
    function unwrap(wrapper) {
        var value = wrapper.value, javaClass = wrapper.javaClass;
        if (javaClass === null) {
            return value;
        }
        if (javaClass === 'array') {
            return value.map(unwrap);
        }
        var object = Object.create(bridge.findClass(javaClass).prototype);
        bridge.makeReference(object, value);
        if (javaClass !== PROMISE) {
            return object;
        }
        return new Promise(function (resolve, reject) {
            object.onResolve(function (result) {
                resolve(unwrap(result));
            });
            object.onReject(function (error) {
                reject(unwrap(error));
            });
        });
    }

    function method(id) {
        return function () {
            return unwrap(bridge.callMethod(this, id, slice.call(arguments)));
        };
    }

    function field(target, info) {
        var descriptor = {
            enumerable: true,
            get: function () {
                return unwrap(bridge.getField(this, info.id));
            }
        };
        if (info.mutable) {
            descriptor.set = function (value) {
                bridge.setField(this, info.id, value);
            };
        }
        Object.defineProperty(target, info.name, descriptor);
    }

    // The constructor of the Java class, with its methods and fields; an unknown class is an error.
    bridge.findClass = function (className) {
        var ctor = bridge.constructors[className];
        if (ctor) {
            return ctor;
        }
        var info = bridge.getClassInfo(className);
        if (!info) {
            throw new Error('Java class not found: ' + className);
        }
        ctor = function () {
            bridge.makeReference(this, bridge.createJavaObject(className, slice.call(arguments)));
        };
        var prototype = ctor.prototype;
        info.methods.forEach(function (m) {
            prototype[m.name] = method(m.id);
        });
        info.staticMethods.forEach(function (m) {
            ctor[m.name] = method(m.id);
        });
        info.fields.forEach(function (f) {
            field(prototype, f);
        });
        info.staticFields.forEach(function (f) {
            field(ctor, f);
        });
        bridge.prototypes[className] = prototype;
        bridge.constructors[className] = ctor;
        return ctor;
    };

    return bridge;
})();

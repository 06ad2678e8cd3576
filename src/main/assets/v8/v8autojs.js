// The boot function: makes the Java bridge ($java) and the built-in objects script globals, and
// returns the global object.
(function (v8java, builtIns, require) {
    global.$java = v8java;
    ['ui', 'accessibilityGlobals', 'androidContext', 'applicationGlobals', 'properties'].forEach(function (name) {
        global[name] = builtIns[name];
    });
    return global;
})

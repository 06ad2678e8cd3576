// Built-in module: small helpers for scripts.
exports.format = function () {
    return Array.prototype.map.call(arguments, String).join(' ');
};

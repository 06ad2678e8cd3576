package app.v8.bridge;

import java.lang.reflect.Array;
import java.lang.reflect.Executable;
import java.util.Arrays;

/**
 * Fits the converted JS arguments to the method or constructor that V8MethodResolver picked: for
 * a varargs one, the arguments from its last parameter on go into a new array of that parameter's
 * component type, unless exactly one argument stands there and it is null or already such an
 * array. A JS array given alone in that place has its elements copied into the typed array.
 */
final class VarArgs {
    private VarArgs() {
    }

    static Object[] fit(Executable executable, Object[] args) {
        Class<?>[] parameterTypes = executable.getParameterTypes();
        int last = parameterTypes.length - 1;
        // Passed through unchanged: any method that is not varargs, or a call with exactly one
        // value in the varargs place that is null or already of the array type, such as
        // f(String...) given a String[].
        if (!executable.isVarArgs() || (args.length == parameterTypes.length
                && (args[last] == null || parameterTypes[last].isInstance(args[last])))) {
            return args;
        }
        // A lone Object[] (a converted JS array) is spread, so f(int...) given [1, 2] gets
        // int[]{1, 2}. Array.set only unboxes and widens, so a Double going into an int[] throws.
        Object[] rest = args.length == parameterTypes.length && args[last] instanceof Object[]
                ? (Object[]) args[last] : Arrays.copyOfRange(args, last, args.length);
        Object array = Array.newInstance(parameterTypes[last].getComponentType(), rest.length);
        for (int i = 0; i < rest.length; i++) {
            Array.set(array, i, rest[i]);
        }
        // With one argument fewer than the parameters, the varargs array is empty; arguments past
        // the last parameter were already gathered into it.
        Object[] fitted = Arrays.copyOf(args, parameterTypes.length);
        fitted[last] = array;
        return fitted;
    }
}

/*
 * Stand-in for an outside reactive library's mapping step type.
 */
package flow.core.functions;

public interface MapFunction<T, R> {
    R apply(T value) throws Exception;
}

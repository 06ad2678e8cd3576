/*
 * Stand-in for an outside reactive library's consumer type.
 */
package flow.core.functions;

public interface ValueConsumer<T> {
    void accept(T value) throws Exception;
}

/*
 * Mutable timing counters for one call site; the name argument is not kept.
 */
package app.v8.bridge;

public final class CallStats {
    public int count;
    public long startNanos;
    public long totalNanos;

    public CallStats(String name) {
    }

}

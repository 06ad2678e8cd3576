package app.v8.core;

/**
 * Something that holds runtime resources until it is released.
 */
public interface Releasable {
    /**
     * Not AutoCloseable, so try-with-resources cannot take it despite close.
     */
    void close();

    void release();
}

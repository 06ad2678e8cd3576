/*
 * Interface for a source that delivers values of type T to a subscriber.
 */
package app.reactive;

/**
 * 发布者
 */
public interface Publisher<T> {
    void subscribe(Subscriber<? super T> actual);
}

/*
 * Callbacks a subscriber receives: the subscription first, then values, then an error or
 * completion.
 */
package app.reactive;

/**
 * 订阅者
 */
public interface Subscriber<T> {

    void onSubscribe(Subscription s);

    void onNext(T v);

    void onError(Throwable e);

    void onComplete();
}

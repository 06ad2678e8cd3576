/*
 * The link between publisher and subscriber, used to request values or cancel.
 */
package app.reactive;

/**
 * 订阅
 */
public interface Subscription {

    void request(long n);

    void cancel();

}

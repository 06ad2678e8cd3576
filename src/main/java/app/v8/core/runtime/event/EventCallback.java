package app.v8.core.runtime.event;

/**
 * A callback that a V8EventSource is given for its events.
 */
public interface EventCallback {
}

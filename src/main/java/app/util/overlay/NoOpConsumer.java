/*
 * Consumer that ignores every value, shared as one static instance.
 */
package app.util.overlay;

import io.reactivex.functions.Consumer;

public final class NoOpConsumer<T> implements Consumer<Object> {
  public static final NoOpConsumer INSTANCE = new NoOpConsumer<>();

  @Override
  public final void accept(Object t) {}
}

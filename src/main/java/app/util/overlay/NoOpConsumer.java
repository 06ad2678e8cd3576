package app.util.overlay;

import flow.core.functions.ValueConsumer;

/**
 * Ignores every value it receives; one INSTANCE is shared.
 */
public final class NoOpConsumer<T> implements ValueConsumer<Object> {
  public static final NoOpConsumer INSTANCE = new NoOpConsumer<>();

  @Override
  public final void accept(Object t) {}
}

/*
 * Provides a single static instance of a class with no state.
 */
package app.util.overlay;

public final class NoOpHolder {
  public static final NoOpHolder INSTANCE = new NoOpHolder();
}

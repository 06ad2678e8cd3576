/*
 * Adapts a Process to Closeable, so closing it destroys the process, for example in
 * try-with-resources.
 */
package app.util.overlay;

import java.io.Closeable;

public final class ProcessCloser implements Closeable {
  public final Process process;

  public ProcessCloser(Process process) {
    this.process = process;
  }

  @Override
  public final void close() {
    process.destroy();
  }
}

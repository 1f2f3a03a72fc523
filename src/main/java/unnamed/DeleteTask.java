package unnamed;

/**
 * DeleteTask is a Runnable which run a delete() task
 */
final class DeleteTask implements Runnable {
  private final Explorer owner;
  private final String path;

  DeleteTask(final Explorer owner, final String path) {
    this.owner = owner;
    this.path = path;
  }

  /**
   * A failure is printed and passed to the explorer instead of stopping the thread.
   */
  public final void run() {
    FileHandle fh = null;
    try {
      fh = FileHandle.open(path);
      fh.delete();
      fh.close();
    }
    catch (Throwable t) {
      t.printStackTrace();
      Explorer.reportError(owner, "delete()", t);
      // the handle is closed on failure too
      FileHandle.closeQuietly(fh);
    }
  }
}

package unnamed;

/**
 * ShowDirTask is a simple runnable which run the showDirectory call
 */
final class ShowDirTask implements Runnable {
  private final Explorer owner;

  ShowDirTask(final Explorer owner) {
    this.owner = owner;
  }

  public final void run() {
    try {
      // Any error from showing the directory is reported through the explorer.
      Explorer.showDirectory(owner);
    }
    catch (Throwable t) {
      t.printStackTrace();
      Explorer.reportError(owner, "showDir()", t);
    }
  }
}

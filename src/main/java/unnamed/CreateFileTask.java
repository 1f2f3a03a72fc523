package unnamed;

/**
 *  CreateFileTask is a Runnable which run a createFile() call
 */
final class CreateFileTask implements Runnable {
  private final Explorer owner;

  CreateFileTask(final Explorer owner) {
    this.owner = owner;
  }

  public final void run() {
    FileHandle fh = null;
    try {
      // The name field is appended to the current path directly, so that path is expected to end
      // with a separator.
      fh = FileHandle.open(owner.getCurrentDirectory() + Explorer.getNameField(owner).getString());
      // An existing file is left as is; the listing is refreshed in both cases.
      if (!fh.exists()) fh.createFile();
      fh.close();
      owner.refresh();
    }
    catch (Throwable t) {
      t.printStackTrace();
      Explorer.reportError(owner, "createFile()", t);
      // the handle is closed on failure too
      FileHandle.closeQuietly(fh);
    }
  }
}

package unnamed;

/**
 *  CreateFolderTask is a Runnable which run a createFolder() call
 */
final class CreateFolderTask implements Runnable {
  private final Explorer owner;

  CreateFolderTask(final Explorer owner) {
    this.owner = owner;
  }

  public final void run() {
    FileHandle fh = null;
    try {
      // A trailing '/' is added when missing, as the handle names a directory.
      fh = FileHandle.open(owner.getCurrentDirectory() + Explorer.getFolderField(owner).getString() + (Explorer.getFolderField(owner).getString().endsWith("/") ? "" : "/"));
      // An existing folder is not recreated; the view is refreshed anyway.
      if (!fh.exists()) fh.mkdir();
      fh.close();
      owner.refresh();
    }
    catch (Throwable t) {
      t.printStackTrace();
      Explorer.reportError(owner, "createFolder()", t);
      // the handle is closed on failure too
      FileHandle.closeQuietly(fh);
    }
  }
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * FileHandle wraps a JSR-75 FileConnection. Paths have no "file:///" prefix and start with the
 * root, e.g. "c/dir/A.class"; a folder path ends with '/'.
 */
public final class FileHandle {
  private final FileConnection fc;
  private String path;
  /** Streams handed out, closed together with the handle. */
  private final Vector streams = new Vector();

  private FileHandle(FileConnection fc, String path) {
    this.fc = fc;
    this.path = path;
  }

  public static FileHandle open(String path) throws IOException {
    return new FileHandle((FileConnection) Connector.open("file:///" + path), path);
  }

  /**
   * Tells whether a file or folder exists; a path that cannot be opened counts as missing.
   */
  public static boolean exists(String path) {
    try {
      FileHandle fh = open(path);
      boolean result = fh.exists();
      fh.close();
      return result;
    }
    catch (Exception e) {
      return false;
    }
  }

  public boolean exists() {
    return fc.exists();
  }

  public void createFile() throws IOException {
    fc.create();
  }

  public void mkdir() throws IOException {
    fc.mkdir();
  }

  /**
   * Deletes the file or the empty folder.
   */
  public void delete() throws IOException {
    // closeStreams also empties the list, so a later close() only closes the connection.
    closeStreams();
    fc.delete();
  }

  /**
   * Renames in place; newName has no path. The handle then names the renamed file.
   */
  public void rename(String newName) throws IOException {
    fc.rename(newName);
    // Only the last segment changes: "c/dir/old/" renamed to "new" gives "c/dir/new/", and
    // "c/A.class" to "B.class" gives "c/B.class".
    String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    p = p.substring(0, p.lastIndexOf('/') + 1) + newName;
    // A folder keeps its trailing '/' even when newName has none.
    if (path.endsWith("/") && !p.endsWith("/")) p += "/";
    path = p;
  }

  /**
   * Closes the streams opened through this handle and then the connection.
   */
  public void close() throws IOException {
    closeStreams();
    fc.close();
  }

  /**
   * Closes a handle that is done with, on failure paths too: a null handle is skipped and a
   * failure to close is dropped.
   */
  public static void closeQuietly(FileHandle fh) {
    try {
      if (fh != null) fh.close();
    }
    catch (Throwable e) {
      // already closed
    }
  }

  private void closeStreams() {
    // A stream that fails to close is dropped anyway; only InputStream and OutputStream objects
    // are ever added.
    for (int i = 0; i < streams.size(); i++) {
      Object s = streams.elementAt(i);
      try {
        if (s instanceof InputStream) ((InputStream) s).close();
        else ((OutputStream) s).close();
      }
      catch (IOException e) {
        // already closed or broken; nothing to do
      }
    }
    streams.removeAllElements();
  }

  /**
   * The whole path, e.g. "c/dir/A.class".
   */
  public String getPath() {
    return path;
  }

  /**
   * The last path segment; a folder name ends with '/'.
   */
  public String getName() {
    // Searching from end - 1 skips a folder's trailing '/': "c/dir/" gives "dir/", and the root
    // "c/" gives "c/".
    int end = path.endsWith("/") ? path.length() - 1 : path.length();
    return path.substring(path.lastIndexOf('/', end - 1) + 1);
  }

  public long fileSize() throws IOException {
    return fc.fileSize();
  }

  /**
   * Names in the folder; folder names end with '/'.
   */
  public Enumeration list() throws IOException {
    return fc.list();
  }

  public InputStream openInputStream() throws IOException {
    InputStream is = fc.openInputStream();
    // Registered so that close() and delete() also close it.
    streams.addElement(is);
    return is;
  }

  /**
   * A stream that replaces the whole content; a missing file is created first.
   */
  public OutputStream openOutputStream() throws IOException {
    // An existing file is truncated first so that shorter new content leaves no old tail.
    if (!fc.exists()) fc.create();
    else fc.truncate(0);
    OutputStream os = fc.openOutputStream();
    streams.addElement(os);
    return os;
  }
}

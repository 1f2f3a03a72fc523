package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Explorer is a list browsing the JSR-75 file system. Paths have no "file:///" prefix: "" is the
 * list of roots, a folder path ends with '/', e.g. "c/dir/".
 */
public final class Explorer extends MenuList implements CommandListener {
  /**
   * Row name that leads to the parent folder.
   */
  private static final String UP = "..";

  private final Display display;
  /** The program's listener: gets chosen files and every foreign command. */
  private CommandListener listener;
  /** Folder to list on the next refresh. */
  private String path = "";
  /** Folder the rows belong to, and the entry names parallel to the rows. */
  private String listedPath = "";
  private Vector entries = new Vector();
  /** Entry to highlight after the next listing (the folder just left). */
  private String focusName;
  private String selectedPath;
  /** File icons by extension without the dot. */
  private final Hashtable icons = new Hashtable();
  /** Serializes the listings. */
  private final Object listLock = new Object();

  private final Command newFileCommand = new Command("Новый файл", Command.SCREEN, 1);
  private final Command newFolderCommand = new Command("Новая папка", Command.SCREEN, 2);
  private final Command deleteCommand = new Command("Удалить", Command.SCREEN, 3);
  private final Command okCommand = new Command("OK", Command.OK, 0);
  private final Command backCommand = new Command("Назад", Command.BACK, 0);
  private final TextBox nameBox = new TextBox("Новый файл", "", 256, TextField.ANY);
  private final TextBox folderBox = new TextBox("Новая папка", "", 256, TextField.ANY);

  public Explorer(Display display) {
    super();
    this.display = display;
    addCommand(newFileCommand);
    addCommand(newFolderCommand);
    addCommand(deleteCommand);
    // The list's own listener stays this object. The override below only stores the program's.
    super.setCommandListener(this);
    nameBox.addCommand(okCommand);
    nameBox.addCommand(backCommand);
    nameBox.setCommandListener(this);
    folderBox.addCommand(okCommand);
    folderBox.addCommand(backCommand);
    folderBox.setCommandListener(this);
  }

  /**
   * Stores the program's listener; the explorer keeps listening to its own list.
   */
  public void setCommandListener(CommandListener l) {
    listener = l;
  }

  /**
   * Sets the folder to list, "" for the roots; a missing trailing '/' is added.
   */
  public synchronized void setPath(String p) {
    if (p == null) p = "";
    // "c/dir" becomes "c/dir/", and "" stays the roots.
    if (p.length() > 0 && !p.endsWith("/")) p += "/";
    path = p;
  }

  public synchronized String getCurrentDirectory() {
    return path;
  }

  public synchronized String getSelectedPath() {
    return selectedPath;
  }

  /**
   * Records a file as chosen, as a SELECT on it would.
   */
  public synchronized void setSelectedPath(String p) {
    selectedPath = p;
  }

  /**
   * A new handle on the chosen file; the caller closes it.
   */
  public FileHandle getSelectedFile() throws java.io.IOException {
    String p = getSelectedPath();
    // null when no file has been chosen.
    return p == null ? null : FileHandle.open(p);
  }

  /**
   * Sets the icon of files with the given extension (no dot); null removes it.
   */
  public void setIcon(String ext, Image img) {
    // Keys are lowercased, as in iconFor, so "JAR" and "jar" share one icon.
    if (img == null) icons.remove(ext.toLowerCase());
    else icons.put(ext.toLowerCase(), img);
  }

  /**
   * Lists the current folder again, on a thread.
   */
  public void refresh() {
    // Each call starts a thread. listLock makes the listings run one after another.
    new Thread(new ShowDirTask(this)).start();
  }

  public void commandAction(Command c, Displayable d) {
    if (d == nameBox || d == folderBox) {
      // the explorer comes back before the task runs, the task refreshes it
      display.setCurrent(this);
      if (c == okCommand) {
        if (d == nameBox) new Thread(new CreateFileTask(this)).start();
        else new Thread(new CreateFolderTask(this)).start();
      }
      return;
    }
    if (c == SELECT_COMMAND) {
      choose();
    }
    else if (c == newFileCommand || c == newFolderCommand) {
      // nothing can be made beside the roots
      if (getCurrentDirectory().length() == 0) {
        showAlert(this, "Откройте папку");
        return;
      }
      TextBox box = c == newFileCommand ? nameBox : folderBox;
      box.setString("");
      display.setCurrent(box);
    }
    else if (c == deleteCommand) {
      // The path is taken now, on the event thread, before the highlight can change.
      final String p = highlightedPath();
      if (p == null) return;
      new Thread(new Runnable() {
        public void run() {
          // Both run in turn on one thread, so the listing shows the folder after the deletion.
          new DeleteTask(Explorer.this, p).run();
          new ShowDirTask(Explorer.this).run();
        }
      }).start();
    }
    else if (listener != null) {
      listener.commandAction(c, this);
    }
  }

  /**
   * SELECT: a folder or ".." is entered, a file is handed to the program's listener.
   */
  private void choose() {
    String name;
    // Same lock as Swap, so the rows, entries and listedPath read here belong to one listing.
    synchronized (this) {
      int i = getSelectedIndex();
      if (i < 0 || i >= entries.size()) return;
      name = (String) entries.elementAt(i);
      if (name.equals(UP)) {
        // from "c/dir/" to "c/", from "c/" to the roots
        String p = listedPath.substring(0, listedPath.length() - 1);
        // From "c/", p is "c" and lastIndexOf gives -1, so path becomes "" and focusName "c/",
        // highlighting that root.
        path = p.substring(0, p.lastIndexOf('/') + 1);
        focusName = p.substring(p.lastIndexOf('/') + 1) + "/";
      }
      else if (name.endsWith("/")) {
        path = listedPath + name;
        focusName = null;
      }
      else {
        selectedPath = listedPath + name;
        // A null name marks a file, so the listener is told below.
        name = null;
      }
    }
    // Refresh and the listener run after the lock is released.
    if (name != null) refresh();
    else if (listener != null) listener.commandAction(SELECT_COMMAND, this);
  }

  /**
   * Path of the highlighted entry, null for ".." and the roots.
   */
  private synchronized String highlightedPath() {
    int i = getSelectedIndex();
    // Nothing is returned at the roots, so a root cannot be deleted.
    if (listedPath.length() == 0 || i < 0 || i >= entries.size()) return null;
    String name = (String) entries.elementAt(i);
    return name.equals(UP) ? null : listedPath + name;
  }

  /**
   * Lists the current folder: the roots at "", else "..", the folders and the files, each group
   * sorted. The rows are built here and swapped in at once on the event thread, which also paints
   * the list; the call returns once they are shown.
   */
  static void showDirectory(final Explorer e) throws java.io.IOException {
    // Locks listLock, not the explorer, so Swap can take the explorer's lock on the event thread
    // meanwhile.
    synchronized (e.listLock) {
      String p = e.getCurrentDirectory();
      Vector names = new Vector();
      if (p.length() == 0) {
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
          String r = (String) roots.nextElement();
          // Root names get a trailing '/' so they read as folders.
          insertSorted(names, r.endsWith("/") ? r : r + "/");
        }
      }
      else {
        Vector folders = new Vector();
        Vector files = new Vector();
        FileHandle fh = FileHandle.open(p);
        try {
          Enumeration en = fh.list();
          while (en.hasMoreElements()) {
            String n = (String) en.nextElement();
            // Names ending in '/' are folders.
            insertSorted(n.endsWith("/") ? folders : files, n);
          }
        }
        finally {
          // The handle is closed even when listing throws.
          fh.close();
        }
        // ".." comes first, so it is row 0 and the default focus.
        names.addElement(UP);
        for (int i = 0; i < folders.size(); i++) names.addElement(folders.elementAt(i));
        for (int i = 0; i < files.size(); i++) names.addElement(files.elementAt(i));
      }
      Image[] images = new Image[names.size()];
      // Icons are looked up here, off the event thread.
      for (int i = 0; i < images.length; i++) images[i] = e.iconFor((String) names.elementAt(i));
      Swap swap = new Swap(e, p, names, images);
      e.display.callSerially(swap);
      // Waits at most 5 seconds for the rows. After that the listing returns whether or not they
      // are shown.
      swap.waitDone(5000);
    }
  }

  /**
   * Replaces the rows and the entry names together.
   */
  private static final class Swap implements Runnable {
    private final Explorer e;
    private final String path;
    private final Vector names;
    private final Image[] images;
    private boolean done;

    Swap(Explorer e, String path, Vector names, Image[] images) {
      this.e = e;
      this.path = path;
      this.names = names;
      this.images = images;
    }

    public void run() {
      try {
        // Rows, entries and listedPath change under one lock.
        synchronized (e) {
          int focus = 0;
          e.deleteAll();
          for (int i = 0; i < images.length; i++) {
            String n = (String) names.elementAt(i);
            e.append(n, images[i]);
            if (n.equals(e.focusName)) focus = i;
          }
          // setSelectedIndex needs an existing row. With no roots the list stays empty.
          if (images.length > 0) e.setSelectedIndex(focus, true);
          e.entries = names;
          e.listedPath = path;
          e.focusName = null;
        }
      }
      finally {
        // done is set in finally, so the waiter is released even if the swap throws.
        synchronized (this) {
          done = true;
          notifyAll();
        }
      }
    }

    synchronized void waitDone(long timeout) {
      long end = System.currentTimeMillis() + timeout;
      long left = timeout;
      // Loops over early wakeups, waiting only the time left. An interrupt ends the wait.
      while (!done && left > 0) {
        try {
          wait(left);
        }
        catch (InterruptedException ie) {
          return;
        }
        left = end - System.currentTimeMillis();
      }
    }
  }

  private Image iconFor(String name) {
    // Folders and names without a dot get no icon. "a.b.JAR" looks up "jar".
    if (name.endsWith("/")) return null;
    int dot = name.lastIndexOf('.');
    if (dot < 0) return null;
    return (Image) icons.get(name.substring(dot + 1).toLowerCase());
  }

  /**
   * Inserts keeping the vector sorted by name, case ignored.
   */
  private static void insertSorted(Vector v, String s) {
    String key = s.toLowerCase();
    int i = v.size();
    while (i > 0 && ((String) v.elementAt(i - 1)).toLowerCase().compareTo(key) > 0) i--;
    v.insertElementAt(s, i);
  }

  /**
   * Shows an error alert, then the explorer again.
   */
  static void reportError(Explorer e, String where, Throwable t) {
    showAlert(e, where + ": " + t.toString());
  }

  private static void showAlert(Explorer e, String message) {
    Alert alert = new Alert("Ошибка", message, null, AlertType.ERROR);
    // FOREVER keeps the alert until it is dismissed. The explorer is shown after it.
    alert.setTimeout(Alert.FOREVER);
    e.display.setCurrent(alert, e);
  }

  static TextBox getNameField(Explorer e) {
    return e.nameBox;
  }

  static TextBox getFolderField(Explorer e) {
    return e.folderBox;
  }
}

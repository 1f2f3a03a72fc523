package unnamed;

import javax.microedition.lcdui.List;

/**
 * MenuList is an implicit List of text rows, used for the program's menus and listings.
 */
public class MenuList extends List {
  private boolean fullScreen;
  /** Title kept aside while the title bar is hidden. */
  private String savedTitle;

  public MenuList(String title) {
    super(title, List.IMPLICIT);
  }

  public MenuList() {
    this(null);
  }

  /**
   * Appends a text row; a null item becomes an empty separator row.
   */
  public int addItem(String item) {
    // List.append throws on null text, hence the empty string.
    return append(item == null ? "" : item, null);
  }

  /**
   * A List has no real full-screen mode, so full screen only hides the title; it comes back when
   * the mode is switched off.
   */
  public void setFullScreenMode(boolean mode) {
    // A repeated call does nothing, so a second true cannot overwrite savedTitle with the hidden
    // null title.
    if (mode == fullScreen) return;
    if (mode) {
      savedTitle = getTitle();
      fullScreen = true;
      super.setTitle(null);
    }
    else {
      fullScreen = false;
      super.setTitle(savedTitle);
    }
  }

  public void setTitle(String title) {
    // in full screen the title is only remembered
    if (fullScreen) savedTitle = title;
    else super.setTitle(title);
  }
}

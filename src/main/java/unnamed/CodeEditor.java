package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Code text editor canvas: the text is kept as a Vector of line Strings (joined by "\n" in
 * getText), the caret is a line index plus a column that may stand at the end of the line.
 * Single lines are edited in a TextBox.
 */
public final class CodeEditor extends Canvas implements CommandListener
{
   /**
    * Smallest edit box size. openBox raises it only for longer lines.
    */
   private static final int MIN_BOX_SIZE = 256;

   private Display display;
   private Font font;
   private int lineHeight;
   /** Lines of the text, never empty: an empty text is one empty line. */
   private Vector lines = new Vector();
   /** Caret line and column; column runs from 0 to the line length. */
   private int line;
   private int column;
   /** First line drawn and horizontal scroll in pixels, both adjusted in paint. */
   private int topLine;
   private int scrollX;
   /** Text offsets of the last search match, empty when matchEnd <= matchStart. */
   private int matchStart = -1;
   private int matchEnd = -1;
   private TextBox editBox;
   /** True while the edit box holds a new line rather than the current one. */
   private boolean inserting;
   private Command okCommand;
   private Command backCommand;
   private Command insertCommand;
   private Command deleteCommand;
   private CommandListener commandListener;

   public CodeEditor(Display d) {
      this.display = d;
      this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.lineHeight = this.font.getHeight();
      this.okCommand = new Command("OK", Command.OK, 0);
      this.backCommand = new Command("Назад", Command.BACK, 0);
      this.insertCommand = new Command("Вставить строку", Command.SCREEN, 10);
      this.deleteCommand = new Command("Удалить строку", Command.SCREEN, 11);
      this.editBox = new TextBox("Строка", "", MIN_BOX_SIZE, TextField.ANY);
      this.editBox.addCommand(this.okCommand);
      this.editBox.addCommand(this.backCommand);
      this.editBox.setCommandListener(this);
      super.addCommand(this.insertCommand);
      super.addCommand(this.deleteCommand);
      // Own commands come here first; the rest go on to the program's listener.
      super.setCommandListener(this);
      // Starts with one empty line, as the rule on lines requires.
      this.lines.addElement("");
   }

   /**
    * The canvas keeps itself as listener. The given listener only gets the commands the editor
    * does not handle.
    */
   public final void setCommandListener(CommandListener listener) {
      this.commandListener = listener;
   }

   /**
    * Replaces the whole text; caret, scroll and highlight go back to the start.
    */
   public final void setText(String text) {
      // split always gives at least one line, so a null or empty text becomes one empty line.
      this.lines = split(text == null ? "" : text);
      this.line = 0;
      this.column = 0;
      this.topLine = 0;
      this.scrollX = 0;
      this.clearMatch();
      this.repaint();
   }

   /**
    * Lines are joined with no trailing newline: "a", "", "b" give "a\n\nb".
    */
   public final String getText() {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < this.lines.size(); ++i) {
         if (i > 0) {
            sb.append('\n');
         }
         sb.append(this.lineAt(i));
      }

      return sb.toString();
   }

   public final int getCaretPosition() {
      return this.lineStart(this.line) + this.column;
   }

   public final String getCurrentLine() {
      return this.lineAt(this.line);
   }

   /**
    * Looks for what at or after from; a match gets highlighted and the caret goes to its end, so
    * searching again from the caret finds the next one. No match leaves everything as it was.
    */
   public final void find(String what, int from, boolean ignoreCase) {
      // A null or empty pattern leaves everything as it was.
      if (what == null || what.length() == 0) {
         return;
      }

      String text = this.getText();
      if (ignoreCase) {
         // per-char lowering keeps offsets equal to those of getText
         text = lower(text);
         what = lower(what);
      }

      // A negative start is searched from 0.
      int index = text.indexOf(what, Math.max(0, from));
      if (index < 0) {
         return;
      }

      this.matchStart = index;
      this.matchEnd = index + what.length();
      this.setCaretOffset(this.matchEnd);
      this.repaint();
   }

   /**
    * OK and Back in the box both return to the canvas. Only OK stores the text.
    */
   public final void commandAction(Command cmd, Displayable displayable) {
      if (displayable == this.editBox) {
         if (cmd == this.okCommand) {
            this.storeLine(this.editBox.getString());
         }

         this.display.setCurrent(this);
      } else if (cmd == this.insertCommand) {
         this.openBox(true);
      } else if (cmd == this.deleteCommand) {
         this.deleteLine();
      } else if (this.commandListener != null) {
         this.commandListener.commandAction(cmd, this);
      }
   }

   private void openBox(boolean insert) {
      String s = insert ? "" : this.getCurrentLine();
      this.inserting = insert;
      // Empty first so a smaller maximum never clashes with the old contents.
      this.editBox.setString("");
      this.editBox.setMaxSize(Math.max(MIN_BOX_SIZE, s.length()));
      this.editBox.setString(s);
      this.display.setCurrent(this.editBox);
   }

   /**
    * Puts the box text in place of the current line, or after it when inserting; newlines typed
    * in the box split it into several lines.
    */
   private void storeLine(String s) {
      // Typing "x\ny" gives two lines. The caret goes to the last line stored.
      Vector parts = split(s == null ? "" : s);
      int at = this.line;
      if (this.inserting) {
         ++at;
      } else {
         // The replaced line is removed before the parts go in at its index. parts is never empty,
         // so the line count never falls to zero.
         this.lines.removeElementAt(at);
      }

      for (int i = 0; i < parts.size(); ++i) {
         this.lines.insertElementAt(parts.elementAt(i), at + i);
      }

      this.line = at + parts.size() - 1;
      if (this.inserting) {
         this.column = this.lineAt(this.line).length();
      } else {
         this.column = Math.min(this.column, this.lineAt(this.line).length());
      }

      // Offsets after the edit have moved, so the old match is dropped.
      this.clearMatch();
      this.repaint();
   }

   private void deleteLine() {
      if (this.lines.size() > 1) {
         this.lines.removeElementAt(this.line);
         // Deleting the last line moves the caret up to the new last line.
         if (this.line >= this.lines.size()) {
            this.line = this.lines.size() - 1;
         }
      } else {
         // the last line left is only emptied
         this.lines.setElementAt("", 0);
      }

      this.column = Math.min(this.column, this.lineAt(this.line).length());
      this.clearMatch();
      this.repaint();
   }

   private String lineAt(int i) {
      return (String) this.lines.elementAt(i);
   }

   /** Text offset of the first character of line i. */
   private int lineStart(int i) {
      int offset = 0;
      for (int k = 0; k < i; ++k) {
         // The +1 counts the newline between lines.
         offset += this.lineAt(k).length() + 1;
      }

      return offset;
   }

   private void setCaretOffset(int offset) {
      int i = 0;
      offset = Math.max(0, offset);
      // An offset equal to a line length stays at that line's end.
      while (i < this.lines.size() - 1 && offset > this.lineAt(i).length()) {
         offset -= this.lineAt(i).length() + 1;
         ++i;
      }

      this.line = i;
      this.column = Math.min(offset, this.lineAt(i).length());
   }

   private void clearMatch() {
      this.matchStart = -1;
      this.matchEnd = -1;
   }

   /**
    * Always returns at least one line: "" gives [""], and "a\n" gives ["a", ""].
    */
   private static Vector split(String s) {
      Vector v = new Vector();
      int pos = 0;
      int next;
      while ((next = s.indexOf('\n', pos)) >= 0) {
         v.addElement(s.substring(pos, next));
         pos = next + 1;
      }

      v.addElement(s.substring(pos));
      return v;
   }

   /**
    * One char in, one char out, so offsets match those of s.
    */
   private static String lower(String s) {
      StringBuffer sb = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); ++i) {
         sb.append(Character.toLowerCase(s.charAt(i)));
      }

      return sb.toString();
   }

   /**
    * Painting also updates topLine and scrollX so the caret is visible.
    */
   public final void paint(Graphics g) {
      int width = this.getWidth();
      int height = this.getHeight();
      // At least one row, even when the screen is shorter than a line.
      int rows = Math.max(1, height / this.lineHeight);
      // Scroll so the caret line and column are on screen.
      if (this.line < this.topLine) {
         this.topLine = this.line;
      } else if (this.line >= this.topLine + rows) {
         this.topLine = this.line - rows + 1;
      }

      String current = this.getCurrentLine();
      int caretX = this.font.stringWidth(current.substring(0, this.column));
      if (caretX < this.scrollX) {
         // Scrolls left so the caret sits a third of the width in: width 240 and caretX 100 give
         // scrollX 20.
         this.scrollX = Math.max(0, caretX - width / 3);
      } else if (caretX - this.scrollX > width - 2) {
         this.scrollX = caretX - width * 2 / 3;
      }

      g.setFont(this.font);
      g.setColor(230, 255, 230);
      g.fillRect(0, 0, width, height);
      int start = this.lineStart(this.topLine);

      for (int i = this.topLine; i < this.lines.size() && i < this.topLine + rows; ++i) {
         String s = this.lineAt(i);
         int y = (i - this.topLine) * this.lineHeight;
         if (i == this.line) {
            g.setColor(205, 240, 205);
            g.fillRect(0, y, width, this.lineHeight);
         }

         // the part of the search match that falls on this line
         int a = Math.max(this.matchStart, start);
         int b = Math.min(this.matchEnd, start + s.length());
         // A cleared match (-1, -1) gives b = -1, so nothing is drawn.
         if (a < b) {
            g.setColor(140, 210, 140);
            g.fillRect(this.font.stringWidth(s.substring(0, a - start)) - this.scrollX, y,
                  this.font.stringWidth(s.substring(a - start, b - start)), this.lineHeight);
         }

         g.setColor(20, 80, 20);
         g.drawString(s, -this.scrollX, y, Graphics.TOP | Graphics.LEFT);
         if (i == this.line) {
            g.fillRect(caretX - this.scrollX, y, 1, this.lineHeight);
         }

         // The next line's offset, past the newline.
         start += s.length() + 1;
      }
   }

   protected final void keyPressed(int keyCode) {
      int gameAction;
      try {
         // Key codes with no game action throw here and are ignored.
         gameAction = this.getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
         return;
      }

      // Length of the line before the move, used by RIGHT.
      int length = this.getCurrentLine().length();
      switch (gameAction) {
         case UP:
            if (this.line > 0) {
               --this.line;
            }
            break;
         case DOWN:
            if (this.line < this.lines.size() - 1) {
               ++this.line;
            }
            break;
         case LEFT:
            // at the line start step to the end of the line above
            if (this.column > 0) {
               --this.column;
            } else if (this.line > 0) {
               --this.line;
               this.column = this.getCurrentLine().length();
            }
            break;
         case RIGHT:
            if (this.column < length) {
               ++this.column;
            } else if (this.line < this.lines.size() - 1) {
               ++this.line;
               this.column = 0;
            }
            break;
         case FIRE:
            // Returns before the clamp and clear below, so a search highlight stays while the box
            // is open.
            this.openBox(false);
            return;
         default:
            return;
      }

      // After UP or DOWN onto a shorter line, the column is cut to its length and stays cut.
      this.column = Math.min(this.column, this.getCurrentLine().length());
      // Any caret move drops the search highlight.
      this.clearMatch();
      this.repaint();
   }

   protected final void keyRepeated(int keyCode) {
      // Held keys repeat the same move.
      this.keyPressed(keyCode);
   }
}

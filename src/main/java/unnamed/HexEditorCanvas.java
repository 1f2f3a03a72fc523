/*
 * Full-screen byte editor: paint draws the bytes as two-digit hex on the left half and as
 * characters on the right, with a cursor at index baseOffset + column + row * bytesPerRow.
 * keyPressed moves that cursor, deletes with the clear key, opens a popup of the commands added
 * through addCommand, or on FIRE shows the options list. Choosing an option in commandAction fills
 * and shows the edit box; OK there parses its text to edit, insert, seek or search, then returns
 * to the canvas. Bytes live in a buffer of which only the first dataLength count, and getData
 * hands back just those.
 */
package unnamed;

import java.util.Enumeration;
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

public final class HexEditorCanvas extends Canvas implements CommandListener
{
   private Display display;
   /**
    * 0 hides the popup menu, 1 shows it.
    */
   private int menuState = 0;
   /**
    * Index chosen in the options list, kept until OK in the edit box applies it.
    */
   private int selectedOption = -1;
   private int width;
   /**
    * Screen height less one line for the title strip and one for the soft-key bar.
    */
   private int contentHeight;
   private byte[] data;
   /**
    * Index of the first byte on screen; usually a multiple of bytesPerRow, but seekTo may clamp it
    * to dataLength - visibleCount.
    */
   private int baseOffset;
   /**
    * Bytes on screen, min(dataLength, bytesPerRow * visibleRows).
    */
   private int visibleCount;
   private int lineHeight;
   private int charWidth;
   private int column;
   private int row;
   private int bytesPerRow;
   private int visibleRows;
   /**
    * Count of bytes in use; data.length may be larger once insertByte has grown the buffer.
    */
   private int dataLength;
   private int halfWidth;
   private Font font;
   private MenuList optionsList;
   private TextBox editBox;
   private Command okCommand;
   private Command backCommand;
   private Vector menuCommands;
   private CommandListener commandListener;
   private int menuIndex;
   private int menuX;
   private int menuY;
   private int menuWidth;
   private int menuHeight;
   private int deleteKeyCode;
   private int menuKeyCode;
   private String title = "";

   public HexEditorCanvas(byte[] source, Display d) {
      this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.optionsList = new MenuList("Опции");
      this.editBox = new TextBox("", "", 512, TextField.ANY);
      this.okCommand = new Command("OK", Command.OK, 0);
      this.backCommand = new Command("Назад", Command.BACK, 0);
      this.setFullScreenMode(true);
      this.display = d;
      this.lineHeight = this.font.getHeight();
      this.width = this.getWidth();
      this.contentHeight = this.getHeight() - 2 * this.lineHeight;
      this.charWidth = this.font.stringWidth("FF") + 1;
      this.halfWidth = this.width / 2;
      // Rounds down to whole cells. Example: width 240 and a 13-pixel cell give 120 - 120 % 13 =
      // 117, so bytesPerRow is 117 / 13 = 9.
      this.halfWidth -= this.halfWidth % this.charWidth;
      this.bytesPerRow = this.halfWidth / this.charWidth;
      this.visibleRows = this.contentHeight / this.lineHeight;
      this.optionsList.setCommandListener(this);
      this.optionsList.setSelectCommand(this.okCommand);
      this.optionsList.addCommand(this.okCommand);
      this.optionsList.addCommand(this.backCommand);
      // commandAction's switches use these positions: 0-2 edit, 4-7 insert, 9 delete, 10 go to,
      // 12-14 search onward and 15-17 search from the start, while the null items at 3, 8 and 11
      // are no-ops; reordering the items breaks that mapping.
      this.optionsList.addItem("HEX");
      this.optionsList.addItem("DEC");
      this.optionsList.addItem("Символ");
      this.optionsList.addItem(null);
      this.optionsList.addItem("Вставить HEX");
      this.optionsList.addItem("Вставить DEC");
      this.optionsList.addItem("Вставить символ");
      this.optionsList.addItem("Вставить строку");
      this.optionsList.addItem(null);
      this.optionsList.addItem("Удалить байт");
      this.optionsList.addItem("Перейти");
      this.optionsList.addItem(null);
      this.optionsList.addItem("Поиск HEX");
      this.optionsList.addItem("Поиск DEC");
      this.optionsList.addItem("Поиск символа");
      this.optionsList.addItem("Поиск HEX c начала");
      this.optionsList.addItem("Поиск DEC c начала");
      this.optionsList.addItem("Поиск символа c начала");
      this.editBox.addCommand(this.okCommand);
      this.editBox.addCommand(this.backCommand);
      this.editBox.setCommandListener(this);
      this.menuCommands = new Vector();
      this.deleteKeyCode = KeyCodes.getClearKeyCode();
      this.menuKeyCode = KeyCodes.getMenuKeyCode();
      // The editor starts with no data until setData is called.
      this.loadData(null);
   }

   /**
    * Overrides Displayable.addCommand, so commands go to the canvas's own popup rather than to the
    * platform; a command already present is ignored.
    */
   public final void addCommand(Command cmd) {
      if (cmd == null) {
         // a null entry is drawn as a separator
         this.menuCommands.addElement(null);
         this.repaint();
         return;
      } else if (!this.menuCommands.contains(cmd)) {
         this.menuCommands.addElement(cmd);
         // with room for the numbers painted before each label
         int labelWidth = this.font.stringWidth(cmd.getLabel()) + this.font.stringWidth(String.valueOf(this.menuCommands.size()));
         if (this.menuWidth - 4 < labelWidth) {
            this.menuWidth = 4 + labelWidth;
            // The popup only ever widens, and it stays right-aligned.
            this.menuX = this.width - this.menuWidth;
         }

         this.menuHeight = 4 + this.menuCommands.size() * this.lineHeight;
         // The popup's bottom edge sits on the soft-key bar.
         this.menuY = this.contentHeight - this.menuHeight;
         this.repaint();
      }
   }

   private void setMenuVisible(boolean visible) {
      // An empty command list keeps the popup closed, and the selection restarts at the first
      // entry each time.
      if (visible && !this.menuCommands.isEmpty()) {
         this.menuState = 1;
      } else {
         this.menuState = 0;
      }

      this.menuIndex = 0;
      this.repaint();
   }

   public final void removeCommand(Command cmd) {
      this.menuCommands.removeElement(cmd);
      this.repaint();
   }

   public final void setData(byte[] data) {
      this.loadData(data);
   }

   /**
    * Null while no data is loaded; otherwise just the dataLength bytes in use, without the spare
    * capacity.
    */
   public final byte[] getData() {
      return this.data != null ? ExceptionEntry.copyOf(this.data, this.dataLength) : null;
   }

   /**
    * Resets the window and cursor to the start. Example: 50 bytes with 9 per row and 20 rows give
    * visibleCount min(50, 180) = 50.
    */
   private void loadData(byte[] data) {
      if (data != null) {
         this.data = ExceptionEntry.copyOf(data, data.length);
      } else {
         this.data = null;
      }

      this.baseOffset = 0;
      this.row = 0;
      this.column = 0;
      if (data != null) {
         this.dataLength = this.data.length;
         this.visibleCount = Math.min(this.dataLength, this.bytesPerRow * this.visibleRows);
      } else {
         this.dataLength = 0;
         this.visibleCount = 0;
      }

      System.gc();
      this.repaint();
   }

   /**
    * Works in two steps. OK in the options list remembers the option, titles the edit box with its
    * label, shows it and prefills it; OK in the edit box then applies that option at the cursor.
    * Back from the options list just returns to the canvas.
    */
   public final void commandAction(Command cmd, Displayable displayable) {
      if (displayable == this.optionsList && cmd == this.okCommand) {
         this.selectedOption = this.optionsList.getSelectedIndex();
         this.editBox.setTitle(this.optionsList.getString(this.selectedOption));
         this.display.setCurrent(this.editBox);
         switch (this.selectedOption) {
            case 0:
               this.editBox.setMaxSize(2);
               // Edit and search options prefill the current byte in the form being entered.
               this.editBox.setString(toHex(this.data[this.baseOffset + this.column + this.row * this.bytesPerRow]));
               break;
            case 1:
               this.editBox.setMaxSize(4);
               // Decimal shows the signed value, so 0xFF reads "-1"; four characters leave room
               // for "-128".
               this.editBox.setString(Integer.toString(this.data[this.baseOffset + this.column + this.row * this.bytesPerRow]));
               break;
            case 2:
               this.editBox.setMaxSize(1);
               this.editBox.setString(String.valueOf((char) this.data[this.baseOffset + this.column + this.row * this.bytesPerRow]));
               break;
            case 3:
            case 8:
            case 11:
            default:
               break;
            case 4:
               this.editBox.setMaxSize(2);
               this.editBox.setString("");
               break;
            case 5:
               this.editBox.setMaxSize(4);
               this.editBox.setString("");
               break;
            case 6:
               this.editBox.setMaxSize(1);
               this.editBox.setString("");
               break;
            case 7:
               this.editBox.setMaxSize(512);
               this.editBox.setString("");
               break;
            case 9:
               // Delete acts at once, replacing the edit box just shown with the canvas.
               this.display.setCurrent(this);
               this.deleteByte(this.baseOffset + this.column + this.row * this.bytesPerRow);
               // Left then right puts the cursor back on a valid byte; after deleting the last
               // byte it lands on the new last one.
               this.moveLeft();
               this.moveRight();
               break;
            case 10:
               // Allows as many digits as dataLength has, prefilled with the offset of the first
               // byte on screen.
               this.editBox.setMaxSize(String.valueOf(this.dataLength).length());
               this.editBox.setString(String.valueOf(this.baseOffset));
               break;
            case 12:
            case 15:
               this.editBox.setMaxSize(2);
               this.editBox.setString(toHex(this.data[this.baseOffset + this.column + this.row * this.bytesPerRow]));
               break;
            case 13:
            case 16:
               this.editBox.setMaxSize(4);
               this.editBox.setString(Integer.toString(this.data[this.baseOffset + this.column + this.row * this.bytesPerRow]));
               break;
            case 14:
            case 17:
               this.editBox.setMaxSize(1);
               this.editBox.setString("" + (char) this.data[this.baseOffset + this.column + this.row * this.bytesPerRow]);
         }
      } else if (displayable == this.optionsList && cmd == this.backCommand) {
         this.display.setCurrent(this);
      } else if (displayable == this.editBox) {
         if (cmd == this.okCommand) {
            try {
               switch (this.selectedOption) {
                  case 0:
                     // Text is parsed as an int and then cut to a byte, so "FF" stores -1 and
                     // decimal "200" stores -56 (0xC8).
                     this.data[this.baseOffset + this.column + this.row * this.bytesPerRow] = (byte) Integer.parseInt(this.editBox.getString(), 16);
                     break;
                  case 1:
                     this.data[this.baseOffset + this.column + this.row * this.bytesPerRow] = (byte) Integer.parseInt(this.editBox.getString());
                     break;
                  case 2:
                     this.data[this.baseOffset + this.column + this.row * this.bytesPerRow] = (byte) this.editBox.getString().charAt(0);
                     break;
                  case 3:
                  case 8:
                  case 9:
                  case 11:
                  default:
                     break;
                  case 4:
                     // The text is parsed before the call, so bad text inserts nothing; the new
                     // byte takes the cursor's place and pushes the old one right.
                     this.insertByte(this.baseOffset + this.column + this.row * this.bytesPerRow, (byte) Integer.parseInt(this.editBox.getString(), 16));
                     break;
                  case 5:
                     this.insertByte(this.baseOffset + this.column + this.row * this.bytesPerRow, (byte) Integer.parseInt(this.editBox.getString()));
                     break;
                  case 6:
                     this.insertByte(this.baseOffset + this.column + this.row * this.bytesPerRow, (byte) this.editBox.getString().charAt(0));
                     break;
                  case 7:
                     // getBytes uses the platform's default encoding; each byte goes one past the
                     // previous one, so the string keeps its order and the cursor stays on its
                     // first byte.
                     byte[] tmpData = this.editBox.getString().getBytes();

                     for (int i = 0; i < tmpData.length; ++i) {
                        this.insertByte(this.baseOffset + this.column + this.row * this.bytesPerRow + i, tmpData[i]);
                     }
                     break;
                  case 10:
                     // An absolute offset; one out of range leaves the cursor where it is.
                     this.seekTo(Integer.parseInt(this.editBox.getString()));
                     break;
                  case 12:
                     // Forward search starts one past the cursor's byte.
                     this.seekTo(this.findByte((byte) Integer.parseInt(this.editBox.getString(), 16), this.baseOffset + this.column + this.row * this.bytesPerRow + 1));
                     break;
                  case 13:
                     this.seekTo(this.findByte((byte) Integer.parseInt(this.editBox.getString()), this.baseOffset + this.column + this.row * this.bytesPerRow + 1));
                     break;
                  case 14:
                     this.seekTo(this.findByte((byte) this.editBox.getString().charAt(0), this.baseOffset + this.column + this.row * this.bytesPerRow + 1));
                     break;
                  case 15:
                     // Searches from index 0, so a match at or before the cursor can be found.
                     this.seekTo(this.findByte((byte) Integer.parseInt(this.editBox.getString(), 16)));
                     break;
                  case 16:
                     this.seekTo(this.findByte((byte) Integer.parseInt(this.editBox.getString())));
                     break;
                  case 17:
                     this.seekTo(this.findByte((byte) this.editBox.getString().charAt(0)));
               }
            } catch (NumberFormatException e) {
               // empty or non-numeric text changes nothing
            } catch (StringIndexOutOfBoundsException e) {
               // an empty box has no character
            }
         }

         // Back, or any other command from the edit box, also ends here without changing the data.
         this.display.setCurrent(this);
      }

   }

   /**
    * Out-of-range targets, including -1 from a failed search, leave the cursor where it is. A
    * target off the screen scrolls its row into view.
    */
   private void seekTo(int location) {
      if (location >= 0 && location < this.dataLength) {
         if (location < this.baseOffset || location >= this.baseOffset + this.visibleCount) {
            // Example with 9 per row, visibleCount 180, dataLength 1000 and location 950: the row
            // start 945 is capped at 1000 - 180 = 820, which gives row 14 and column 4.
            this.baseOffset = Math.max(0, Math.min(location - location % this.bytesPerRow, this.dataLength - this.visibleCount));
         }
         this.row = (location - this.baseOffset) / this.bytesPerRow;
         this.column = (location - this.baseOffset) % this.bytesPerRow;
      }

   }

   /**
    * Shifts the tail left by one; data.length stays the same and only dataLength drops.
    */
   private void deleteByte(int index) {
      // past the data, as in an empty buffer, there is nothing to delete
      if (index >= this.dataLength) {
         return;
      }

      int i;
      for (i = index; i < this.dataLength - 1; ++i) {
         this.data[i] = this.data[i + 1];
      }

      // The window shrinks only when it already showed every byte.
      if (this.visibleCount == this.dataLength) {
         --this.visibleCount;
      }

      --this.dataLength;
   }

   /**
    * Linear scan from startIndex up to dataLength that returns the first match's index, or -1,
    * which it also returns when startIndex is at or past the end.
    */
   private int findByte(byte b, int startIndex) {
      for (int i = startIndex; i < this.dataLength; ++i) {
         if (this.data[i] == b) {
            return i;
         }
      }

      return -1;
   }

   private int findByte(byte b) {
      return this.findByte(b, 0);
   }

   /**
    * index may equal dataLength, which appends.
    */
   private void insertByte(int index, byte b) {
      // grow the buffer in steps of 15 spare bytes
      if (this.dataLength >= this.data.length) {
         // Example: 20 bytes in a 20-byte buffer give a 35-byte buffer.
         this.data = ExceptionEntry.copyOf(this.data, this.dataLength + 15);
      }

      System.gc();
      // The window gains the new byte only if it already showed all data, and never grows past a
      // screenful.
      if (this.visibleCount == this.dataLength) {
         this.visibleCount = Math.min(this.visibleCount + 1, this.bytesPerRow * this.visibleRows);
      }

      ++this.dataLength;

      // Shifting from the end down to index moves each byte before it is overwritten.
      for (int i = this.dataLength - 1; i > index; --i) {
         this.data[i] = this.data[i - 1];
      }

      this.data[index] = b;
   }

   /**
    * Draws in this order: background, divider, bytes, soft-key bar, popup, and last the title
    * strip, which is painted over anything above y = 0.
    */
   public final void paint(Graphics g) {
      // Moves the origin so that y = 0 is just under the title strip.
      g.translate(0, this.lineHeight);
      g.setFont(this.font);
      g.setColor(230, 255, 230);
      g.fillRect(0, -this.lineHeight, this.width, this.contentHeight + 2 * this.lineHeight);
      g.setColor(20, 80, 20);
      g.drawLine(this.width / 2, 0, this.width / 2, this.contentHeight);
      int x = 0;
      int y = 0;

      // hex column on the left half, characters on the right half
      for (int i = this.baseOffset; i < Math.min(this.baseOffset + this.visibleCount, this.dataLength); ++i) {
         // The cursor cell is found from the drawing position, and the same cell is highlighted in
         // both halves.
         if (x / this.charWidth == this.column && y / this.lineHeight == this.row) {
            g.setColor(20, 80, 20);
            g.fillRect(this.column * this.charWidth, this.row * this.lineHeight, this.charWidth, this.lineHeight);
            g.fillRect(this.column * this.charWidth + this.width / 2, this.row * this.lineHeight, this.charWidth, this.lineHeight);
            g.setColor(230, 255, 230);
         } else {
            g.setColor(20, 80, 20);
         }

         g.drawString(toHex(this.data[i]), x, y, Graphics.TOP | Graphics.LEFT);
         // A negative byte becomes a char at or above 0xFF80 through sign extension.
         g.drawChar((char) this.data[i], x + this.width / 2, y, Graphics.TOP | Graphics.LEFT);
         // Wrapping at halfWidth puts bytesPerRow bytes on each row.
         if ((x += this.charWidth) >= this.halfWidth) {
            x = 0;
            y += this.lineHeight;
         }
      }

      g.setColor(20, 80, 20);
      // Soft-key bar, with "Menu" on the right and "<C" on the left.
      g.fillRect(0, this.contentHeight, this.width, this.lineHeight);
      g.setColor(220, 255, 220);
      g.drawString("Menu", this.width - 1, this.contentHeight - 1 + this.lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
      g.drawString("<C", 1, this.contentHeight - 1 + this.lineHeight, Graphics.BOTTOM | Graphics.LEFT);
      if (this.menuState == 1) {
         g.setColor(200, 255, 200);
         g.fillRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
         g.setColor(50, 100, 50);
         g.drawRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
         g.setColor(80, 120, 80);
         // Highlight bar over entry menuIndex; null entries take up a row too.
         g.fillRect(this.menuX + 1, this.menuY + 2 + this.lineHeight * this.menuIndex, this.menuWidth - 2, this.lineHeight);
         int offsetY = this.menuY + 2;
         g.setColor(0);
         int pos = 0;
         Enumeration e = this.menuCommands.elements();

         while (e.hasMoreElements()) {
            Command cmd;
            if ((cmd = (Command) e.nextElement()) == null) {
               if (e.hasMoreElements()) {
                  // A separator line is drawn only when another entry follows it.
                  g.drawLine(this.menuX, offsetY + this.lineHeight / 2, this.menuX + this.menuWidth, offsetY + this.lineHeight / 2);
               }
            } else {
               String label = cmd.getLabel();
               // pos counts commands only, so the numbers skip separators; labels start after the
               // width of the largest possible number.
               ++pos;
               g.drawString(String.valueOf(pos), this.menuX + 1, offsetY, Graphics.TOP | Graphics.LEFT);
               g.drawString(label, this.menuX + 2 + this.font.stringWidth(String.valueOf(this.menuCommands.size())), offsetY, Graphics.TOP | Graphics.LEFT);
            }

            offsetY += this.lineHeight;
         }
      }

      g.setColor(20, 80, 20);
      g.drawLine(0, 0, this.width, 0);
      g.setColor(230, 255, 230);
      g.fillRect(0, -this.lineHeight, this.width, this.lineHeight);
      g.setColor(20, 80, 20);
      g.drawString(this.title, this.width / 2, -2, Graphics.BOTTOM | Graphics.HCENTER);
   }

   /**
    * Gives an unsigned, two-digit, upper-case value: -1 becomes 255 and then "FF", and 10 becomes
    * "a", then "A", then "0A".
    */
   private static String toHex(byte byteVal) {
      int intVal = byteVal;
      if (byteVal < 0) {
         intVal = byteVal + 256;
      }

      String result;
      if ((result = Integer.toString(intVal, 16).toUpperCase()).length() == 1) {
         result = "0" + result;
      }

      return result;
   }

   /**
    * With the popup open, the menu key or LEFT closes it, UP and DOWN move the selection with
    * wrap-around, and RIGHT or FIRE pass the selected command to the listener with this canvas and
    * then close the popup. With it closed, the clear key or code -8 deletes, the menu key opens
    * the popup, arrows move and FIRE shows the options list. Every press ends in a repaint.
    */
   protected final void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      if (this.menuState == 1) {
         if (keyCode == this.menuKeyCode) {
            this.setMenuVisible(false);
         } else if (gameAction == LEFT) {
            this.setMenuVisible(false);
         } else if (gameAction != RIGHT && gameAction != FIRE) {
            if (gameAction == UP) {
               --this.menuIndex;
               if (this.menuIndex < 0) {
                  this.menuIndex = this.menuCommands.size() - 1;
               }

               // Skips null entries so the selection does not stop on a separator.
               while (this.menuCommands.elementAt(this.menuIndex) == null) {
                  --this.menuIndex;
                  if (this.menuIndex < 0) {
                     this.menuIndex = this.menuCommands.size() - 1;
                  }
               }
            } else if (gameAction == DOWN) {
               ++this.menuIndex;
               if (this.menuIndex >= this.menuCommands.size()) {
                  this.menuIndex = 0;
               }

               while (this.menuCommands.elementAt(this.menuIndex) == null) {
                  ++this.menuIndex;
                  if (this.menuIndex >= this.menuCommands.size()) {
                     this.menuIndex = 0;
                  }
               }
            }
         } else {
            if (this.commandListener != null) {
               this.commandListener.commandAction((Command) this.menuCommands.elementAt(this.menuIndex), this);
            }

            this.setMenuVisible(false);
         }
      } else if (keyCode != this.deleteKeyCode && keyCode != -8) {
         if (keyCode == this.menuKeyCode) {
            this.setMenuVisible(true);
         } else {
            switch (gameAction) {
               case UP:
                  this.moveUp();
                  break;
               case LEFT:
                  this.moveLeft();
                  break;
               case 3:
               case 4:
               case 7:
               default:
                  break;
               case RIGHT:
                  this.moveRight();
                  break;
               case DOWN:
                  this.moveDown();
                  break;
               case FIRE:
                  this.display.setCurrent(this.optionsList);
            }
         }
      } else {
         // clear key removes the byte under the cursor
         this.deleteByte(this.baseOffset + this.column + this.row * this.bytesPerRow);
         this.moveLeft();
         this.moveRight();
      }

      this.repaint();
   }

   /**
    * Overrides Displayable.setTitle; paint draws the text centred in the top strip.
    */
   public final void setTitle(String title) {
      this.title = title;
      this.repaint();
   }

   /**
    * Receives only the commands picked from the popup.
    */
   public final void setCommandListener(CommandListener listener) {
      this.commandListener = listener;
   }

   /**
    * Moves down a row, or scrolls the window a row when the cursor is on the last screen row or
    * the last data row. The last data row is dataLength / bytesPerRow, less one when the division
    * is exact, so 20 bytes at 9 per row end on row 2.
    */
   private void moveDown() {
      ++this.row;
      if (this.row >= this.visibleRows || this.row > this.dataLength / this.bytesPerRow - (this.dataLength % this.bytesPerRow == 0 ? 1 : 0)) {
         this.baseOffset += this.bytesPerRow;
         --this.row;
         if (this.baseOffset + this.visibleCount > this.dataLength) {
            // Keeps the window from running past the end; when all data is visible this brings
            // baseOffset back to 0 and the cursor stays put.
            this.baseOffset = this.dataLength - this.visibleCount;
         }
      }

      if (this.baseOffset + this.column + this.row * this.bytesPerRow >= this.dataLength) {
         // On a short last row the cursor moves to that row's last byte: 20 % 9 - 1 = 1, which is
         // index 19.
         this.column = this.dataLength % this.bytesPerRow - 1;
      }

   }

   /**
    * Scrolls the window up a row when the cursor leaves the top.
    */
   private void moveUp() {
      --this.row;
      if (this.row < 0) {
         if (this.baseOffset > 0) {
            this.baseOffset -= this.bytesPerRow;
            this.row = 0;
         }

         // Also catches a baseOffset that is not a multiple of bytesPerRow, which the subtraction
         // can take below zero.
         if (this.baseOffset <= 0) {
            this.baseOffset = 0;
            this.row = 0;
         }
      }

   }

   private void moveLeft() {
      --this.column;
      if (this.column < 0) {
         // on the first row of the data the cursor stays on its first byte
         this.column = this.baseOffset + this.row > 0 ? this.bytesPerRow - 1 : 0;
         this.moveUp();
      }

   }

   /**
    * A step that lands past the last byte is taken back by moveLeft, so the cursor stays on the
    * last byte.
    */
   private void moveRight() {
      ++this.column;
      // the last byte of a full row has no next row to wrap to
      if (this.column >= this.bytesPerRow && this.baseOffset + this.column + this.row * this.bytesPerRow < this.dataLength) {
         this.moveDown();
         this.column = 0;
      }

      if (this.baseOffset + this.column + this.row * this.bytesPerRow >= this.dataLength) {
         this.moveLeft();
      }

   }

   protected final void keyReleased(int keyCode) {
   }

   /**
    * Holding a key repeats its press action, so held arrows keep moving the cursor.
    */
   protected final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   protected final void pointerDragged(int x, int y) {
   }

   /**
    * Touch input is ignored.
    */
   protected final void pointerPressed(int x, int y) {
   }

   protected final void pointerReleased(int x, int y) {
   }
}

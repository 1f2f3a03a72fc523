package unnamed;

/**
 * Soft key codes of the device: the left key clears, the right key opens the menu.
 */
public final class KeyCodes {
   /**
    * Fixed values, not asked from the device at run time.
    */
   public static int getClearKeyCode() {
      return -6;
   }

   public static int getMenuKeyCode() {
      return -7;
   }
}

package unnamed;

import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * A class file stream whose first bytes can be read and pushed back with unread.
 */
public class ClassInputStream extends PushbackInputStream {
   public ClassInputStream(InputStream in) {
      // Up to 16 bytes can be pushed back at once. Unreading more throws IOException.
      super(in, 16);
   }
}

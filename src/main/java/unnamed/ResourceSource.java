/*
 * Wraps the class-path resource of the given name as an InputStream and passes reads, available
 * and close straight to it. A missing resource fails in the constructor with an IOException, not
 * on the first read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a resource of the program's class path, such as an icon.
 */
public class ResourceSource extends InputStream {
   private InputStream in;

   public ResourceSource(String name) throws IOException {
      this.in = getClass().getResourceAsStream(name);
      if (this.in == null) {
         throw new IOException("No resource " + name);
      }
   }

   public int read() throws IOException {
      return this.in.read();
   }

   public int read(byte[] b, int off, int len) throws IOException {
      return this.in.read(b, off, len);
   }

   public int available() throws IOException {
      return this.in.available();
   }

   public void close() throws IOException {
      this.in.close();
   }
}

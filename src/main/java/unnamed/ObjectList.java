/*
 * Thin list over a Vector that the disassembler uses for offsets, labels and listing lines;
 * membership and search go through equals, so Integer values match by value.
 */
package unnamed;

import java.util.Vector;

public class ObjectList {
   Vector items = new Vector();

   public int size() {
      return this.items.size();
   }

   public boolean contains(Object item) {
      return this.items.contains(item);
   }

   /**
    * Appends the item, then reports whether it is now found by equals.
    */
   public boolean add(Object item) {
      this.items.addElement(item);
      return this.items.contains(item);
   }

   /**
    * Out-of-range indexes throw, as Vector.elementAt does.
    */
   public Object get(int index) {
      return this.items.elementAt(index);
   }

   public Object set(int index, Object item) {
      Object previous = this.items.elementAt(index);
      this.items.setElementAt(item, index);
      return previous;
   }

   public int indexOf(Object item) {
      return this.items.indexOf(item);
   }

   // always inserts at the front, whatever the index
   public void insert(int index, Object item) {
      this.items.insertElementAt(item, 0);
   }

   public Object[] toArray() {
      Object[] array = new Object[this.items.size()];
      this.items.copyInto(array);
      return array;
   }
}

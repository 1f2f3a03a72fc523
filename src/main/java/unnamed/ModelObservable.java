package unnamed;

import java.util.Vector;

/**
 * A model that tells its observers when it has changed.
 */
public class ModelObservable {
   private Vector observers = new Vector();
   private boolean changed = false;

   /**
    * Adding an observer twice has no effect; Vector.contains compares with equals.
    */
   public void addObserver(ModelObserver observer) {
      if (!this.observers.contains(observer)) {
         this.observers.addElement(observer);
      }
   }

   protected void setChanged() {
      this.changed = true;
   }

   // Only a changed model notifies; the mark is cleared before the observers run.
   public void notifyObservers(Object data) {
      if (!this.changed) {
         return;
      }
      this.changed = false;
      // The mark is already cleared, so an observer that calls setChanged makes the next
      // notifyObservers run again.
      for (int i = 0; i < this.observers.size(); ++i) {
         ((ModelObserver) this.observers.elementAt(i)).update(this, data);
      }
   }
}

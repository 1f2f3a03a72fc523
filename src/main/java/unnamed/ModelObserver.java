package unnamed;

/**
 * Receives the notifications of a ModelObservable.
 */
public interface ModelObserver {
   /**
    * observable is the sender; data is the object given to notifyObservers.
    */
   void update(ModelObservable observable, Object data);
}

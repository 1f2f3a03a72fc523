package unnamed;

/**
 * An element that ExceptionEntry.sort orders by its rank.
 */
public interface SortKey {
   /**
    * Called while sorting, so it should give the same value each time.
    */
   int rank();
}

package app.result;

/**
 * Something with an ID.
 */
public interface Identifiable {
    /**
     * @return the ID of this item
     */
    String getId();
}

/*
 * Positional reads and a size, plus hooks: ItemObservers receive UpdateSources that describe
 * changes, and ChangeListeners get start and end notices.
 */
package app.list;

public interface ItemCollection<T> {
    public interface ItemObserver {
        void onSourceChanged(UpdateSource source);
    }

    public interface ChangeListener {
        void onStart();
        void onEnd();
    }

    void addObserver(ItemObserver observer);
    int size2();
    void addChangeListener(ChangeListener listener);

    T getItem(int position);
}

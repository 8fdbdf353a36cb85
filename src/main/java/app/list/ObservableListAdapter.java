/*
 * An ItemListAdapter backed by a SortedItemList built from the given type and comparator. It
 * relays the list's start and end notices to its ChangeObservers and hands out BatchEditors that
 * wrap the list's own editors.
 */
package app.list;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public abstract class ObservableListAdapter<T extends SortedItemList.SortableItem> extends ItemListAdapter<T> {
    private final ItemCollection.ChangeListener listener = new ItemCollection.ChangeListener() {
        @Override public void onStart() {
            // Observers are called in the order they were added; one added later gets only later
            // notices.
            for (ChangeObserver observer : observers) {
                observer.onStarted();
            }
        }

        @Override public void onEnd() {
            for (ChangeObserver observer : observers) {
                observer.onFinished();
            }
        }
    };

    private final List<ChangeObserver> observers = new ArrayList<>();

    public interface BatchEditor<T> {
        BatchEditor<T> add(Collection<T> items);
        BatchEditor<T> clear();

        void apply();
    }

    public interface ChangeObserver {
        void onStarted();
        void onFinished();
    }

    public static class ComparatorBuilderImpl<T extends SortedItemList.SortableItem> extends ComparatorBuilder<T> {
    }

    abstract public static class ObservableViewHolder<T> extends ItemViewHolder<T> {
        public ObservableViewHolder(View itemView) {
            super(itemView);
        }
    }

    public ObservableListAdapter(Context context, Class<T> type, Comparator<T> comparator) {
        super(context, new SortedItemList<>(type, comparator));

        // Registered once; this single listener fans each notice out to every observer added
        // through addObserver.
        getItems().addChangeListener(listener);
    }

    public final BatchEditor<T> createEditor() {
        // The cast holds because the constructor always passes a SortedItemList, which implements
        // EditableItemCollection.
        EditableItemCollection<T> collection = (EditableItemCollection<T>) getItems();
        EditableItemCollection.ItemEditor<T> delegate = collection.edit();

        return new BatchEditorImpl<>(delegate);
    }

    public void addObserver(ChangeObserver observer) {
        observers.add(observer);
    }
}

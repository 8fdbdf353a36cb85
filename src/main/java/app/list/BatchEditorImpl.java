/*
 * Adapts an ItemEditor to BatchEditor by forwarding each call. add and clear return this wrapper
 * instead of the delegate's result, so chained calls keep the BatchEditor type.
 */
package app.list;

import java.util.Collection;

class BatchEditorImpl<T> implements ObservableListAdapter.BatchEditor<T> {
    private final EditableItemCollection.ItemEditor<T> delegate;

    BatchEditorImpl(EditableItemCollection.ItemEditor<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final ObservableListAdapter.BatchEditor<T> add(Collection<T> items) {
        delegate.add(items);
        return this;
    }

    @Override
    public final ObservableListAdapter.BatchEditor<T> clear() {
        delegate.clear();
        return this;
    }

    @Override
    public final void apply() {
        delegate.apply();
    }
}

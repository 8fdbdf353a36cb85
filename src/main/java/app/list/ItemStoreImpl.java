/*
 * Keeps the list reference last passed to setItems and reads from it. Before any setItems, size is
 * 0 and getItem throws NoSuchElementException.
 */
package app.list;

import java.util.List;
import java.util.NoSuchElementException;

class ItemStoreImpl<T> implements SortedItemList.ItemStore<T> {
    private List<T> items = null;

    ItemStoreImpl() {
    }

    @Override
    public synchronized T getItem(int position) {
        if (items == null) {
            throw new NoSuchElementException();
        }
        return items.get(position);
    }

    @Override
    public synchronized int size() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void setItems(List<T> items) {
        this.items = items;
    }
}

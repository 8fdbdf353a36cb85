/*
 * A RecyclerView adapter that takes its count and items from an ItemCollection and leaves holder
 * creation to the subclass. The constructor registers an observer on the collection. Each
 * UpdateSource the collection then passes in gets a callback that turns inserted, removed and
 * changed ranges into the matching notifyItemRange calls. Holders keep the item they were bound to
 * and receive attach and detach hooks from the adapter's window callbacks.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

abstract public class ItemListAdapter<T> extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder<? extends T>> {
    private final ItemCollection<T> items;
    private final LayoutInflater inflater;

    public ItemListAdapter(Context context, ItemCollection<T> itemCollection) {
        this.inflater = LayoutInflater.from(context);
        this.items = itemCollection;

        items.addObserver(this::registerSource);
    }

    @Override
    public final void onBindViewHolder(ItemViewHolder<? extends T> holder, int position) {
        // Unchecked cast from the wildcard holder, so that bind can take the T returned by
        // getItem.
        ItemViewHolder<T> typedHolder = (ItemViewHolder<T>) holder;

        typedHolder.bind(getItem(position));
    }

    @Override
    public void onViewAttachedToWindow(ItemViewHolder<? extends T> holder) {
        super.onViewAttachedToWindow(holder);

        holder.onAttached();
    }

    @Override
    public void onViewDetachedFromWindow(ItemViewHolder<? extends T> holder) {
        super.onViewDetachedFromWindow(holder);

        holder.onDetached();
    }

    private void registerSource(UpdateSource source) {
        // Ranges are passed through unchanged, so the source must report them as positions in the
        // collection as getItemCount sees it when notified.
        source.addCallback(new UpdateSource.UpdateCallback() {
            @Override
            public void onRangeInserted(int start, int count) {
                ItemListAdapter.this.notifyItemRangeInserted(start, count);
            }

            @Override
            public void onRangeRemoved(int start, int count) {
                ItemListAdapter.this.notifyItemRangeRemoved(start, count);
            }

            @Override
            public void onRangeChanged(int start, int count) {
                ItemListAdapter.this.notifyItemRangeChanged(start, count);
            }
        });
    }

    public static abstract class ItemViewHolder<T> extends RecyclerView.ViewHolder {

        private T item;

        public final void bind(T item) {
            // The item is stored before bindItem runs, so the holder already holds it while the
            // subclass fills the view.
            this.item = item;

            bindItem(item);
        }

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        protected void onAttached() {

        }

        protected void onDetached() {

        }

        protected abstract void bindItem(T item);
    }

    public final T getItem(int position) {
        return items.getItem(position);
    }

    public ItemCollection<T> getItems() {
        return items;
    }

    abstract protected ItemViewHolder<? extends T> createItemViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    @Override
    public final ItemViewHolder<? extends T> onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(inflater, parent, viewType);
    }

    @Override
    public final int getItemCount() {
        // size2 drives the count, so RecyclerView only sees a new size once the collection reports
        // one.
        return items.size2();
    }
}

// Stand-in for CommonsWare's cwac-endless EndlessAdapter (the library is not served by Maven Central).
// Only what this project uses: a ListAdapter that wraps another one and, while it keeps on appending,
// shows one pending row after the wrapped rows; when that row is first shown, cacheInBackground() runs on
// a background thread, then appendCachedData() on the main thread, and the row stays while
// cacheInBackground() answered true.
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {

    private final ListAdapter wrapped;
    private final Handler main = new Handler(Looper.getMainLooper());
    private View pendingView;
    private boolean keepOnAppending = true;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { notifyDataSetChanged(); }
            @Override public void onInvalidated() { notifyDataSetInvalidated(); }
        });
    }

    /** Fetches more data off the main thread; false when there is nothing more. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Adds what cacheInBackground() fetched to the wrapped adapter (main thread). */
    protected abstract void appendCachedData();

    /** The row shown while more data is being fetched. */
    protected abstract View getPendingView(ViewGroup parent);

    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    public void stopAppending() {
        setKeepOnAppending(false);
    }

    public void restartAppending() {
        setKeepOnAppending(true);
    }

    /** Called when new data has arrived: the pending row may ask again. */
    public void onDataReady() {
        pendingView = null;
        notifyDataSetChanged();
    }

    private void setKeepOnAppending(boolean value) {
        boolean same = value == keepOnAppending;
        keepOnAppending = value;
        if (!same) {
            notifyDataSetChanged();
        }
    }

    @Override public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override public Object getItem(int position) {
        return position >= wrapped.getCount() ? null : wrapped.getItem(position);
    }

    @Override public long getItemId(int position) {
        return position >= wrapped.getCount() ? -1 : wrapped.getItemId(position);
    }

    @Override public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override public int getItemViewType(int position) {
        return position == wrapped.getCount() ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
    }

    @Override public boolean areAllItemsEnabled() {
        return false;
    }

    @Override public boolean isEnabled(int position) {
        return position < wrapped.getCount() && wrapped.isEnabled(position);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        if (position == wrapped.getCount() && keepOnAppending) {
            if (pendingView == null) {
                pendingView = getPendingView(parent);
                new Thread(() -> {
                    boolean more;
                    try {
                        more = cacheInBackground();
                    } catch (Exception e) {
                        more = false;
                    }
                    final boolean keep = more;
                    main.post(() -> {
                        appendCachedData();
                        setKeepOnAppending(keep);
                    });
                }).start();
            }
            return pendingView;
        }
        return wrapped.getView(position, convertView, parent);
    }
}

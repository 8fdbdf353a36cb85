/*
 * Keeps items in a SortedList that is edited off the main thread, while readers see a snapshot
 * owned by the main thread. An editor from edit() records add and clear steps, and its apply posts
 * them to the main thread. There the batch is queued, and if no worker is running one thread is
 * started and ChangeListeners hear onStart. The worker applies each batch while ItemCallback
 * records the range changes, then posts a copy of the list with those changes. The main thread
 * swaps in the copy and gives every ItemObserver an UpdateSource that replays the changes.
 */
package app.list;

import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.SortedList;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The live SortedList list is mutated on a worker thread. Readers see a snapshot that the main thread
 * swaps in together with the matching range changes.
 */
public class SortedItemList<T extends SortedItemList.SortableItem> implements EditableItemCollection<T> {
    /**
     * Bound to the main looper. Snapshot swaps, observer calls and end notices all go through it.
     */
    private static final Handler mainHandler;
    private final Class<T> itemClass;
    private final Comparator<T> comparator;
    /**
     * FIFO of batches waiting for the worker; the main thread adds to it while the worker polls
     * it.
     */
    private final BlockingDeque<List<BatchOp<T>>> pendingBatches = new LinkedBlockingDeque<>();
    /**
     * True while a worker drains pendingBatches; getAndSet(true) lets only the caller that flips
     * it start a worker.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final List<ItemObserver> observers = new ArrayList<>();
    private final List<ChangeListener> changeListeners = new ArrayList<>();

    private final ItemCallback worker = new ItemCallback();
    private final SortedList<T> sortedList;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public interface SortableItem {
        <T> boolean isSameItem(T other);
        <T> boolean isSameContent(T other);
    }

    public SortedItemList(Class<T> cls, Comparator<T> cmp) {
        itemClass = cls;
        comparator = cmp;

        // The SortedList reports changes to worker, which only records them, so getItem and size2
        // lag behind until the posted update runs.
        sortedList = new SortedList<>(itemClass, worker);
    }

    @Override
    public void addObserver(ItemObserver observer) {
        observers.add(observer);
    }

    @Override
    public int size2() {
        return worker.size3();
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    @Override
    public ItemEditor<T> edit() {
        return new ItemEditorImpl();
    }

    @Override
    public T getItem(int position) {
        return worker.getItem2(position);
    }

    interface ItemStore<T> {
        void setItems(List<T> items);

        T getItem(int position);
        int size();
    }

    private interface PendingChange {
        void dispatch(UpdateSource.UpdateCallback callback);
    }

    private interface BatchOp<T extends SortableItem> {
        void apply(SortedList<T> list);
    }

    /**
     * Records range changes from SortedList as pending operations instead of dispatching them
     * immediately.
     */
    private class ItemCallback extends SortedList.Callback<T> {
        private final List<PendingChange> pendingOps = new ArrayList<>();
        private final ItemStore<T> snapshot = new ItemStoreImpl<>();

        /**
         * Copies the live list on the worker thread, so later batches cannot change a snapshot
         * that has already been posted.
         */
        private List<T> snapshotItems() {
            final int count = sortedList.size();
            final List<T> items = new ArrayList<>();

            for (int i = 0; i < count; ++i) {
                items.add(sortedList.get(i));
            }
            return items;
        }

        private static void dispatchChanges(List changes, UpdateSource.UpdateCallback callback) {
            for (PendingChange change : (List<PendingChange>) changes) {
                change.dispatch(callback);
            }
        }

        /**
         * Runs on the main thread. The snapshot is replaced before observers replay the changes,
         * so an adapter being notified already sees the new size and items.
         */
        private void dispatchUpdate(List items, List changes) {
            snapshot.setItems((List<T>)items);

            for (ItemObserver observer : observers) {
                observer.onSourceChanged((callback) -> dispatchChanges(changes, callback));
            }
        }

        /**
         * Changes are copied and pendingOps cleared before posting, so the posted task owns its
         * list and the next batch starts with an empty record.
         */
        void postDispatch() {
            List<PendingChange> changes = new ArrayList<>(pendingOps);

            pendingOps.clear();

            List<T> currentItems = snapshotItems();

            mainHandler.post(() -> dispatchUpdate(currentItems, changes));
        }

        private static void dispatchRemove(int start, int count, UpdateSource.UpdateCallback callback) {
            callback.onRangeRemoved(start, count);
        }

        private static void dispatchInsert(int start, int count, UpdateSource.UpdateCallback callback) {
            callback.onRangeInserted(start, count);
        }

        private static void dispatchChange(int start, int count, UpdateSource.UpdateCallback callback) {
            callback.onRangeChanged(start, count);
        }

        @Override
        public void onInserted(int index, int count) {
            pendingOps.add((callback) -> dispatchInsert(index, count, callback));
        }

        @Override
        public void onChanged(int index, int count) {
            pendingOps.add((callback) -> dispatchChange(index, count, callback));
        }

        @Override
        public void onRemoved(int index, int count) {
            pendingOps.add((callback) -> dispatchRemove(index, count, callback));
        }

        /**
         * A move is replayed as a remove and an insert of one item; moving position 5 to 2 gives
         * onRangeRemoved(5, 1) then onRangeInserted(2, 1).
         */
        @Override
        public void onMoved(int fromPosition, int toPosition) {
            pendingOps.add((callback) -> dispatchRemove(fromPosition, 1, callback));
            pendingOps.add((callback) -> dispatchInsert(toPosition, 1, callback));
        }

        @Override
        public boolean areContentsTheSame(T oldItem, T newItem) {
            SortableItem a = (SortableItem) oldItem;
            SortableItem b = (SortableItem) newItem;

            return a.isSameContent(b);
        }

        @Override
        public boolean areItemsTheSame(T item1, T item2) {
            SortableItem a = (SortableItem) item1;
            SortableItem b = (SortableItem) item2;

            return a.isSameItem(b);
        }

        /**
         * The same comparator orders the live list and decides which items applyItems treats as
         * already present.
         */
        @Override
        public int compare(T a, T b) {
            return comparator.compare(a, b);
        }

        public T getItem2(int position) {
            return snapshot.getItem(position);
        }

        public int size3() {
            return snapshot.size();
        }

    }

    private class ItemEditorImpl implements ItemEditor<T> {
        private final List<BatchOp<T>> pending = new ArrayList<>();

        private void enqueue(List<BatchOp<T>> ops) {
            pendingBatches.add(ops);

            // If a worker is already running, the batch is left for it to pick up.
            if (!running.getAndSet(true)) {
                startWorker();
            }
        }

        /**
         * Makes the live list match items: removes each live item with no comparator-equal match,
         * then merges in the sorted array. For example, live [A, B, C] with items {B, D} removes
         * C, keeps B, removes A, and addAll then merges B and D in.
         */
        private void applyItems(Collection<T> items, SortedList<T> list) {
            // Array.newInstance with itemClass gives a T[] of the real runtime type, which toArray
            // and SortedList.addAll need.
            T[] sorted = items.toArray((T[])Array.newInstance(itemClass, items.size()));

            Arrays.sort(sorted, comparator);

            // Walks backwards, so removing an item does not shift the indices still to be visited.
            for (int i = sortedList.size() - 1; i >= 0; --i) {
                T item = sortedList.get(i);
                // binarySearch needs sorted ordered by the same comparator. A live item that
                // compares as 0 with a new item counts as present even if it is a different
                // object.
                int idx = Arrays.binarySearch(sorted, item, comparator);

                if (idx < 0) {
                    sortedList.remove(item);
                }
            }

            // true lets SortedList reuse and reorder the sorted array instead of copying it.
            sortedList.addAll(sorted, true);
        }

        private void notifyStart() {
            for (ChangeListener listener : changeListeners) {
                listener.onStart();
            }
        }

        private void notifyEnd() {
            for (ChangeListener listener : changeListeners) {
                listener.onEnd();
            }
        }

        /**
         * Runs on the worker thread until the queue is empty. Each batch is applied between
         * sortedList.beginBatchedUpdates() and endBatchedUpdates(), and its changes are then posted.
         */
        private void drainQueue() {
            try {
                while (!pendingBatches.isEmpty()) {
                    List<BatchOp<T>> ops = pendingBatches.pollFirst();

                    if (ops == null) {
                        break;
                    }

                    // Batched updates let SortedList merge neighbouring range callbacks before the
                    // end call.
                    sortedList.beginBatchedUpdates();

                    for (BatchOp op : ops) {
                        op.apply(sortedList);
                    }

                    sortedList.endBatchedUpdates();

                    // One post per batch, so each main-thread update pairs a snapshot with exactly
                    // the changes that produced it.
                    worker.postDispatch();
                }
            } finally {
                running.set(false);

                // The handler runs posts in order, so the end notice arrives after every update
                // this worker posted.
                mainHandler.post(this::notifyEnd);

                // A batch enqueued after the last empty check but before running was cleared
                // found running still true, so it is picked up here.
                mainHandler.post(() -> {
                    if (!pendingBatches.isEmpty() && !running.getAndSet(true)) {
                        startWorker();
                    }
                });
            }
        }

        /**
         * Reached only on the main thread, from postList or the recheck in drainQueue, so
         * notifyStart runs there. Each worker run gets one start notice and one end notice.
         */
        private void startWorker() {
            new Thread(this::drainQueue).start();

            notifyStart();
        }

        @Override
        public final void apply() {
            // Copying and clearing lets the same editor record a new batch at once while this one
            // waits in the queue.
            List<BatchOp<T>> batch = new ArrayList<>(pending);

            pending.clear();

            // Posting makes enqueue, and so notifyStart, run on the main thread whichever thread
            // calls apply.
            mainHandler.post(() -> postList(batch));
        }

        private void postList(List<BatchOp<T>> ops) {
            enqueue(ops);
        }

        private void clearList(SortedList<T> list) {
            sortedList.clear();
        }

        @Override
        public final ItemEditor<T> add(Collection<T> items) {
            pending.add((list) -> applyItems(items, list));

            return this;
        }

        @Override
        public final ItemEditor<T> clear() {
            // A clear runs in its recorded place among the adds of the same batch.
            pending.add(this::clearList);

            return this;
        }

    }
}

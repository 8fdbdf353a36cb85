/*
 * Lets a listener attach an UpdateCallback that receives inserted, removed and changed index
 * ranges.
 */
package app.list;

public interface UpdateSource {
    interface UpdateCallback {
        void onRangeInserted(int start, int count);
        void onRangeRemoved(int start, int count);
        void onRangeChanged(int start, int count);
    }

    void addCallback(UpdateCallback callback);
}

package app.result;

/**
 * Callbacks reporting on a batch of {@link ParcelItem}s.
 */
@Deprecated
public interface ItemCallbacks {
    /**
     * startIndex and numFiles describe the batch that the reported item belongs to.
     */
    void onStart(ParcelItem file, int startIndex, int numFiles);

    void onProgress(ParcelItem file, int startIndex, int numFiles);

    void onFinish(ParcelItem file, int startIndex, int numFiles);

    void onError(ParcelItem file);
}

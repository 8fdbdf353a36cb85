package listeners;

/**
 * Answer of a confirm or retry dialog. A dialog calls only the buttons it shows, so each
 * implementer overrides only the answers its dialog can give.
 */
public interface ConfirmListener {
    default void onConfirm() {
    }

    default void onRetry() {
    }

    void onCancel();
}

package listeners;

/**
 * Answer of the dialogs shown when a notification belongs to another user or company.
 */
public interface WrongCompanyListener {
    /** Stay logged in as the current user. */
    void onStay();

    /** Log out so the other account can be used. */
    void onSwitch();

    /** Cancel keeps the current session, the same as staying. */
    default void onCancel() {
        onStay();
    }
}

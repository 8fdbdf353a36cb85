package dynamic.wrapper;

import android.os.IBinder;

/**
 * Proxy for an ObjectWrapper that lives behind a binder of another process.
 */
class ObjectWrapperImpl implements ObjectWrapper {
    private final IBinder remote;

    ObjectWrapperImpl(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}

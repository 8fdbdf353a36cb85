/*
 * Binder interface for wrapped objects. wrap returns null for a null binder, and the local object
 * when queryLocalInterface finds one that implements ObjectWrapper. In every other case it returns
 * an ObjectWrapperImpl around the binder. The stub passes the same descriptor to BaseBinder.
 */
package dynamic.wrapper;

import android.os.IBinder;
import android.os.IInterface;

import ipc.BaseBinder;

public interface ObjectWrapper extends IInterface {
  public static abstract class ObjectWrapperStub extends BaseBinder implements ObjectWrapper {
    public static ObjectWrapper wrap(IBinder iBinder) {
      if (iBinder == null)
        return null;
      IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
      if (iInterface instanceof ObjectWrapper)
        return (ObjectWrapper)iInterface;
      return new ObjectWrapperImpl(iBinder);
    }

    public ObjectWrapperStub() {
      super("com.google.android.gms.dynamic.IObjectWrapper");
    }
  }
}

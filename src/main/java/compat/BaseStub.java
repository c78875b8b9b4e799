/*
 * Server-side Binder base that attaches itself under a descriptor and routes incoming calls to
 * dispatchTransaction.
 */
package compat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BaseStub extends Binder implements IInterface {
  protected BaseStub(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Codes up to 0xffffff, Binder's LAST_CALL_TRANSACTION, are app calls and must carry the
    // descriptor token, or enforceInterface throws. Higher system codes go to Binder first and
    // reach dispatchTransaction only when Binder doesn't handle them.
    if (code <= LAST_CALL_TRANSACTION) {
      data.enforceInterface(getInterfaceDescriptor());
    } else if (super.onTransact(code, data, reply, flags)) {
      return true;
    }

    return dispatchTransaction(code, data, reply, flags);
  }

  protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);
}

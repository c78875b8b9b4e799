/*
 * Client-side base for Binder proxies. Subclasses build a Parcel with newParcel, which writes the
 * interface token that BaseStub.onTransact enforces, then send it with transact or transactOneway.
 * Both send methods recycle the parcel, so callers hand it over and must not reuse it.
 */
package compat;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BaseProxy implements IInterface {
  private final String descriptor;
  private final IBinder binder;

  protected BaseProxy(IBinder impl, String interfaceDescriptor) {
    binder = impl;
    descriptor = interfaceDescriptor;
  }

  protected final Parcel newParcel() {
    Parcel p = Parcel.obtain();
    p.writeInterfaceToken(descriptor);
    return p;
  }

  @Override
  public final IBinder asBinder() {
    return binder;
  }

  protected final void transact(int id, Parcel params) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      binder.transact(id, params, reply, 0);
      // Rethrows any exception the remote side wrote into the reply, before the reply is recycled.
      reply.readException();
    } finally {
      params.recycle();
      reply.recycle();
    }
  }

  protected final void transactOneway(int id, Parcel params) {
    try {
      try {
        binder.transact(id, params, null, IBinder.FLAG_ONEWAY);
      } finally {
        params.recycle();
      }
    } catch (Throwable thrown) {
      // Any Throwable, including a checked RemoteException, escapes unwrapped through sneakyThrow
      // even though this method declares none.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

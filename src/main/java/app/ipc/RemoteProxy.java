/*
 * Base for client-side Binder proxies: a subclass builds a request with obtainRequest, sends it
 * with transact, and reads the reply that is returned.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    protected final Parcel obtainRequest() {
        Parcel request = Parcel.obtain();
        // The interface token lets the receiving side check that the call is meant for this
        // descriptor.
        request.writeInterfaceToken(descriptor);
        return request;
    }

    protected final Parcel transact(int command, Parcel request) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            binder.transact(command, request, response, 0);
            // Flag 0 makes the call wait for the reply; readException rethrows any exception the
            // remote side wrote into it.
            response.readException();
        } catch (RemoteException | RuntimeException e) {
            response.recycle();
            throw e;
        } finally {
            // The request is always recycled, so callers must not reuse it; the reply is recycled
            // only on failure and otherwise belongs to the caller, who must recycle it.
            request.recycle();
        }
        return response;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }
}

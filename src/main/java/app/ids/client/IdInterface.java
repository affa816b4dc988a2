package app.ids.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side Binder proxy for a service with a single call. readId writes an empty interface
 * token, sends FIRST_CALL_TRANSACTION and reads back one string. The serving side must check that
 * same token and write its exception status before the string.
 */
public interface IdInterface extends IInterface {

    String readId() throws RemoteException;

    final class Stub {

        public static final class BinderProxy implements IdInterface {
            public final IBinder binder;

            public BinderProxy(IBinder binder) {
                this.binder = binder;
            }

            public IBinder asBinder() {
                return this.binder;
            }

            public String readId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    this.binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply, so a remote
                    // failure surfaces here instead of as a misread string.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // The finally block returns both parcels to the pool on every path, including
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

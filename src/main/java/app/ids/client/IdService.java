package app.ids.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side Binder proxy for a service that looks up an identifier for a caller. getIdentifier
 * sends the package name, signature and type in one FIRST_CALL_TRANSACTION and returns the single
 * string in the reply.
 */
public interface IdService extends IInterface {

    String getIdentifier(String packageName, String signature, String type) throws RemoteException;

    final class Stub {

        public static final class BinderProxy implements IdService {
            public final IBinder binder;

            public BinderProxy(IBinder binder) {
                this.binder = binder;
            }

            public IBinder asBinder() {
                return this.binder;
            }

            public String getIdentifier(String packageName, String signature, String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("");
                    // The server reads these three strings in this same order, so swapping any two
                    // would make it compare the wrong values.
                    data.writeString(packageName);
                    data.writeString(signature);
                    data.writeString(type);
                    // Flags of 0 make this a two-way call that blocks until the reply parcel is
                    // filled.
                    this.binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Stand-in for the device's ID service app that IdFetcher binds: a Binder that
 * answers readId with the ID it was given.
 */
package app.ids.client.stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class IdServiceBinder extends Binder {

    private final String id;

    public IdServiceBinder(String id) {
        this.id = id;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("");
        reply.writeNoException();
        reply.writeString(id);
        return true;
    }
}

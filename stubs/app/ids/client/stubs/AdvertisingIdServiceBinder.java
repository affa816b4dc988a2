/*
 * Stand-in for Google Play services' advertising-ID service that ServiceIdFetcher
 * binds: a Binder that answers transaction 1 with the ID it was given and
 * transaction 2 with its limit-tracking setting.
 */
package app.ids.client.stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import app.ids.client.ServiceIdFetcher;

public class AdvertisingIdServiceBinder extends Binder {

    private final String id;
    private final boolean limitTracking;

    public AdvertisingIdServiceBinder(String id, boolean limitTracking) {
        this.id = id;
        this.limitTracking = limitTracking;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(ServiceIdFetcher.decode(new char[]{}, ""));
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(id);
        } else {
            reply.writeInt(limitTracking ? 1 : 0);
        }
        return true;
    }
}

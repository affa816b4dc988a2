/*
 * Stand-in for the remote ID service that RemoteIdFetcher binds: a Binder that
 * answers getIdentifier with the ID it holds for one app (package and signature)
 * and one ID type, and with null for any other caller or type.
 */
package app.ids.client.stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Arrays;

public class RemoteIdServiceBinder extends Binder {

    private final String[] caller;
    private final String id;

    public RemoteIdServiceBinder(String packageName, String signature, String type, String id) {
        this.caller = new String[]{packageName, signature, type};
        this.id = id;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("");
        String[] asked = {data.readString(), data.readString(), data.readString()};
        reply.writeNoException();
        // Any mismatch in package, signature or type gets null, not an error.
        reply.writeString(Arrays.equals(caller, asked) ? id : null);
        return true;
    }
}

/*
 * Reads a device identifier through up to three routes in order: a system property, a bound
 * service in a specific package, and a system service reached by reflection followed by a raw
 * binder transaction. A non-empty property value is returned at once. If the package is installed,
 * only the service route is tried, and its result or null is returned. The reflective route
 * therefore runs only when that package is absent. Every failure is swallowed and becomes null.
 */
package app.ids.client;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 *  Get IDS
 */
public class IdFetcher {

    public static String getId(Context context) {
        // An empty or missing property falls through to the other routes.
        String id = PackageUtil.getProperty(decode(new char[]{}, ""), "");
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        if (PackageUtil.isPackageInstalled(context, decode(new char[]{}, ""))) {
            try {
                Intent intent = new Intent(decode(new char[]{}, ""));
                intent.setPackage(decode(new char[]{}, ""));
                BinderConnection serviceConnection = new BinderConnection();
                // bindService
                if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    try {
                        // The binder comes from the same connection object that was passed to
                        // bindService.
                        IBinder binder = serviceConnection.getBinder();
                        IdInterface idInterface;
                        if (binder == null) {
                            idInterface = null;
                        } else {
                            // An empty descriptor is passed, so a local IdInterface is used only
                            // if one comes back. Otherwise calls go through a BinderProxy that
                            // wraps the raw binder.
                            IInterface iInterface = binder.queryLocalInterface("");
                            if (!(iInterface instanceof IdInterface)) {
                                idInterface = new IdInterface.Stub.BinderProxy(binder);
                            } else {
                                idInterface = (IdInterface) iInterface;
                            }
                        }
                        // With a null binder, idInterface stays null, this call throws, and the
                        // catch returns null.
                        return idInterface.readId();
                    } catch (Exception ignored) {
                        return null;
                    } finally {
                        // Runs on every exit from the try, including the return, so the connection
                        // is released on each path.
                        try {
                            context.unbindService(serviceConnection);
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Reached when bindService returns false or throws. With the package installed,
            // control never falls through to the reflective route.
            return null;
        }

        IBinder binder = null;
        try {
            // A static method that takes one String is found by reflection and invoked without an
            // instance. A missing class or method leaves binder null.
            Class<?> serviceManager = Class.forName(decode(new char[]{}, ""));
            Method getServiceMethod = serviceManager.getDeclaredMethod(decode(new char[]{}, ""), String.class);
            binder = (IBinder) getServiceMethod.invoke(null, decode(new char[]{}, ""));
        } catch (Exception e) {
        }
        if (binder != null) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // Sends transaction code 4 with an empty request parcel and reads the first string
                // of the reply as the identifier.
                binder.transact(4, data, reply, 0);
                return reply.readString();
            } catch (RemoteException e) {
            } finally {
                // Both parcels are recycled on success and on failure.
                data.recycle();
                reply.recycle();
            }
        }
        return null;
    }

    // Decodes an obfuscated string in place.
    public static String decode(char[] chars, String key) {
        int length = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '\u00ff') {
                chars[i] = (char) ((c ^ 0xff & key.charAt(i % length)) & 0xffff);
            } else {
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 124 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 132 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % length)) & 0xff & 0xff);
            }
        }
        return new String(chars);
    }

}

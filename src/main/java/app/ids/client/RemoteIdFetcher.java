/*
 * Asks a bound service in another package for an identifier tied to the calling app. The Context
 * overload binds to a fixed component, turns the binder into an IdService, delegates to the
 * IdService overload, and then unbinds. That overload sends this app's package name, its signature
 * from PackageUtil and a fixed string. The Context overload returns null on the main thread and is
 * synchronized, so only one bind-and-query runs at a time. isAvailable only checks that the target
 * package is installed.
 */
package app.ids.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

/**
 * IDS Manager
 */
public class RemoteIdFetcher {

    public static String bindAndQueryId(IdService idService, Context context) {
        if (idService == null) return null;

        String id = null;
        try {
            String packageName = context.getPackageName();
            String signature = PackageUtil.getSignature(context, packageName);
            // Any exception from the signature lookup or the remote call leaves id null.
            id = idService.getIdentifier(packageName, signature, decode(new char[]{}, ""));
        } catch (Exception e) {
        }
        // An empty reply is also reported as null, so callers need only a null check.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return id;
    }

    public static synchronized String bindAndQueryId(Context context) {
        // Called on the main thread, the method returns null at once without binding.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return null;
        }
        String id = null;
        try {
            Intent intent = new Intent();
            ComponentName component = new ComponentName(decode(new char[]{}, ""), decode(new char[]{}, ""));
            intent.setComponent(component);
            intent.setAction(decode(new char[]{}, ""));

            BinderConnection serviceConnection = new BinderConnection();
            // bindService
            if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                try {
                    IBinder binder = serviceConnection.getBinder();
                    IdService idService;
                    if (binder == null) {
                        idService = null;
                    } else {
                        // An empty descriptor is passed, so a local IdService is used only if one
                        // comes back. Otherwise calls go through a BinderProxy that wraps the raw
                        // binder.
                        IInterface iInterface = binder.queryLocalInterface("");
                        if (!(iInterface instanceof IdService)) {
                            idService = new IdService.Stub.BinderProxy(binder);
                        } else {
                            idService = (IdService) iInterface;
                        }
                    }
                    // A null idService is handled by the overload, which returns null.
                    id = bindAndQueryId(idService, context);
                } catch (Exception e) {
                    id = null;
                } finally {
                    try {
                        // Unbinding runs before the return below, so the connection is released
                        // whether the query succeeded or failed.
                        context.unbindService(serviceConnection);
                    } catch (Exception ignore) {
                    }
                }
                return id;
            }
        } catch (Exception e) {
        }
        // Reached when bindService returns false or when building the intent throws.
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
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 233 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 23 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % length)) & 0xff & 0xff);
            }
        }
        return new String(chars);
    }

    public static boolean isAvailable(Context context) {
        // Installation of the target package is the only check here; binding can still fail later.
        return PackageUtil.isPackageInstalled(context, decode(new char[]{}, ""));
    }


}

/*
 * The host's part: puts the stand-ins for the device's ID services into
 * Robolectric's device (system property, packages, bindService, content
 * resolver), and runs a job on a worker thread as the app does.
 */
package app.ids.client.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.IBinder;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ids.client.IdFetcher;

public final class Device {

    // Every name the library uses is hidden, and each computes to this at run time.
    public static final String NAME = IdFetcher.decode(new char[]{}, "");

    public static void setIdProperty(String id) {
        ShadowSystemProperties.override(NAME, id);
    }

    // The package of the ID services, a system app or not.
    public static void installIdServices(Application app, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = NAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = NAME;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public static void signApp(Application app, byte[] certificate) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature(certificate)};
    }

    // Serves the intent that IdFetcher and ServiceIdFetcher build alike.
    public static void bindIdService(Application app, IBinder binder) {
        bind(app, new Intent(NAME).setPackage(NAME), new ComponentName(NAME, NAME), binder);
    }

    // Serves the intent that RemoteIdFetcher builds.
    public static void bindRemoteIdService(Application app, IBinder binder) {
        ComponentName component = new ComponentName(NAME, NAME);
        bind(app, new Intent(NAME).setComponent(component), component, binder);
    }

    private static void bind(Application app, Intent intent, ComponentName component, IBinder binder) {
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        // With this set, Robolectric calls onServiceConnected from inside bindService, whereas on
        // a device the callback is posted later to the main thread.
        shadow.setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    public static void answerIdProvider(Application app, IdProviderCursor cursor) {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = NAME;
        provider.packageName = NAME;
        provider.name = NAME;
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(app.getContentResolver()).setCursor(Uri.parse(NAME), cursor);
    }

    public static <T> T onWorkerThread(Callable<T> job) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(job).get();
        } finally {
            worker.shutdown();
        }
    }
}

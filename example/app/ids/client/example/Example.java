/*
 * Runs each ID lookup once against the fake device that Device sets up, and prints what it gets:
 * the direct ID service, the remote ID service, the advertising-ID service, the ID provider, and
 * then the ID-change broadcast. Every lookup goes through onWorkerThread because the fetchers
 * refuse the main thread. Order matters here: both ID services are served on one intent, so the
 * advertising binder replaces the first binder and must come after IdFetcher.getId has read it.
 */
package app.ids.client.example;

import static app.ids.client.stubs.Device.NAME;
import static app.ids.client.stubs.Device.onWorkerThread;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.ids.client.IdFetcher;
import app.ids.client.IdRepository;
import app.ids.client.RemoteIdFetcher;
import app.ids.client.ServiceIdFetcher;
import app.ids.client.stubs.AdvertisingIdServiceBinder;
import app.ids.client.stubs.Device;
import app.ids.client.stubs.IdProviderCursor;
import app.ids.client.stubs.IdServiceBinder;
import app.ids.client.stubs.RemoteIdServiceBinder;

// Robolectric hosts the library; the stand-ins in stubs/ play the device's ID services.
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Passing true installs the services' package as a system app, because ServiceIdFetcher
        // refuses a package that is not one.
        Device.installIdServices(app, true);
        Device.signApp(app, new byte[]{1, 2, 3});

        Device.bindIdService(app, new IdServiceBinder("sample-device-id"));
        System.out.println("IdFetcher.getId: " + onWorkerThread(() -> IdFetcher.getId(app)));

        String signature = "7037807198c22a7d2b0807371d763779a84fdfcf"; // SHA-1 of the certificate above
        // The binder answers only when the package, signature and type all equal what it was built
        // with, so the signature must be the lower-case hex SHA-1 of the certificate given to
        // signApp.
        Device.bindRemoteIdService(app, new RemoteIdServiceBinder(app.getPackageName(), signature, NAME, "sample-remote-id"));
        System.out.println("RemoteIdFetcher.bindAndQueryId: " + onWorkerThread(() -> RemoteIdFetcher.bindAndQueryId(app)));

        Device.bindIdService(app, new AdvertisingIdServiceBinder("sample-advertising-id", true));
        ServiceIdFetcher.IdResult info = onWorkerThread(() -> ServiceIdFetcher.getIdInfo(app, 1000));
        System.out.println("ServiceIdFetcher.getIdInfo: " + info.id + ", limit tracking " + info.isLimitTrackingEnabled);

        // The provider's expected id is hidden, as every name is: it computes to NAME.
        Device.answerIdProvider(app, new IdProviderCursor(NAME, 1, 1767225600000L));
        IdRepository repository = IdRepository.getInstance();
        // Passing true queries the provider again instead of reusing an answer kept from an
        // earlier call.
        System.out.println("IdRepository.isProviderSupported: " + onWorkerThread(() -> repository.isProviderSupported(app, true)));

        onWorkerThread(() -> {
            repository.registerReceiver(app);
            return null;
        });
        // The timestamp is set to a nonzero value first, so that the receiver's reset to 0 shows
        // in the printout.
        repository.secondIdHolder.timestamp = 1767225600000L;
        app.sendBroadcast(new Intent(NAME).putExtra(NAME, repository.secondIdHolder.name), NAME);
        // The broadcast is only queued on the main looper, so it must be run here before the
        // timestamp is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("IdRepository.registerReceiver, after an ID-change broadcast, cache timestamp: " + repository.secondIdHolder.timestamp);
    }
}

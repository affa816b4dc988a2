/*
 * Robolectric tests for the three fetchers and for IdRepository, run against the fake services,
 * packages, property and provider from Device. Each test sets up only the parts it needs and calls
 * the code under test through onWorkerThread. An exception from the job then arrives wrapped in an
 * ExecutionException, and the tests check its cause. The repository singleton is cleared before
 * each test.
 */
package app.ids.client;

import static app.ids.client.stubs.Device.NAME;
import static app.ids.client.stubs.Device.answerIdProvider;
import static app.ids.client.stubs.Device.bindIdService;
import static app.ids.client.stubs.Device.bindRemoteIdService;
import static app.ids.client.stubs.Device.installIdServices;
import static app.ids.client.stubs.Device.onWorkerThread;
import static app.ids.client.stubs.Device.setIdProperty;
import static app.ids.client.stubs.Device.signApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import app.ids.client.stubs.AdvertisingIdServiceBinder;
import app.ids.client.stubs.IdProviderCursor;
import app.ids.client.stubs.IdServiceBinder;
import app.ids.client.stubs.RemoteIdServiceBinder;

@RunWith(RobolectricTestRunner.class)
public class IdJobsTest {

    private static final byte[] CERTIFICATE = {1, 2, 3};
    private static final String CERTIFICATE_SHA1 = "7037807198c22a7d2b0807371d763779a84fdfcf";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshRepository() {
        // The repository keeps its provider answer and its receiver registration, so the instance
        // is cleared here to stop one test's state from reaching the next.
        IdRepository.instance = null;
    }

    // IdFetcher

    @Test
    public void getIdReadsTheIdService() throws Exception {
        installIdServices(app, false);
        bindIdService(app, new IdServiceBinder("device-id"));
        assertEquals("device-id", onWorkerThread(() -> IdFetcher.getId(app)));
    }

    @Test
    public void getIdTakesThePropertyFirstAndIsNullWhenNothingAnswers() throws Exception {
        // With no property, no package and no binder set up, getId yields null rather than
        // throwing.
        assertNull(onWorkerThread(() -> IdFetcher.getId(app)));
        setIdProperty("property-id");
        installIdServices(app, false);
        bindIdService(app, new IdServiceBinder("device-id"));
        // The binder would answer "device-id", so getting "property-id" shows that the property is
        // read first.
        assertEquals("property-id", onWorkerThread(() -> IdFetcher.getId(app)));
    }

    // RemoteIdFetcher

    @Test
    public void bindAndQueryIdAsksTheRemoteServiceForThisApp() throws Exception {
        installIdServices(app, false);
        signApp(app, CERTIFICATE);
        // The binder is built with this app's package, the SHA-1 of CERTIFICATE and the type NAME;
        // if the fetcher sent any other value, it would get null back.
        bindRemoteIdService(app, new RemoteIdServiceBinder(app.getPackageName(), CERTIFICATE_SHA1, NAME, "remote-id"));
        assertTrue(RemoteIdFetcher.isAvailable(app));
        assertEquals("remote-id", onWorkerThread(() -> RemoteIdFetcher.bindAndQueryId(app)));
    }

    // ServiceIdFetcher

    @Test
    public void getIdInfoReadsTheAdvertisingIdService() throws Exception {
        installIdServices(app, true);
        bindIdService(app, new AdvertisingIdServiceBinder("ad-id", true));
        ServiceIdFetcher.IdResult result = onWorkerThread(() -> ServiceIdFetcher.getIdInfo(app, 1000));
        assertEquals("ad-id", result.id);
        assertTrue(result.isLimitTrackingEnabled);
        assertEquals("ad-id", onWorkerThread(() -> ServiceIdFetcher.getIdOrNull(app, 1000)));
    }

    @Test
    public void getIdInfoRefusesAServiceThatIsNotASystemApp() {
        installIdServices(app, false);
        bindIdService(app, new AdvertisingIdServiceBinder("ad-id", true));
        // A non-system package makes getIdInfo throw IllegalStateException, which Future.get wraps
        // in an ExecutionException; the assertion therefore checks the cause.
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> onWorkerThread(() -> ServiceIdFetcher.getIdInfo(app, 1000)));
        assertTrue(e.getCause() instanceof IllegalStateException);
    }

    // Refusals shared by the fetchers

    @Test
    public void mainThreadCallsAreRefused() {
        installIdServices(app, true);
        signApp(app, CERTIFICATE);
        bindRemoteIdService(app, new RemoteIdServiceBinder(app.getPackageName(), CERTIFICATE_SHA1, NAME, "remote-id"));
        bindIdService(app, new AdvertisingIdServiceBinder("ad-id", true));
        // On the main thread the two fetchers fail differently: bindAndQueryId returns null, while
        // getIdInfo throws directly, without any wrapping because no worker thread is involved.
        assertNull(RemoteIdFetcher.bindAndQueryId(app));
        assertThrows(IllegalStateException.class, () -> ServiceIdFetcher.getIdInfo(app, 1000));
    }

    @Test
    public void refusedBindsGiveNoId() throws Exception {
        installIdServices(app, true);
        // This makes bindService report failure for that action. IdFetcher and RemoteIdFetcher
        // then give null, while ServiceIdFetcher throws an IOException.
        shadowOf(app).declareActionUnbindable(NAME);
        assertNull(onWorkerThread(() -> IdFetcher.getId(app)));
        assertNull(onWorkerThread(() -> RemoteIdFetcher.bindAndQueryId(app)));
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> onWorkerThread(() -> ServiceIdFetcher.getIdInfo(app, 1000)));
        assertTrue(e.getCause() instanceof IOException);
    }

    // IdRepository: the provider (its expected id is hidden too, so it computes to NAME)

    @Test
    public void isProviderSupportedKeepsItsAnswerUntilRefreshed() throws Exception {
        IdRepository repository = IdRepository.getInstance();
        answerIdProvider(app, new IdProviderCursor(NAME, 1, 2L));
        assertTrue(onWorkerThread(() -> repository.isProviderSupported(app, false)));
        // The provider now answers with a different id, but passing false still returns the cached
        // true; only passing true re-queries and gets false.
        answerIdProvider(app, new IdProviderCursor("other-id", 1, 2L));
        assertTrue(onWorkerThread(() -> repository.isProviderSupported(app, false)));
        assertFalse(onWorkerThread(() -> repository.isProviderSupported(app, true)));
    }

    @Test
    public void isProviderSupportedIsFalseWhenNoProviderResolves() throws Exception {
        // The cursor is served, but no provider is registered with the package manager, unlike in
        // answerIdProvider, and that alone makes the answer false.
        shadowOf(app.getContentResolver()).setCursor(Uri.parse(NAME), new IdProviderCursor(NAME, 1, 2L));
        assertFalse(onWorkerThread(() -> IdRepository.getInstance().isProviderSupported(app, false)));
    }

    @Test
    public void readIdFromCursorReadsNothingFromAClosedCursor() {
        IdProviderCursor cursor = new IdProviderCursor("provider-id", 1, 2L);
        assertEquals("provider-id", IdRepository.readIdFromCursor(cursor).id);
        cursor.close();
        // A closed cursor still yields a CursorResult, whose id is null, rather than an exception.
        assertNull(IdRepository.readIdFromCursor(cursor).id);
    }

    // IdRepository: the ID-change broadcast

    @Test
    public void broadcastForAllAppsMarksTheNamedCacheStale() throws Exception {
        IdRepository repository = registerReceiver();
        // A nonzero timestamp is set first so that the reset to 0 can be observed.
        repository.secondIdHolder.timestamp = 5;
        broadcast(new Intent(NAME).putExtra(NAME, repository.secondIdHolder.name));
        assertEquals(0, repository.secondIdHolder.timestamp);
    }

    @Test
    public void receiverIsRegisteredOnceAndIgnoresBroadcastsAimedAtPackages() throws Exception {
        registerReceiver();
        IdRepository repository = registerReceiver();
        // Registering twice leaves exactly one receiver for the action.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(NAME)).size());
        repository.secondIdHolder.timestamp = 5;
        // Type 1 names one package, but under the same hidden name as the type, so never this app.
        broadcast(new Intent(NAME).putExtra(NAME, 1));
        assertEquals(5, repository.secondIdHolder.timestamp);
    }

    /**
     * Registers on a worker thread, as the fetchers require, and returns the singleton for the
     * test to inspect.
     */
    private IdRepository registerReceiver() throws Exception {
        IdRepository repository = IdRepository.getInstance();
        onWorkerThread(() -> {
            repository.registerReceiver(app);
            return null;
        });
        return repository;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent, NAME);
        // sendBroadcast only queues delivery, so idling the main looper runs the receiver before
        // the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

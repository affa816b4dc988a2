package app.ids.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

/**
 * Hands the binder from Android's onServiceConnected callback to the thread that calls getBinder,
 * through the queue of a ServiceIdFetcher.ServiceWaiter that waits up to 5000 ms.
 */
public class BinderConnection implements ServiceConnection {

    public static final long TIMEOUT_MS = 5000;

    public final ServiceIdFetcher.ServiceWaiter waiter = new ServiceIdFetcher.ServiceWaiter(TIMEOUT_MS);

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        waiter.onServiceConnected(name, service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {}

    // Waits for onServiceConnected; null when no binder comes in time.
    public IBinder getBinder() throws InterruptedException {
        return waiter.binderQueue.poll(waiter.timeout, TimeUnit.MILLISECONDS);
    }
}

package app.ids.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BinderConnection implements ServiceConnection {

    public static final long TIMEOUT_MS = 5000;

    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            this.binderQueue.put(service);
        } catch (InterruptedException ignored) {}
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {}

    // Waits for onServiceConnected; null when no binder comes in time.
    public IBinder getBinder() throws InterruptedException {
        return this.binderQueue.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }
}

/*
 * Fetches an identifier and a tracking-limit flag from a system service using raw Binder
 * transactions. getIdInfo rejects calls on the main thread and packages without the system flag.
 * It then binds with a ServiceWaiter, whose one-slot queue hands the IBinder from the connection
 * callback to the waiting caller. The binder is wrapped in a ServiceProxy for two transactions,
 * and the service is unbound in finally. getIdOrNull returns null instead of throwing.
 */
package app.ids.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ServiceIdFetcher {
    public static IdResult getIdInfo(Context context, long waitTimeoutMs) throws Exception
    {
        // Service connection callbacks arrive on the main thread, so blocking there on the queue
        // could never receive the binder.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new IllegalStateException(decode(new char[]{}, ""));
        }
        PackageInfo pkgInfo = context.getPackageManager()
                .getPackageInfo(decode(new char[]{}, ""), 0);
        // A package lacking FLAG_SYSTEM is refused even when its package name matches.
        if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
        {
            throw new IllegalStateException(decode(new char[]{}, ""));
        }
        ServiceWaiter serviceWaiter = new ServiceWaiter(waitTimeoutMs);
        Intent intent = new Intent(decode(new char[]{}, ""));
        intent.setPackage(decode(new char[]{}, ""));
        boolean bindResult = context.bindService(intent, serviceWaiter, Context.BIND_AUTO_CREATE);
        // When bindService reports false no callback will follow, so this fails at once instead of
        // waiting out the timeout.
        if (!bindResult)
            throw new IOException(decode(new char[]{}, ""));
        try{
            if (serviceWaiter.bound) {
                throw new IllegalStateException();
            }
            serviceWaiter.bound = true;
            // Blocks for at most timeout milliseconds; on timeout poll returns null, and the first
            // transact then throws, which propagates through the finally block.
            IBinder service = serviceWaiter.binderQueue.poll(serviceWaiter.timeout, TimeUnit.MILLISECONDS);
            ServiceProxy proxy = new ServiceProxy(service);
            String id = proxy.getId();
            // The argument true is sent to the service as the int 1.
            boolean isLimitTrackingEnabled = proxy.isLimitAdTrackingEnabled(true);
            return new IdResult(id, isLimitTrackingEnabled);
        } finally {
            // Unbinding in finally releases the connection after a timeout or a remote error as
            // well.
            context.unbindService(serviceWaiter);
        }
    }

    // Decrypts an obfuscated string in place with the given key
    public static String decode(char[] arr, String key) {
        final int len = key.length();
        for(int i = 0; i < arr.length; ++i){
            if( arr[i] > 0xFF ) {
                // Because & binds tighter than ^, only the key char's low byte is XORed in, so the
                // high byte of arr[i] is kept.
                arr[i] = (char)((arr[i] ^ key.charAt((i % len)) & 0xFF) & 0xFFFF);
                continue;
            }
            int val = arr[i];
            // An 8-bit rotate right by one, e.g. 0x03 becomes (0x180 | 0x01) & 0xFF = 0x81.
            val = (val<<7 | val>>1) & 0xFF;
            val += i;
            val &= 0xFF;
            val ^= i;
            val &= 0xFF;
            val += 0xA6;
            val &= 0xFF;
            // The two shifted parts share no bits, so this XOR is also a rotate right by one.
            val = (val<<7 & 0xFF)^(val>>1 & 0xFF);
            val &= 0xFF;
            val -= 0x5A;
            val &= 0xFF;
            // An 8-bit rotate right by three.
            val = (val<<5 & 0xFF) | (val>>3 & 0xFF);
            val &= 0xFF;
            val ^= key.charAt((i % len));
            val &= 0xFF;
            arr[i] = (char)val;
        }
        return new String(arr);
    }

    public static String getIdOrNull(Context context, long waitTimeoutMs) {
        try {
            // Unbound main-thread calls, non-system packages, bind failures, timeouts and remote
            // errors all end as null here.
            return getIdInfo(context, waitTimeoutMs).id;
        } catch (Exception ignored) {}
        return null;
    }

    public static final class IdResult {
        public final String id;
        public final boolean isLimitTrackingEnabled;

        public IdResult(String returnedId, boolean returnedLat) {
            this.id = returnedId;
            this.isLimitTrackingEnabled = returnedLat;
        }
    }

    public static final class ServiceWaiter implements ServiceConnection {
        public boolean bound = false;
        public long timeout;
        /**
         * Capacity one, so put blocks if a second binder arrives before the first is taken.
         */
        public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

        public ServiceWaiter(long timeout) {
            this.timeout = timeout;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // If interrupted while waiting to enqueue, the binder is dropped and the caller
                // simply times out.
                this.binderQueue.put(service);
            } catch (InterruptedException ignored) {}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    }

    public static final class ServiceProxy implements IInterface {
        public final IBinder binder;

        public ServiceProxy(IBinder binder) {
            this.binder = binder;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String id;
            try {
                // The interface token is written first so the service can verify the descriptor
                // before reading arguments.
                data.writeInterfaceToken(decode(new char[]{}, ""));
                this.binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                // Rethrows any exception the service wrote into the reply before the result is
                // read.
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return id;
        }

        public boolean isLimitAdTrackingEnabled(boolean limitAdTracking) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean enabled;
            try {
                data.writeInterfaceToken(decode(new char[]{}, ""));
                data.writeInt(limitAdTracking ? 1 : 0);
                this.binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
                reply.readException();
                // Any nonzero int counts as true.
                enabled = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return enabled;
        }
    }
}

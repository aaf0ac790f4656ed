/*
 * Reads the advertising ID and the limit-ad-tracking flag from Google Play services by binding to
 * its advertising ID service and making two raw Binder transactions. fetchAdInfo binds with an
 * AdServiceConnection, waits until that connection passes over the IBinder through a one-slot
 * queue, and wraps the binder in AdIdService to send the calls. It unbinds in a finally block and
 * returns the values in an immutable AdInfo. It must run off the main thread, because it blocks
 * while waiting and the connection callback is delivered on the main thread.
 */
package com.valderia.core.func.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdClient {
    public AdvertisingIdClient() {
    }

    public static AdInfo fetchAdInfo(Context context) throws Exception {
        // A blocking wait on the main thread would stop onServiceConnected from ever running, so
        // the call is refused there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        } else {
            try {
                // getPackageInfo throws when "com.android.vending" is not installed. That
                // exception reaches the caller before any bind is attempted.
                context.getPackageManager().getPackageInfo("com.android.vending", 0);
            } catch (Exception e) {
                throw e;
            }

            AdServiceConnection connection = new AdServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");

            // If bindService returns false, nothing was bound and the caller gets an IOException.
            boolean bindResult = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (bindResult) {
                try {
                    // takeBinder blocks with no timeout until onServiceConnected puts the binder
                    // into the queue.
                    AdIdService service = new AdIdService(connection.takeBinder());
                    return new AdInfo(service.getId(), service.queryLimitAdTracking(true));
                } catch (Exception e) {
                    throw e;
                } finally {
                    // Unbinding in finally releases the service whether both reads succeed or one
                    // of them throws.
                    context.unbindService(connection);
                }
            } else {
                throw new IOException("Google Play connection failed");
            }
        }
    }

    private static final class AdIdService implements IInterface {
        private IBinder remote;

        public AdIdService(IBinder remote) {
            this.remote = remote;
        }

        public String getId() throws RemoteException {
            String id;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Sends transaction code 1 with only the interface token. readException rethrows
                // any exception the service reported before the reply string is read.
                this.remote.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return id;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        public boolean queryLimitAdTracking(boolean enable) throws RemoteException {
            boolean limited;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The flag is sent as an int, and fetchAdInfo always passes true, so 1 is written.
                data.writeInt(enable ? 1 : 0);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                // Any non-zero reply int maps to true.
                limited = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return limited;
        }
    }

    private static final class AdServiceConnection implements ServiceConnection {
        /**
         * Makes takeBinder single-use: a second call throws IllegalStateException and does not
         * wait again.
         */
        boolean bound = false;
        /**
         * Capacity 1 holds exactly the one binder handed from the callback thread to the waiting
         * caller.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

        public AdServiceConnection() {
        }

        public IBinder takeBinder() throws InterruptedException {
            if (this.bound) {
                throw new IllegalStateException();
            } else {
                this.bound = true;
                return this.binderQueue.take();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Immutable result pairing the ID string with the limit-ad-tracking flag read in the same
     * binding.
     */
    public static final class AdInfo {
        private final String adId;
        private final boolean limitAdTracking;

        AdInfo(String adId, boolean limitAdTracking) {
            this.adId = adId;
            this.limitAdTracking = limitAdTracking;
        }

        public String getAdId() {
            return this.adId;
        }

        public boolean getLimitAdTracking() {
            return this.limitAdTracking;
        }
    }
}

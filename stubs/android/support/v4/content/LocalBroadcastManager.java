package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the support library's LocalBroadcastManager: one per application; each receiver
 * whose filter matches a sent intent gets it later on the main looper.
 */
public class LocalBroadcastManager {

    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> mRegistrations = new ArrayList<>();

    private static class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        mAppContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new manager replaces the old one when the application context differs, dropping its
        // registrations; the support library keeps one instance for the process.
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new LocalBroadcastManager(appContext);
        }
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mRegistrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (Iterator<Registration> iterator = mRegistrations.iterator(); iterator.hasNext(); ) {
            if (iterator.next().receiver == receiver) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns nothing here, where the support library's sendBroadcast returns whether any receiver
     * matched.
     */
    public synchronized void sendBroadcast(final Intent intent) {
        for (final Registration registration : mRegistrations) {
            if (registration.filter.match(mAppContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // a receiver unregistered since the send gets nothing
                        if (mRegistrations.contains(registration)) {
                            registration.receiver.onReceive(mAppContext, intent);
                        }
                    }
                });
            }
        }
    }
}

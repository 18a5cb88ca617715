/*
 * Wraps a service in a Binder for callers in the same process.
 */
package net.mivorio.dev715649.app1005873;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service object to clients in the same process. The reference is weak, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    /**
     * Callers use get(), which returns null once the service object is gone.
     */
    public final WeakReference<S> serviceRef;

    public LocalBinder(final S service) {
        serviceRef = new WeakReference<S>(service);
    }
}

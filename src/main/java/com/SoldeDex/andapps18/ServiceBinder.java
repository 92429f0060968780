package com.SoldeDex.andapps18;

import android.os.Binder;

import java.lang.ref.WeakReference;

// The binder a bound service returns. It holds only a weak reference to the service, so get() can
// return null once the service is gone.
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

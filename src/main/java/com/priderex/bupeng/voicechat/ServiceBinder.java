package com.priderex.bupeng.voicechat;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients: it holds the service behind a weak reference,
 * so a client's reference may be null once the service is gone.
 */
public class ServiceBinder<T extends Service> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        // Weak, so a binder a client keeps does not keep the service alive. Callers must check
        // get() for null.
        serviceRef = new WeakReference<>(service);
    }
}

package com.welreria.developer;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services. It holds the service weakly, so a client that keeps the
 * binder does not keep a destroyed service alive; serviceReference.get() may then return null.
 */
public class ServiceBinder extends Binder {
    public final WeakReference<Service> serviceReference;

    public ServiceBinder(Service service) {
        // Callers cast the referent and check it for null before they use it.
        this.serviceReference = new WeakReference<Service>(service);
    }
}

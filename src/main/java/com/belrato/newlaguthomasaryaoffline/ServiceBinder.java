package com.belrato.newlaguthomasaryaoffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that hands a bound client the service itself.
 */
public class ServiceBinder extends Binder {
	public final WeakReference<? extends Service> serviceRef;

	public ServiceBinder(Service service) {
		serviceRef = new WeakReference<>(service);
	}
}

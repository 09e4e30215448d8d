package com.belrato.newlaguthomasaryaoffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for an in-process service; clients read the service from serviceRef. The reference is
 * weak so a binder kept by a client does not keep a destroyed service.
 */
public class ServiceBinder extends Binder {
	public final WeakReference<Service> serviceRef;

	public ServiceBinder(Service service) {
		serviceRef = new WeakReference<>(service);
	}
}

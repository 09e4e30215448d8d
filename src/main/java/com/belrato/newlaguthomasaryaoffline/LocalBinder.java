package com.belrato.newlaguthomasaryaoffline;

import android.app.Service;

/**
 * The binder a local service returns from onBind, typed by that service.
 */
public class LocalBinder<S extends Service> extends ServiceBinder {
	public LocalBinder(S service) {
		super(service);
	}
}

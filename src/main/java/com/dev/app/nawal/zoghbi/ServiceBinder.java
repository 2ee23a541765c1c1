/*
 * A bound client reads serviceReference, and get() returns null once the service has been
 * garbage-collected.
 */
package com.dev.app.nawal.zoghbi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service, held weakly so the binder does not keep it alive. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}

/*
 * Wraps a service in a Binder; clients read it through the weak reference's get(), which returns
 * null once the service has been collected.
 */
package com.mivorio.dev794332.app951380;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so the binder keeps no
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}

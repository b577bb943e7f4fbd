/*
 * A service's onBind can return one; the client casts the IBinder back and calls getService.
 */
package com.cyderel.liwhdi;

import android.os.Binder;

/**
 * Binder for clients in this process: it hands them the bound service itself.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(final T service) {
		this.service = service;
	}

	public T getService() {
		return this.service;
	}
}

/*
 * Keeps a concurrent queue of reusable instances built through a public or private no-argument
 * constructor. Callers take one with getInstance and hand it back with returnInstance.
 */
package com.elvalio.common.util;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ObjectPool<T> {

	private final int size;
	private final ConcurrentLinkedQueue<T> objects;
	private final Class<T> clazz;

	/**
	 * Fills the queue at construction, so a failing constructor fails here.
	 */
	public ObjectPool(Class<T> clazz, int size) throws IllegalStateException {

		this.clazz = clazz;
		this.size = size;
		this.objects = new ConcurrentLinkedQueue<T>();
		for (int i=0; i< this.size;i++) {
			objects.add(newInstance());
		}
	}

	protected T newInstance() {
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public int getCurrentPoolSize()
	{
		return objects.size();
	}

	public T getInstance() {
		T instance = objects.poll();
		// An empty pool does not block: a fresh instance is built instead.
		if (instance == null) {
			instance = newInstance();
		}
		return instance;
	}

	public void returnInstance(T instance) {
		// Returned instances are dropped once the queue already holds size entries.
		if (objects.size() < this.size) {
			objects.add(instance);
		}

	}
}

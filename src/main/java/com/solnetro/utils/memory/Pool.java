/*
 * Keeps a bounded FIFO queue of reusable objects that several threads can share. returnToPool
 * resets an object and queues it, or drops and counts it when the queue is full. getNewObject
 * takes the oldest queued object. If the queue is empty, it builds one through the class's no-arg
 * constructor when a class was given, and returns null otherwise. Each change to the list or to
 * the counters happens while holding the list's lock.
 */
package com.solnetro.utils.memory;

import java.util.LinkedList;

public class Pool<T extends Reusable> {

    private static final int DEFAULT_MAX_POOL_SIZE = 1000;
    private final LinkedList<T> pool;
    private final int maxPoolSize;
    /**
     * Counts objects built by reflection, not ones handed out again from the queue;
     * instanceNotSaved counts returned objects dropped because the queue was full.
     */
    private int instanceCreated;
    private int instanceNotSaved;
    /**
     * Null in the constructors that take no class, so getNewObject then returns null whenever the
     * queue is empty.
     */
    private final Class<T> objectClass;

    public Pool() {
        this(null, DEFAULT_MAX_POOL_SIZE);
    }

    public Pool(Class<T> objectClass) {
        this(objectClass, DEFAULT_MAX_POOL_SIZE);
    }

    public Pool(int maxPoolSize) {
        this(null, maxPoolSize);
    }

    public Pool(Class<T> objectClass, int maxPoolSize) {
        this.objectClass = objectClass;
        this.maxPoolSize = maxPoolSize;
        this.pool = new LinkedList<>();
        instanceCreated = 0;
        instanceNotSaved = 0;
    }

    public int size() {
        return pool.size();
    }

    public int getInstanceCreated() {
        return instanceCreated;
    }

    public int getInstanceNotSavedCount() {
        return instanceNotSaved;
    }

    public void returnToPool(T object) {
        if (object == null) {
            return;
        }
        synchronized (pool) {
            if (pool.size() < maxPoolSize) {
                object.reset();
                pool.add(object);
            } else {
                instanceNotSaved++;
            }
        }
    }

    public T getNewObject() {
        synchronized (pool) {
            if (pool.size() > 0) {
                return pool.remove();
            }
        }
        // Construction runs outside the lock, so a slow constructor does not hold up other threads
        // returning or taking objects.
        if (objectClass != null) {
            try {
                T object = objectClass.newInstance();
                synchronized (pool) {
                    instanceCreated++;
                }
                return object;
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Tried so hard, but couldn't create new instance. May be there is " +
                        "no public default constructor for " + objectClass.getName());
            }
        }
        return null;
    }
}

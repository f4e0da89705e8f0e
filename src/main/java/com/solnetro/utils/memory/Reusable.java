/*
 * reset runs before Pool queues a returned object for reuse.
 */
package com.solnetro.utils.memory;

public interface Reusable {
    void reset();
}

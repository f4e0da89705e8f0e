/*
 * Without its native library, Classloader's two-argument constructor throws UnsatisfiedLinkError
 * and its no-argument constructor throws NoClassDefFoundError.
 */
package org.apache.log4j;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ClassloaderTest {

    @Test
    void withoutTheLicenceLibraryNoClassLoads() {
        assertThrows(UnsatisfiedLinkError.class, () -> new Classloader("app", "1.0"));
        assertThrows(NoClassDefFoundError.class, Classloader::new);
    }
}

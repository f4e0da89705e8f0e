/*
 * Class loader that looks in its own name-keyed cache, then in the thread context class loader it
 * takes as parent, and last in a native method that yields classes for an application name and
 * version. findClass goes straight to the native method with the instance's name and version. The
 * no-argument constructor leaves both null.
 */
package org.apache.log4j;

import com.solnetro.utils.configuration.OSDetector;

import java.io.File;
import java.util.HashMap;

public class Classloader
extends ClassLoader {

    private final String applicationName;
    private final String version;
    private final HashMap<String, Class<?>> classes;

    public Classloader(String applicationName, String version) {
        super(Thread.currentThread().getContextClassLoader());
        this.applicationName = applicationName;
        this.version = version;
        this.classes = new HashMap();
    }

    public Classloader() {
        super(Thread.currentThread().getContextClassLoader());
        this.classes = new HashMap();
        this.applicationName = null;
        this.version = null;
    }

    @Override
    public String toString() {
        return Classloader.class.getName();
    }

    /**
     * Uses the name and version given here, not the instance fields, for the native lookup; a
     * class found by any route is resolved and cached under its name.
     */
    public Class<?> loadClass(String name, String applicationName, String version) throws ClassNotFoundException {
        Class c = null;
        if (this.classes.containsKey(name)) {
            c = this.classes.get(name);
        }
        if (c == null) {
            try {
                if (this.getParent() != null) {
                    c = this.getParent().loadClass(name);
                }
            }
            catch (ClassNotFoundException e) {
            }
            if (c == null) {
                c = this.loadClassData(name, applicationName, version);
            }
        }
        this.resolveClass(c);
        this.classes.put(name, c);
        return c;
    }

    @Override
    public Class<?> findClass(String name) {
        return this.loadClassData(name, this.applicationName, this.version);
    }

    private native Class<?> loadClassData(String name, String applicationName, String appVersion);

    /*
     * Loads the native license library once per JVM, preferring the "Switch"
     * variant and falling back to the "Other" variant; failures are ignored.
     */
    static {
        try {
            // The system property serves as a flag shared by the whole JVM: it is set before
            // loading, so any later run of this block skips loading.
            String libraryLoaded = System.getProperty("com.solnetro.LoadLibrary");
            if (libraryLoaded == null) {
                System.setProperty("com.solnetro.LoadLibrary", "Loaded");
                // The file name is relative, so it resolves against the working directory; Windows
                // gets the .dll name, other systems the .so name.
                File file = OSDetector.getOsType() == OSDetector.OsType.WINDOWS ? new File("ReveLicenseSwitch.dll") : new File("ReveLicenseSwitch.so");
                if (file.exists()) {
                    Runtime.getRuntime().load(file.getAbsolutePath());
                } else {
                    file = OSDetector.getOsType() == OSDetector.OsType.WINDOWS ? new File("ReveLicenseOther.dll") : new File("ReveLicenseOther.so");
                    Runtime.getRuntime().load(file.getAbsolutePath());
                }
            }
        }
        catch (Exception e) {
        }
    }
}

package com.solnetro.utils.configuration;

/**
 * OS detector utility
 */
public class OSDetector {
    public enum OsType {WINDOWS, UBUNTU, MAC_OS};

    /**
     * Returns the OS type based on the system property.
     * Currently, UBUNTU, MAC_OS, and WINDOWS are only supported.
     *
     * @return The OS Type
     */
    public static OsType getOsType() {
        String OS = System.getProperty("os.name").toLowerCase();
        if (OS.contains("nix")  || OS.contains("nux")) {
            return OsType.UBUNTU;
        }
        if (OS.contains("mac") || OS.contains("darwin")) {
            return OsType.MAC_OS;
        }
        return OsType.WINDOWS;
    }
}

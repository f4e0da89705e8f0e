package com.solnetro.utils.file;

/**
 * File name helpers. An extension is written with its dot, like .txt.
 */
public class FileUtil {

    /**
     * @param name the file name
     * @return the extension with its dot, or the empty string if the name has none
     */
    public static String getExtension(String name) {
        // Only the last dot counts: "a.tar.gz" gives ".gz", and ".bashrc" is all extension. A dot
        // in a directory name also counts.
        int index = name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index);
    }

    /**
     * @param name the file name
     * @return the name without its extension
     */
    public static String dropExtension(String name) {
        // "a.tar.gz" becomes "a.tar", and ".bashrc" becomes "".
        int index = name.lastIndexOf('.');
        return index < 0 ? name : name.substring(0, index);
    }

    private FileUtil() {}
}

package com.solnetro.utils.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.HashSet;

/**
 * Allows only to filter files with certain mentioned extensions.
 *
 */
public class FileNameExtensionFilter implements FilenameFilter {
    private final HashSet<String> allowedExtensions = new HashSet<>();

    /**
     * Constructor for FileNameExtensionFilter.
     *
     * @param allowedExt File Extension like .txt or .exe, etc.
     */
    public FileNameExtensionFilter(String... allowedExt) {
        Collections.addAll(allowedExtensions, allowedExt);
    }

    /**
     * Tests if a specified file should be included in a file list.
     * If the allowed extensions hash contains the file's extension, it will be
     * considered.
     *
     * @param dir  the directory in which the file was found.
     * @param name the name of the file.
     * @return <code>true</code> if and only if the name should be
     * included in the file list; <code>false</code> otherwise.
     */
    @Override
    public boolean accept(File dir, String name) {
        return allowedExtensions.contains(FileUtil.getExtension(name));
    }
}

/*
 * Decompresses every .gz file in one directory into another, one output file per input.
 * unzipAllFiles checks the source, creates the target when missing, and passes each matching file
 * to unzipFile, which streams the gzip content out in 1024-byte chunks.
 */
package com.solnetro.utils.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class FileUnzip {

    public static boolean unzipAllFiles(String zippedFolderPath, String unzippedFolderPath) throws IOException {
        File zippedFolder = new File(zippedFolderPath);
        // A bad source directory raises an unchecked RuntimeException, not an IOException.
        if ((!zippedFolder.exists()) || (!zippedFolder.isDirectory())) {
            throw new RuntimeException("Zipped directory: " + zippedFolder + " is invalid.");
        }

        File unzippedFolder = new File(unzippedFolderPath);
        if ((!unzippedFolder.exists()) || unzippedFolder.isFile()) {
            unzippedFolder.mkdirs();
        }

        File[] files = zippedFolder.listFiles(new FileNameExtensionFilter(".gz"));
        // listFiles returns null on an I/O error, reported here as false.
        if (files == null) {
            return false;
        }

        for (File zippedFile : files) {
            String compressedFilePath = zippedFile.getAbsolutePath();
            // An existing output file of this name is overwritten.
            String decompressedFilePath = unzippedFolder + File.separator + FileUtil.dropExtension(zippedFile.getName());

            unzipFile(compressedFilePath, decompressedFilePath);
        }

        return true;
    }

    public static void unzipFile(String compressedFilePath, String decompressedFilePath) throws IOException {
        byte[] buffer = new byte[1024];
        int len;

        try (FileInputStream fileIn = new FileInputStream(compressedFilePath);
             GZIPInputStream gZIPInputStream = new GZIPInputStream(fileIn);
             FileOutputStream fileOutputStream = new FileOutputStream(decompressedFilePath)) {

            // read returns -1 at end of stream, ending the loop.
            while ((len = gZIPInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, len);
            }
        }
    }
}

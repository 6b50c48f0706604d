/*
 * File-name and file-hash helpers used by the download code.
 */
package com.nortazo.orange.utils;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;

public final class FilenameUtils {
    /**
     * Takes the text after the last dot and cuts any query string, so a.epub?v=2 gives epub.
     */
    public static String getExtension(String fileName) {
        String ext = org.apache.commons.io.FilenameUtils.getExtension(fileName);
        if (ext.contains("?")) {
            int idxQuestion =  ext.indexOf("?");
            ext = ext.substring(0, idxQuestion);
        }

        return ext;
    }

    /**
     * Hashes the file's bytes; Guava renders the hash as lowercase hex.
     */
    public static String calcSha256Hash(String filePath) throws Exception {
        return Files.asByteSource(new File(filePath)).hash(Hashing.sha256()).toString();
    }
    public static String calcMd5Hash(String filePath) throws Exception {
        return Files.asByteSource(new File(filePath)).hash(Hashing.md5()).toString();
    }
}

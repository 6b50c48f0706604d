/*
 * Packs a list of files into a flat zip archive and extracts an archive into a folder, refusing
 * any entry whose resolved path leaves that folder. One shared instance is handed out, and it
 * holds only constants, so calls share no state. unzip builds entry paths by appending entry names
 * to the target string, so the target must end with a separator.
 */
package com.nortazo.orange.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {

    private final static int BUFFER = 1024;
    private final static ZipManager INSTANCE = new ZipManager();


    public static ZipManager getInstance() {
        return INSTANCE;
    }

    public void zip(List<String> _files, String zipFileName) throws Exception {
        BufferedInputStream origin = null;
        FileOutputStream dest = new FileOutputStream(zipFileName);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
        byte data[] = new byte[BUFFER];

        for (int i = 0; i < _files.size(); i++) {
            FileInputStream fi = new FileInputStream(_files.get(i));
            origin = new BufferedInputStream(fi, BUFFER);
            // The entry name is the path after its last "/", so "/sd/a/x.txt" and "/sd/b/x.txt"
            // both become "x.txt", and the second putNextEntry throws a ZipException for the
            // duplicate.
            ZipEntry entry = new ZipEntry(_files.get(i).substring(_files.get(i).lastIndexOf("/") + 1));
            out.putNextEntry(entry);
            int count;
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
        }
        // Closing the zip stream also finishes the archive by writing its central directory.
        out.close();
    }

    public void unzip(String _zipFile, String _targetLocation) throws Exception {
        //create target location folder if not exist
        dirChecker(_targetLocation);
        FileInputStream fin = new FileInputStream(_zipFile);
        ZipInputStream zin = new ZipInputStream(fin);
        ZipEntry ze;

        while ((ze = zin.getNextEntry()) != null) {
            //create dir if required while unzipping
            String entryPath = checkedEntryPath(_targetLocation, ze.getName());
            if (ze.isDirectory()) {
                dirChecker(entryPath);
            } else {
                FileOutputStream fout = new FileOutputStream(entryPath);
                for (int c = zin.read(); c != -1; c = zin.read()) {
                    fout.write(c);
                }
                zin.closeEntry();
                fout.close();
            }

        }
        zin.close();
    }

    //resolve an entry against the target location, keeping it inside that folder
    private String checkedEntryPath(String _targetLocation, String _entryName) throws IOException {
        String basePath = new File(_targetLocation).getCanonicalPath();
        // This is plain concatenation: "/data/out/" plus "a/b.txt" gives "/data/out/a/b.txt", but
        // "/data/out" plus "a.txt" gives "/data/outa.txt", which fails the check below and throws.
        String entryPath = _targetLocation + _entryName;
        String canonicalEntry = new File(entryPath).getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // Canonical paths resolve "." and "..", so an entry like "../x" that lands outside the
        // base is rejected. The trailing separator on the prefix keeps "/data/out2" from passing
        // as inside "/data/out".
        if (!canonicalEntry.equals(basePath) && !canonicalEntry.startsWith(basePrefix)) {
            throw new ZipException("Entry is outside of the target location: " + _entryName);
        }
        return entryPath;
    }

    //create folder if not exist
    private void dirChecker(String _foldername) {
        File f = new File(_foldername);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}

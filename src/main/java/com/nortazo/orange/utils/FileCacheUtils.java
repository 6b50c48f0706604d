/*
 * Keeps the app's downloaded books and other files under its private files directory. The download
 * methods build a file name from a type prefix, an MD5 hash of the URL, the version and the
 * extension. They reuse a file already at that path when it passes the SHA-256 or MD5 checksum;
 * otherwise they stream it from the URL, check it again and return its absolute path. Cleanup
 * hands the ebook directory to DirectoryCleaner, optionally with the local files that the
 * downloaded-book records point to. The size methods walk directories to sum bytes, and small
 * helpers copy, read and write files and place the bundled intro audio.
 */
package com.nortazo.orange.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.nortazo.orange.Const;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.model.event.OnUpdateDownloadSizeEvent;
import com.nortazo.orange.receiver.network.NetworkChangeReceiver;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FileCacheUtils {

    /**
     * Subdirectory of the app files directory shared by the download, cleanup and ebook-size
     * methods.
     */
    public static final String APP_DIR = "ebook";
    public static final String AUDIO_DIR = "audio";

    /**
     * Asset name copied by prepareAudioIntro, also used as the target file name under AUDIO_DIR.
     */
    public static final String AUDIO_INTRO_FILE_NAME = "app_intro.mp3";

    /**
     * Gives the same name the download methods produce when type is non-null: type, MD5 of the
     * url, underscore, version, dot, extension. For example type audio, version 3 and extension
     * mp3 give audio<md5>_3.mp3.
     */
    public static String calcDownloadFileName(Context context, String url, String id, String type, String extension, long version) throws Exception {
        File appDir = new File(context.getFilesDir(), APP_DIR);
        File bookFile = new File(appDir, String.format("%s%s_%s.%s", type, DataUtils.MD5Hash(url), version, extension));
        return bookFile.getAbsolutePath();
    }
    /**
     * Overload with no type prefix; the null type becomes an empty prefix in
     * downloadBookWithRetry.
     */
    public static String downloadBook(Context context, String url, String id, String extension, String checksum, long version) throws Exception {
        return downloadBook(context, url, id, null, extension, checksum, version);
    }

    /**
     * Uses Const.MAX_RETRY_DOWNLOAD as the number of attempts.
     */
    public static String downloadBook(Context context, String url, String id, String type, String extension, String checksum, long version) throws Exception {
        return downloadBookWithRetry(Const.MAX_RETRY_DOWNLOAD, context, url, id, type, extension, checksum, version);
    }

    /**
     * Returns the absolute path of a file whose SHA-256 matches checksum, compared ignoring case,
     * or of any file at the path when checksum is blank. Returns null after retryTimes attempts
     * all fail the check. Only a checksum mismatch leads to another attempt; an exception from the
     * network check, the download or the hashing ends the call at once.
     */
    public static String downloadBookWithRetry(int retryTimes, Context context, String url, String id, String type, String extension, String checksum, long version) throws Exception {
        try {
            // Fails before touching the disk when the network receiver reports no connection.
            if (NetworkChangeReceiver.isNoInternet()) {
                throw new IOException("no internet");
            }

            File appDir = new File(context.getFilesDir(), APP_DIR);
            // mkdir creates only this one level, which is enough because getFilesDir returns a
            // directory that already exists.
            if (!appDir.exists()) {
                appDir.mkdir();
            }

            int retry = 0;

            // A null type would be formatted as the text null inside the name, so it becomes an
            // empty prefix.
            if (type == null) {
                type = "";
            }

            // Post-increment runs the body exactly retryTimes times: with 3, retry is compared as
            // 0, 1 and 2, and zero or less means no attempt and a null return.
            while (retry++ < retryTimes) {
                // The path is identical on every pass, so a file deleted on one pass is downloaded
                // afresh on the next.
                File bookFile = new File(appDir, String.format("%s%s_%s.%s", type, DataUtils.MD5Hash(url), version, extension));
                // A file left from an earlier run is reused without network traffic if it
                // verifies; with 3 attempts a stale file is deleted on the first pass and
                // downloaded on the second.
                if (bookFile.exists()) {
                    Log.d("FileCacheUtils", String.format("========> File [%s] is exists", bookFile.getAbsolutePath()));

                    if (StringUtils.isBlank(checksum)) {
                        return bookFile.getAbsolutePath();
                    }

                    if (FilenameUtils.calcSha256Hash(bookFile.getAbsolutePath()).equalsIgnoreCase(checksum)) {
                        return bookFile.getAbsolutePath();
                    }
                    // Removing the bad copy makes the next pass take the download branch.
                    deleteFile(bookFile.getAbsolutePath());
                } else {
                    // download deletes its own partial file before rethrowing, so a failure here
                    // leaves nothing for a later call to find.
                    download(url, bookFile);
                    Log.d("FileCacheUtils", String.format("========> File [%s] is downloaded", bookFile.getAbsolutePath()));
                    if (StringUtils.isBlank(checksum)) {
                        return bookFile.getAbsolutePath();
                    }

                    if (FilenameUtils.calcSha256Hash(bookFile.getAbsolutePath()).equalsIgnoreCase(checksum)) {
                        return bookFile.getAbsolutePath();
                    }
                    // A download that fails the checksum is discarded, and the next pass downloads
                    // it again.
                    deleteFile(bookFile.getAbsolutePath());
                }
            }
        } catch (MalformedURLException erl) {
            // The separate catches only add a log line; every exception reaches the caller
            // unchanged.
            Log.e("SYNC getUpdate", "malformed url error", erl);
            throw erl;
        } catch (IOException eio) {
            Log.e("SYNC getUpdate", "io error", eio);
            throw eio;
        } catch (SecurityException ese) {
            Log.e("SYNC getUpdate", "security error", ese);
            throw ese;
        } catch (Exception e) {
            throw e;
        }

        // Reached only when every attempt failed the checksum or retryTimes was not positive.
        return null;
    }

    /**
     * Streams url into bookFile, posting the running size after each chunk. A failed or cancelled
     * download leaves no partial file behind.
     */
    private static void download(String url, File bookFile) throws IOException {
        // A malformed url throws here, before the output file is created, so nothing needs
        // deleting.
        URL u = new URL(url);
        // Opening the FileOutputStream creates bookFile or truncates an existing one.
        try (InputStream inputStream = u.openStream();
             FileOutputStream fileOutputStream = new FileOutputStream(bookFile)) {
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            // Each chunk of up to 1024 bytes posts one size event, so a 1 MiB file posts at least
            // 1024 events, more when reads return short.
            byte[] buffer = new byte[1024];
            int length;

            long totalDownloadedSize = 0L;
            // With a non-empty buffer read blocks until it has data, so the loop ends only at end
            // of stream (-1) or on an exception.
            while ((length = dataInputStream.read(buffer)) > 0) {
                // Stop in the download manager interrupts this thread: the part read
                // so far is dropped, below, and the download ends.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("download cancelled");
                }
                totalDownloadedSize = totalDownloadedSize + length;
                fileOutputStream.write(buffer, 0, length);
                // The event carries the url, the running total in bytes and this chunk's size.
                EventBusUtils.post(
                        new OnUpdateDownloadSizeEvent(url, totalDownloadedSize, length)
                );
            }
        } catch (IOException e) {
            // Runs after try-with-resources has closed both streams, so the file is no longer open
            // when it is deleted.
            deleteFile(bookFile.getAbsolutePath());
            throw e;
        }
    }

    /**
     * Same flow as downloadBookWithRetry with the branches in reverse order, except that checksum
     * is compared with the file's MD5 hash.
     */
    public static String downloadBookWithRetryMd5(int retryTimes, Context context, String url, String id, String type, String extension, String checksum, long version) throws Exception {
        try {
            if (NetworkChangeReceiver.isNoInternet()) {
                throw new IOException("no internet");
            }

            File appDir = new File(context.getFilesDir(), APP_DIR);
            if (!appDir.exists()) {
                appDir.mkdir();
            }

            int retry = 0;

            if (type == null) {
                type = "";
            }

            while (retry++ < retryTimes) {
                File bookFile = new File(appDir, String.format("%s%s_%s.%s", type, DataUtils.MD5Hash(url), version, extension));
                if (!bookFile.exists()) {
                    download(url, bookFile);
                    Log.d("FileCacheUtils", String.format("========> File [%s] is downloaded", bookFile.getAbsolutePath()));
                    if (StringUtils.isBlank(checksum)) {
                        return bookFile.getAbsolutePath();
                    }

                    if (FilenameUtils.calcMd5Hash(bookFile.getAbsolutePath()).equalsIgnoreCase(checksum)) {
                        return bookFile.getAbsolutePath();
                    }
                    deleteFile(bookFile.getAbsolutePath());
                } else {
                    Log.d("FileCacheUtils", String.format("========> File [%s] is exists", bookFile.getAbsolutePath()));

                    if (StringUtils.isBlank(checksum)) {
                        return bookFile.getAbsolutePath();
                    }

                    if (FilenameUtils.calcMd5Hash(bookFile.getAbsolutePath()).equalsIgnoreCase(checksum)) {
                        return bookFile.getAbsolutePath();
                    }
                    deleteFile(bookFile.getAbsolutePath());
                }
            }
        } catch (MalformedURLException erl) {
            Log.e("SYNC getUpdate", "malformed url error", erl);
            throw erl;
        } catch (IOException eio) {
            Log.e("SYNC getUpdate", "io error", eio);
            throw eio;
        } catch (SecurityException ese) {
            Log.e("SYNC getUpdate", "security error", ese);
            throw ese;
        } catch (Exception e) {
            throw e;
        }

        return null;
    }

    /**
     * Any failure from the cleaner is logged and rethrown.
     */
    public static void deleteCache(Context context) throws Exception {
        try {
            File appDir = new File(context.getFilesDir(), APP_DIR);
            new DirectoryCleaner(appDir).clean();

        } catch (Exception e) {
            Log.e("FileCacheUtils", "deleteCache error", e);
            throw e;
        }
    }

    public static void deleteCacheIgnoreDownloadedBooks(Context context) throws Exception {
        try {
            // The keep list is built first; if the repository cannot be read it comes back empty
            // rather than throwing.
            List<String> ignoreFiles = fetchIgnoreFiles(context);
            File appDir = new File(context.getFilesDir(), APP_DIR);
            new DirectoryCleaner(appDir).clean(ignoreFiles);
        } catch (Exception e) {
            Log.e("FileCacheUtils", "deleteCache error", e);
            throw e;
        }
    }

    /**
     * Collects local paths of downloaded books' files: each book file and cover, plus every
     * chapter file of audio and comic books. Only the first Const.MAX_DOWNLOADED_SIZE records of
     * page 0 are read. A record whose JSON fails to parse, or that has a null chapter list or
     * chapter file, is abandoned at that point, keeping any of its paths already added. Blank
     * paths are left out; duplicates are not removed.
     */
    private static List<String> fetchIgnoreFiles(Context context) {
        List<String> ignoreFiles = new ArrayList<>();
        try {
            DownloadedBookRepository repo = new DownloadedBookRepository(context.getApplicationContext());
            Page<RealmDownloadedBook> page = repo.getAll(0, Const.MAX_DOWNLOADED_SIZE);
            if (!CollectionUtils.isEmpty(page.getRows())) {
                for (RealmDownloadedBook realmBook : page.getRows()) {
                    try {
                        Book b = JsonUtils.jsonToObject(realmBook.getBookData(), new TypeToken<Book>() {
                        });

                        if (b.getBookFile() != null) {
                            if (StringUtils.isNotBlank(b.getBookFile().getLocalFile())) {
                                ignoreFiles.add(b.getBookFile().getLocalFile());
                            }
                        }
                        if (b.getCover() != null) {
                            if (StringUtils.isNotBlank(b.getCover().getLocalFile())) {
                                ignoreFiles.add(b.getCover().getLocalFile());
                            }
                        }

                        if (BookType.audio == b.getBookType()) {
                            for (Chapter c : b.getChapters()) {
                                if (StringUtils.isNotBlank(c.getChapterFile().getLocalFile())) {
                                    ignoreFiles.add(c.getChapterFile().getLocalFile());
                                }
                            }
                        }
                        if (BookType.comic == b.getBookType()) {
                            for (Chapter c : b.getChapters()) {
                                if (StringUtils.isNotBlank(c.getChapterFile().getLocalFile())) {
                                    ignoreFiles.add(c.getChapterFile().getLocalFile());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        } catch (Exception e) {
            // A repository failure is only logged, so callers get whatever paths were gathered,
            // possibly none.
            Log.e("FileCacheUtils", "fetchIgnoreFiles error", e);
        }
        return ignoreFiles;
    }

    /**
     * Best effort: a failed delete is ignored and any exception only logged, never reported to the
     * caller.
     */
    public static void deleteFile(String filename) {
        try {
            File file = new File(filename);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Log.e("FileCacheUtils", "deleteCache error", e);
        }
    }

    /**
     * The nested finally blocks close the output and then the input even when reading or writing
     * throws; dst is created or truncated.
     */
    public static void copyFile(File src, File dst) throws Exception {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Closes the caller's stream as well, including when opening dst fails.
     */
    public static void copyFile(InputStream in, File dst) throws Exception {
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Appends a newline after every line read, so CRLF endings become LF and text without a final
     * newline gains one. Decodes with the platform default charset and closes the stream through
     * the reader.
     */
    private static String convertStreamToString(InputStream is) throws Exception {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static String readFileToString(String filename) throws Exception {
        File file = new File(filename);
        InputStream in = new FileInputStream(file);
        String content = convertStreamToString(in);
        in.close();
        return content;
    }

    /**
     * Truncates any existing file and encodes with the platform default charset.
     */
    public static void writeStringToFile(String filename, String content) throws Exception {
        File file = new File(filename);
        FileOutputStream fileout = new FileOutputStream(file);
        OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);
        outputWriter.write(content);
        outputWriter.close();
    }

    /**
     * Sums the whole files directory, ebook and audio subdirectories included; any failure yields
     * 0 rather than an exception.
     */
    public static long calcAppCache(Context context) throws Exception {
        try {
            File dir = new File(context.getFilesDir(), "");
            return dirSize(dir);
        } catch (Exception e) {
            Log.e("FileCacheUtils", "deleteCache error", e);
            return 0;
        }
    }

    /**
     * Same as calcAppCache but limited to the ebook directory.
     */
    public static long calcEbookCache(Context context) throws Exception {
        try {
            File dir = new File(context.getFilesDir(), APP_DIR);
            return dirSize(dir);
        } catch (Exception e) {
            Log.e("FileCacheUtils", "deleteCache error", e);
            return 0;
        }
    }

    /**
     * Sums the files that fetchIgnoreFiles lists; a missing path adds 0 and a path listed twice is
     * counted twice.
     */
    public static long calcDownloadedBooks(Context context) throws Exception {
        long size = 0;
        try {
            List<String> ignoreFiles = fetchIgnoreFiles(context);
            for (String f : ignoreFiles) {
                size += dirSize(new File(f));
            }
        } catch (Exception e) {
            Log.e("FileCacheUtils", "deleteCache error", e);
        }

        return size;
    }

    /**
     * Returns a file's length, the recursive byte total of a directory, or 0 for a path that does
     * not exist. listFiles returns null for a plain file, which is how a file path reaches
     * dir.length().
     */
    private static long dirSize(File dir) {

        if (dir.exists()) {
            long result = 0;
            File[] fileList = dir.listFiles();
            if (fileList == null) {
                if (dir.isDirectory()) {
                    return dirSize(dir);
                } else {
                    return dir.length();
                }
            }
            for (int i = 0; i < fileList.length; i++) {
                // Recursive call if it's a directory
                if (fileList[i].isDirectory()) {
                    result += dirSize(fileList[i]);
                } else {
                    // Sum the file size in bytes
                    result += fileList[i].length();
                }
            }
            return result; // return the file size
        }
        return 0;
    }

    /**
     * Copies the bundled intro mp3 from assets to files/audio once; later calls find the file and
     * do nothing. Every failure is swallowed, so the file may be absent afterwards.
     */
    public static void prepareAudioIntro(Context context) {
        try {
            File appDir = new File(context.getFilesDir(), AUDIO_DIR);
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            File audioIntroFile = new File(appDir.getAbsolutePath() + File.separatorChar + AUDIO_INTRO_FILE_NAME);
            if (!audioIntroFile.exists()) {
                AssetManager am = context.getAssets();
                // copyFile closes this asset stream when it finishes.
                InputStream in = am.open(AUDIO_INTRO_FILE_NAME);
                copyFile(in, audioIntroFile);
            }
        } catch (Exception e) {
            // do nothing
        }
    }
}

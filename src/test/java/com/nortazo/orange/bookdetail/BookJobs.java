/*
 * Writes and reads the JSON files that the Firestore, auth and remote config classes are pointed
 * at through system properties, and drives the app for the tests in this package. The static block
 * picks one temporary folder for the JVM, sets the properties, writes the remote config and calls
 * fresh. fresh writes two small book files, a store whose file hashes are the SHA-256 of those
 * files, and an auth file, then resets the Firestore instance, the cached auth instance, the reels
 * list and the event bus. doc and collection parse store.json back with Gson, while start, run and
 * click step activities and the main looper in real time.
 */
package com.nortazo.orange.bookdetail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;

/**
 * The data the book jobs run on: books with a file (served as file: URLs), an ongoing story with
 * chapters, comments and a collection of the signed-in user, written to the stand-ins' files before
 * the app starts.
 */
final class BookJobs {
    /**
     * The folder that every test in the JVM shares; all files named in this class live in it.
     */
    static final File DIR;

    static {
        try {
            // One folder for the JVM: a test in another graphics mode runs in a sandbox of its own,
            // and the stand-ins' file properties below are the JVM's.
            if (System.getProperty("orange.test.bookjobs.dir") == null) {
                System.setProperty("orange.test.bookjobs.dir", Files.createTempDirectory("bookjobs").toString());
            }
            DIR = new File(System.getProperty("orange.test.bookjobs.dir"));
            System.setProperty(FirebaseFirestore.FILE_PROPERTY, new File(DIR, "store.json").getPath());
            System.setProperty("orange.firebase.auth.file", new File(DIR, "auth.json").getPath());
            System.setProperty("orange.firebase.remoteconfig.file", new File(DIR, "config.json").getPath());
            // The config is written once per class load, and fresh does not rewrite it.
            write("config.json", "{\"filter_copyright_condition\": [{\"app_version\": \"1.0\", \"filter_enable\": false}]}");
            // Called at class load, so the first test already finds the data in place.
            fresh();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private BookJobs() {
    }

    /** Writes the data anew, so that each test starts from it. */
    static void fresh() throws Exception {
        // The texts are 13 and 11 bytes long, matching the size fields of the file entries below.
        write("dune.epub", "the book Dune");
        write("story-1.epub", "chapter one");
        // File.toURI ends an existing folder's URI with a slash, so the file names are appended
        // directly.
        String dirUrl = DIR.toURI().toString();
        // b1's file hash is the real digest of dune.epub. b2 reuses the file under another id, and
        // b3's hash gets a leading "0", so it no longer matches the file.
        String file = "{'id':'f-b1','url':'" + dirUrl + "dune.epub','ext':'epub','size':13,'time':1,'hash':'" + sha256("dune.epub") + "'}";
        String author = "'author':{'id':'a1','name':'Frank Herbert'},'cover':{'id':'cover','url':'" + dirUrl + "story-1.epub','ext':'png','time':1}";
        String chapters = "[" + chapter(1) + "," + chapter(2) + "," + chapter(3) + "]";
        // Single quotes are turned into double quotes once, at the end, and the whole store, with
        // non-ASCII text such as the status, is written as UTF-8.
        write("store.json", ("{'books':{"
                + "'b1':{'id':'b1','name':'Dune'," + author + ",'bookType':'epub','status':'Full','category':{'id':'c1','name':'Science fiction'},"
                + "'time':1,'bookFile':" + file + ",'statistic':{'favoriteCount':3,'downloadCount':120},'allCategoryIds':['c1'],'bookSeries':'dune','description':'<p>Spice</p>',"
                + "'affiliateLinks':[{'provider':'tiki','url':'http://shop.example/dune'}]},"
                + "'b2':{'id':'b2','name':'Dune Messiah'," + author + ",'bookType':'epub','category':{'id':'c1'},'allCategoryIds':['c1'],'bookSeries':'dune','description':'<p>Spice</p>',"
                + "'time':4,'bookFile':" + file.replace("f-b1", "f-b2") + ",'statistic':{'favoriteCount':1}},"
                + "'b3':{'id':'b3','name':'Emma','author':{'id':'a2','name':'Jane Austen'},'bookType':'epub','category':{'id':'c2','name':'Romance'},"
                + "'time':2,'bookFile':" + file.replace("f-b1", "f-b3").replace("'hash':'", "'hash':'0") + ",'statistic':{}},"
                + "'b4':{'id':'b4','name':'Night Watch Tales'," + author.replace("a1", "a3").replace("Frank Herbert", "Mara Quill") + ",'bookType':'story_epub','status':'Đang ra',"
                + "'supplementCategories':[{'id':'c3','name':'Horror'}],'time':3,'statistic':{'favoriteCount':2},'chapters':" + chapters + "}},"
                + "'comments':{'cm1':{'id':'cm1','bookId':'b1','type':'normal','content':'Loved the worms','user':{'id':'u2','name':'Ben'},"
                + "'publicAccess':'public_mode','statistic':{'favoriteCount':0,'reviewCount':0},'time':10}},"
                + "'user_collections':{'uc1':{'id':'uc1','name':'Desert reads','user':{'id':'u1','name':'Ann'},'publicAccess':'public_mode',"
                + "'collectionBooks':[],'covers':[],'time':1}},"
                + "'extend_book_configs':{'eb1':{'id':'eb1','name':'Desert worlds','categoryIds':['c1'],'weight':999}},"
                + "'error_reports':{'er1':{'id':'er1','bookId':'b1','type':'error','content':'Page 3 is blank','user':{'id':'u1','name':'Ann'},'time':5,"
                + "'extras':{'BOOK':{'BOOK_ID':'b1','BOOK_NAME':'Dune'}},'adminComments':[{'id':'r1','content':'Fixed, thank you','time':6}]}},"
                + "'configs':{'app_config':{'settings':{'SETTING_ENABLE_BOOK_VERIFY_HASH':true,"
                + "'SETTING_ENABLE_BOOK_DOWNLOADED':[{'type':'epub','enable':true},{'type':'story_epub','enable':true}]}}}}").replace('\'', '"'));
        // currentUser u1 is the owner of the seeded collection uc1 and of the error report er1.
        write("auth.json", "{\"users\": {\"u1\": {\"email\": \"ann@example.com\", \"displayName\": \"Ann\"}}, \"currentUser\": \"u1\"}");
        // The open Firestore instance is ended, so that later use works on the store file just
        // rewritten.
        FirebaseFirestore.getInstance().terminate();
        // The signed-in account is read again from its file.
        java.lang.reflect.Field auth = com.google.firebase.auth.FirebaseAuth.class.getDeclaredField("instance");
        auth.setAccessible(true);
        // Clearing the static instance field must follow the writing of auth.json, so the next
        // getInstance reads the new file.
        auth.set(null, null);
        // The reels hold the books they listed for the process's life; each test starts as a new process.
        java.lang.reflect.Field reels = com.nortazo.orange.ui.activity.booksnap.BookSnapActivity.class.getDeclaredField("dataListBookSnap");
        reels.setAccessible(true);
        ((java.util.List<?>) reels.get(null)).clear();
        com.nortazo.orange.AppRun.newBus();
    }

    /**
     * Every chapter points at the same story-1.epub with its hash, and chapter i gets id chi and
     * weight i.
     */
    private static String chapter(int i) throws Exception {
        String url = DIR.toURI() + "story-1.epub";
        return "{'id':'ch" + i + "','bookId':'b4','name':'Chapter " + i + "','href':'" + url + "','weight':" + i
                + ",'chapterFile':{'id':'f-ch" + i + "','url':'" + url + "','ext':'epub','size':11,'time':1,'hash':'" + sha256("story-1.epub") + "'}}";
    }

    /** The stored document, as the app left it. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> doc(String collection, String id) throws Exception {
        // Parses the whole file on every call and returns null when the collection is absent; an
        // unknown id also gives null from the map lookup.
        Map<String, Map<String, Object>> all = new Gson().fromJson(
                new String(Files.readAllBytes(new File(DIR, "store.json").toPath()), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Map<String, Object>>>() {}.getType());
        return all.containsKey(collection) ? (Map<String, Object>) all.get(collection).get(id) : null;
    }

    /**
     * The documents of one collection keyed by id, or null when the store has no such collection.
     */
    static Map<String, Object> collection(String collection) throws Exception {
        return new Gson().<Map<String, Map<String, Object>>>fromJson(
                new String(Files.readAllBytes(new File(DIR, "store.json").toPath()), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Map<String, Object>>>() {}.getType()).get(collection);
    }

    static void write(String name, String text) throws Exception {
        Files.write(new File(DIR, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(String name) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(DIR, name).toPath()))) {
            // Two lowercase hex digits per byte, so the 32-byte digest becomes 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Starts an activity as Android does (with the manifest's WorkManager initializer). */
    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) throws Exception {
        // Sets the component on the caller's intent, so the same intent names the activity that is
        // built.
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        // setup takes the activity through create, start and resume and makes it visible before
        // the looper is run.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        run(2);
        return controller;
    }

    /** Lets the main looper's clock run beside the background threads. */
    static void run(double seconds) throws Exception {
        // The loop runs on the wall clock. Each round advances the main looper 100 ms and sleeps
        // 50 ms, so run(2) gives about 40 rounds, roughly 4 seconds of looper time. The do-while
        // means even 0 seconds runs one round.
        long until = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < until);
    }

    static void click(View view) throws Exception {
        // Each click is followed by one second of run, so the looper work that the click posts has
        // been handled when click returns.
        view.performClick();
        run(1);
    }
}

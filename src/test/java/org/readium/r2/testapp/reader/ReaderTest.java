/*
 * Drives the reader under Robolectric. Five of the six tests write a small book to a temp file: an
 * EPUB built by epub, a two-page PDF, or an audiobook manifest. Each opens it through
 * BookUtils.openBookDelegate from a host activity and then builds ReaderActivity from the intent
 * that call started. openBookDelegate and getProgressionAsJson answer through messages posted to
 * handler, and waitFor polls a condition while idling the main looper until it holds. Tests act
 * through views, menus, view model calls or Compose semantics actions, and check shown text,
 * spans, navigator position, saved progression or emitted values. setUp must run first so the
 * holder is created and the launcher registered before the host starts.
 */
package org.readium.r2.testapp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.graphics.Color;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.platform.ComposeView;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.fragment.app.Fragment;

import com.nortazo.orange.r23.R23ServerHolder;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.navigator.Decoration;
import org.readium.r2.navigator.OverflowableNavigator;
import org.readium.r2.shared.publication.Locator;
import org.readium.r2.testapp.R;
import org.readium.r2.testapp.bookshelf.BookUtils;
import org.readium.r2.testapp.data.model.Book;
import org.readium.r2.testapp.data.model.Highlight;
import org.readium.r2.testapp.domain.OnCreateQuoteR23Event;
import org.readium.r2.testapp.reader.tts.TtsControlsKt;
import org.readium.r2.testapp.reader.tts.TtsViewModel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The reader's jobs, from BookUtils opening a book to what ReaderActivity shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class ReaderTest {

    /**
     * Activity passed to BookUtils as the caller; open reads the intent for ReaderActivity from
     * its shadow and builds the reader itself.
     */
    private AppCompatActivity host;
    private ActivityResultLauncher<ReaderActivityContract.Arguments> launcher;
    /**
     * Copies of each message delivered to handler, in arrival order; callers clear it before a
     * request and read the first entry.
     */
    private final List<Message> messages = new ArrayList<>();
    /**
     * Each message is copied with Message.obtain because the looper recycles the original after
     * dispatch, clearing its what and obj; add returns true, so the message counts as handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));

    @Before
    public void setUp() {
        // Sets up the holder with the test application before any test reaches getR23App through
        // bookUtils or the repository check.
        R23ServerHolder.getInstance().onCreate(RuntimeEnvironment.getApplication());
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).create();
        host = controller.get();
        // Registered after create and before start because an activity result launcher must be
        // registered before the activity reaches STARTED; the result is ignored.
        launcher = host.registerForActivityResult(new ReaderActivityContract(), result -> { });
        controller.start().resume();
    }

    /**
     * Checks once, then up to 500 more times sleeps 10 ms and runs what is queued on the main
     * looper, so replies posted from other threads get delivered; after about five seconds of
     * sleeping it fails the assertion.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /**
     * Writes a minimal EPUB with one chapter per argument: epub("A", "B") holds OEBPS/ch1.xhtml
     * and ch2.xhtml with manifest ids c1 and c2, a spine in that order, a container.xml pointing
     * at OEBPS/content.opf, and a nav whose table of contents lists only ch1. Each chapter's text
     * goes unescaped into a single paragraph.
     */
    static File epub(String... chapters) throws Exception {
        File file = File.createTempFile("book", ".epub");
        StringBuilder manifest = new StringBuilder("<item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>");
        StringBuilder spine = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 1; i <= chapters.length; i++) {
                manifest.append("<item id=\"c").append(i).append("\" href=\"ch").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c").append(i).append("\"/>");
                put(zip, "OEBPS/ch" + i + ".xhtml", "<html><head><title>x</title></head><body><p>" + chapters[i - 1] + "</p></body></html>");
            }
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<package><metadata><dc:title>Book</dc:title></metadata><manifest>" + manifest
                    + "</manifest><spine>" + spine + "</spine></package>");
            put(zip, "OEBPS/nav.xhtml", "<html><body><nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">One</a></li></ol></nav></body></html>");
        }
        return file;
    }

    /**
     * Starts an entry and writes the text as UTF-8; the entry is closed by the next putNextEntry
     * or when the stream is closed.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A new BookUtils for each call, all sharing the host, the holder's app and the one launcher.
     */
    private BookUtils bookUtils() {
        return new BookUtils(host, R23ServerHolder.getInstance().getR23App(), launcher);
    }

    /** Opens the book as BookDetailActivity does, at [href] when given, and starts the reader. */
    ReaderActivity open(long id, File file, String type, String href) throws Exception {
        return open(id, file, type, href, "application/xhtml+xml", null);
    }

    /**
     * Clears messages first so the wait sees only this opening's reply, and takes a first message
     * with what 0 as success. The reader is then built from the intent the delegate started and
     * set up through resume. The looper is idled so work posted during setup runs before the
     * caller inspects it.
     */
    ReaderActivity open(long id, File file, String type, String href, String hrefType, Integer startTime) throws Exception {
        messages.clear();
        Book book = new Book(id, 0L, "file://" + file.getPath(), "Book", "Author", "", null, type);
        bookUtils().openBookDelegate(book, host, handler, href, "Two", hrefType, startTime, null);
        waitFor(() -> !messages.isEmpty());
        assertEquals(0, messages.get(0).what);
        Intent started = shadowOf(host).getNextStartedActivity();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    /**
     * The cast fails if the tagged fragment is not a VisualReaderFragment; the audiobook test
     * checks its fragment with instanceof instead.
     */
    static VisualReaderFragment visualFragment(ReaderActivity reader) {
        return (VisualReaderFragment) reader.getSupportFragmentManager().findFragmentByTag(ReaderActivity.READER_FRAGMENT_TAG);
    }

    static String href(OverflowableNavigator navigator) {
        return navigator.getCurrentLocator().getValue().getHref().toString();
    }

    /**
     * Sends a down and an up at the same point 50 ms apart. It then advances the main looper's
     * clock 400 ms so handlers posted with a delay in answer to the tap also run.
     */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The text that the navigator's view shows. */
    static String shownText(Object navigator) {
        // Breadth-first walk from the navigator's root view that appends the text of each
        // TextView, EditTexts included, in visit order with no separator.
        List<View> views = new ArrayList<>(List.of(((androidx.fragment.app.Fragment) navigator).requireView()));
        StringBuilder text = new StringBuilder();
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (view instanceof android.widget.TextView) text.append(((android.widget.TextView) view).getText());
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) views.add(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
        return text.toString();
    }

    /**
     * Asks BookUtils for book id's saved progression and returns the JSON string in the first
     * reply. InterruptedException becomes an AssertionError so this can run inside a waitFor
     * condition, which cannot throw checked exceptions.
     */
    private String savedProgression(long id) {
        try {
            messages.clear();
            bookUtils().getProgressionAsJson(id, handler);
            waitFor(() -> !messages.isEmpty());
            return (String) messages.get(0).obj;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void opensTheChapterAskedGoesToTheNextAndPreviousAndStartsThereNextTime() throws Exception {
        // Three chapters; the book is opened at the second, so both next and previous have
        // somewhere to go.
        File file = epub("Chapter one.", "Chapter two.", "Chapter three.");
        ReaderActivity reader = open(7L, file, "application/epub+zip", "OEBPS/ch2.xhtml");
        OverflowableNavigator navigator = (OverflowableNavigator) visualFragment(reader).getNavigator();
        assertEquals("OEBPS/ch2.xhtml", href(navigator));
        assertTrue(shownText(navigator).contains("Chapter two."));

        // A tap in the middle brings up the chapter buttons.
        View view = ((androidx.fragment.app.Fragment) navigator).requireView();
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        // After each button press the test waits on the navigator's locator instead of checking at
        // once after the click.
        reader.findViewById(R.id.layoutNextChapter).performClick();
        waitFor(() -> href(navigator).equals("OEBPS/ch3.xhtml"));
        assertTrue(shownText(navigator).contains("Chapter three."));
        reader.findViewById(R.id.layoutPrevChapter).performClick();
        waitFor(() -> href(navigator).equals("OEBPS/ch2.xhtml"));
        reader.findViewById(R.id.layoutNextChapter).performClick();
        waitFor(() -> href(navigator).equals("OEBPS/ch3.xhtml"));

        // The progression is saved, and the next opening starts there.
        waitFor(() -> savedProgression(7L).contains("ch3.xhtml"));
        // Reopening with no href leaves the start point to the saved progression. The reader is
        // not built again; only the repository entry for id 7 is checked.
        reader.finish();
        messages.clear();
        bookUtils().openBookDelegate(new Book(7L, 0L, "file://" + file.getPath(), "Book", "Author", "", null, "application/epub+zip"),
                host, handler, null, null, null, null, null);
        waitFor(() -> !messages.isEmpty());
        assertEquals("OEBPS/ch3.xhtml", R23ServerHolder.getInstance().getR23App().getReaderRepository().get(7L)
                .getInitialLocation().getHref().toString());
    }

    /**
     * Events received while this test object is registered with EventBus; onQuote fills it.
     */
    private final List<OnCreateQuoteR23Event> quotes = new ArrayList<>();

    /**
     * EventBus finds this handler through the annotation and, by default, calls it on the posting
     * thread, so a quote posted while select idles the looper is recorded before unregister.
     */
    @Subscribe
    public void onQuote(OnCreateQuoteR23Event event) {
        quotes.add(event);
    }

    static TextView textView(Object navigator) {
        // Relies on the navigator's root view holding its TextView as the first child of its first
        // child; another layout gives a ClassCastException here.
        return (TextView) ((ViewGroup) ((ViewGroup) ((Fragment) navigator).requireView()).getChildAt(0)).getChildAt(0);
    }

    static boolean marked(TextView text) {
        // True when any BackgroundColorSpan lies on the text; the tests use this to tell that a
        // highlight or note is drawn.
        return ((Spanned) text.getText()).getSpans(0, text.length(), BackgroundColorSpan.class).length > 0;
    }

    /** Selects [word] and picks [item] in the selection's menu. */
    private void select(VisualReaderFragment fragment, TextView text, String word, int item) {
        // Uses the first occurrence of word, which must be present; indexOf gives -1 otherwise.
        int start = text.getText().toString().indexOf(word);
        Selection.setSelection((Spannable) text.getText(), start, start + word.length());
        // The item is picked by calling the fragment's callback with the menu item taken from the
        // started mode's menu, not by clicking a view.
        ActionMode mode = text.startActionMode(fragment.getCustomSelectionActionModeCallback());
        fragment.getCustomSelectionActionModeCallback().onActionItemClicked(mode, mode.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void highlightsAnnotatesDeletesCopiesAndQuotesASelection() throws Exception {
        ReaderActivity reader = open(8L, epub("Chapter one with words."), "application/epub+zip", null);
        VisualReaderFragment fragment = visualFragment(reader);
        TextView text = textView(fragment.getNavigator());

        // The highlight action opens a colour popup; choosing yellow is expected to store the
        // highlight and add a span.
        select(fragment, text, "one", R.id.highlight);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.yellow).performClick();
        waitFor(() -> marked(text));

        // A tap on the highlight opens its popup, where it is deleted.
        Layout layout = text.getLayout();
        // Aims at the second character of "one". x is its horizontal position plus the left
        // padding. y is the top of its line plus the top padding and 2 px, so the point falls
        // inside the line.
        int offset = text.getText().toString().indexOf("one") + 1;
        tap(((Fragment) fragment.getNavigator()).requireView(), layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft(),
                layout.getLineTop(layout.getLineForOffset(offset)) + text.getTotalPaddingTop() + 2);
        // The popup's delete button is wired once the highlight is read from the database.
        View del = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.del);
        waitFor(del::hasOnClickListeners);
        del.performClick();
        waitFor(() -> !marked(text));

        // The note action opens a dialog, and its positive button saves the typed text, after
        // which the word is expected to be marked.
        select(fragment, text, "words", R.id.note);
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.note)).setText("A note");
        note.findViewById(R.id.positive).performClick();
        waitFor(() -> marked(text));

        select(fragment, text, "Chapter", R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Chapter", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Registered only around the quote action, so quotes holds just this one event.
        EventBus.getDefault().register(this);
        select(fragment, text, "with", R.id.quote);
        EventBus.getDefault().unregister(this);
        assertEquals("with", quotes.get(0).getContent());
        assertTrue(quotes.get(0).getLocator().contains("ch1.xhtml"));
    }

    @Test
    public void turnsThePagesOfAPdfWithTapsOnTheEdges() throws Exception {
        // PdfBox-Android has to load its resources before a font such as Helvetica can be used.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        File file = File.createTempFile("book", ".pdf");
        try (PDDocument document = new PDDocument()) {
            // Two pages, each with one distinct line drawn at (50, 700) in 12 pt Helvetica, so the
            // shown text tells which page is current.
            for (String line : new String[] {"Page one text", "Page two text"}) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.beginText();
                    stream.setFont(PDType1Font.HELVETICA, 12);
                    stream.newLineAtOffset(50, 700);
                    stream.showText(line);
                    stream.endText();
                }
            }
            document.save(file);
        }
        ReaderActivity reader = open(11L, file, "application/pdf", null);
        Object navigator = visualFragment(reader).getNavigator();
        assertTrue(shownText(navigator).contains("Page one text"));
        View view = ((Fragment) navigator).requireView();
        // A tap 5 px from the right edge turns to page two, and a tap 5 px from the left edge
        // turns back to page one.
        tap(view, view.getWidth() - 5f, view.getHeight() / 2f);
        assertTrue(shownText(navigator).contains("Page two text"));
        tap(view, 5f, view.getHeight() / 2f);
        assertTrue(shownText(navigator).contains("Page one text"));
    }

    @Test
    public void readsAloudPausesSkipsAndSleepsThroughTheStandInEngine() throws Exception {
        // Two sentences in the first chapter and one in the second, so next can cross from ch1
        // into ch2.
        ReaderActivity reader = open(9L, epub("The first sentence is long enough to last three seconds. A second one.",
                "Then the next chapter."), "application/epub+zip", null);
        VisualReaderFragment fragment = visualFragment(reader);
        shadowOf(reader).clickMenuItem(R.id.tts);
        TtsViewModel tts = fragment.getModel().getTts();
        waitFor(() -> tts.isPlaying().getValue());
        assertTrue(tts.getPosition().getValue().getText().getHighlight().startsWith("The first sentence"));
        // Four seconds of looper time are expected to carry reading past the long first sentence
        // onto the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("A second one.", tts.getPosition().getValue().getText().getHighlight());

        // While paused, four more seconds must leave the position unchanged.
        tts.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("A second one.", tts.getPosition().getValue().getText().getHighlight());
        // next from the last sentence of ch1 lands on the first sentence of ch2, and the navigator
        // follows to that chapter.
        tts.next();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Then the next chapter.", tts.getPosition().getValue().getText().getHighlight());
        assertEquals("OEBPS/ch2.xhtml", href((OverflowableNavigator) fragment.getNavigator()));
        // Two steps back lead to the first sentence, where the timed playback below is checked.
        tts.previous();
        tts.previous();

        // A sleep timer of two seconds pauses the reading within the long first sentence.
        tts.setTimerOffMillisUntilFinished(2000);
        tts.updateTimerOff(AudioReaderFragment.TimerOffOpt.SET_MANUAL, reader);
        tts.play();
        // 2.5 s passes the 2 s timer but not the end of the first sentence, so playback must have
        // stopped with the position still there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(tts.isPlaying().getValue());
        assertTrue(tts.getPosition().getValue().getText().getHighlight().startsWith("The first sentence"));

        // Stopping must also hide the controls.
        tts.stop();
        assertFalse(tts.getShowControls().getValue());
    }

    @Test
    public void playsAnAudiobookInTheAudioFragment() throws Exception {
        // Two tracks in reading order: a.mp3 of 10 s and b.mp3 of 20 s.
        File manifest = File.createTempFile("book", ".json");
        Files.writeString(manifest.toPath(), "{\"metadata\": {\"title\": \"Tale\"}, \"readingOrder\": ["
                + "{\"href\": \"a.mp3\", \"type\": \"audio/mpeg\", \"duration\": 10},"
                + "{\"href\": \"b.mp3\", \"type\": \"audio/mpeg\", \"duration\": 20}]}");
        // Opens at b.mp3 with start time 5, which the timeline shows as 0:05, so the start time is
        // read in seconds.
        ReaderActivity reader = open(10L, manifest, "application/audiobook+json", "b.mp3", "audio/mpeg", 5);
        assertTrue(reader.getSupportFragmentManager().findFragmentByTag(ReaderActivity.READER_FRAGMENT_TAG) instanceof AudioReaderFragment);
        assertEquals("Tale", ((TextView) reader.findViewById(R.id.publicationTitle)).getText().toString());
        assertEquals("0:05", ((TextView) reader.findViewById(R.id.timelinePosition)).getText().toString());

        // Playing for 3.6 s from 5 s reaches 8.6 s, shown as 0:08. The duration label shows
        // b.mp3's 20 s, not the book's total of 30 s.
        reader.findViewById(R.id.playPause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_600));
        assertEquals("0:08", ((TextView) reader.findViewById(R.id.timelinePosition)).getText().toString());
        assertEquals("0:20", ((TextView) reader.findViewById(R.id.timelineDuration)).getText().toString());
        // Pause, then skip forward; the position is expected to end at 0:20, the end of b.mp3.
        reader.findViewById(R.id.playPause).performClick();
        reader.findViewById(R.id.skipForward).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:20", ((TextView) reader.findViewById(R.id.timelinePosition)).getText().toString());
    }

    @Test
    public void theCustomTimersFieldsAreClearedAndTypedAgain() throws Exception {
        List<ViewRootForTest> roots = new ArrayList<>();
        // Compose calls this for each root view it creates while the callback is set, so the
        // helpers can reach the semantics tree of every window, such as a dialog's.
        ViewRootForTest.Companion.setOnViewCreatedCallback(root -> {
            roots.add(root);
            return Unit.INSTANCE;
        });
        List<Long> confirmed = new ArrayList<>();
        try {
            AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            ComposeView view = new ComposeView(screen);
            // composableLambdaInstance wraps the body as a composable; the cast through Object
            // lets Java hand it to setContent's generic function type.
            view.setContent((Function2<Composer, Integer, Unit>) (Object) ComposableLambdaKt.composableLambdaInstance(1, true,
                    (Function2<Composer, Integer, Unit>) (composer, changed) -> {
                        // The confirm callback records the milliseconds it receives; the ternary
                        // only turns add's boolean into Unit.
                        TtsControlsKt.CustomTimerDialog(() -> Unit.INSTANCE, millis -> confirmed.add(millis) ? Unit.INSTANCE : Unit.INSTANCE, composer, 0);
                        return Unit.INSTANCE;
                    }));
            screen.setContentView(view);
            // Lets composition and layout run before any field is looked up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Field 0 takes "5". Typing "5x" must leave it showing "5", and "" empties it.
            assertEquals("5", type(roots, 0, "5"));
            assertEquals("5", type(roots, 0, "5x"));
            assertEquals("", type(roots, 0, ""));
            // With every field empty, confirming must pass -1.
            click(roots, "Aceptar");
            assertEquals(List.of(-1L), confirmed);
            // All three fields at 0 confirm nothing, so the list still holds only -1.
            type(roots, 0, "0");
            type(roots, 1, "0");
            type(roots, 2, "0");
            click(roots, "Aceptar");
            assertEquals(List.of(-1L), confirmed);
            // 3 in the third field, with the other two at 0, confirms 3000 ms.
            type(roots, 2, "3");
            click(roots, "Aceptar");
            assertEquals(List.of(-1L, 3000L), confirmed);
        } finally {
            // The callback is static on the companion; clearing it stops later tests adding roots
            // to this list.
            ViewRootForTest.Companion.setOnViewCreatedCallback(null);
        }
    }

    /** The semantics nodes of the Compose windows still shown, in tree order. */
    private static List<SemanticsNode> nodes(List<ViewRootForTest> roots) {
        List<SemanticsNode> nodes = new ArrayList<>();
        for (ViewRootForTest root : roots) {
            // Roots whose view is detached, such as a closed dialog's, are skipped so their old
            // nodes are not matched.
            if (root.getView().isAttachedToWindow()) collect(root.getSemanticsOwner().getRootSemanticsNode(), nodes);
        }
        return nodes;
    }

    private static void collect(SemanticsNode node, List<SemanticsNode> nodes) {
        // Pre-order: each node comes before its children, and children keep their own order.
        nodes.add(node);
        node.getChildren().forEach(child -> collect(child, nodes));
    }

    private static void click(List<ViewRootForTest> roots, String text) {
        // Takes the first clickable node whose Text property, as a string, contains text. A node
        // without text gives "null", and no match throws NoSuchElementException from get. The
        // click action is invoked directly, then 300 ms are idled.
        nodes(roots).stream().filter(n -> n.getConfig().contains(SemanticsActions.INSTANCE.getOnClick()) && String.valueOf(
                SemanticsConfigurationKt.getOrNull(n.getConfig(), SemanticsProperties.INSTANCE.getText())).contains(text))
                .findFirst().get().getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static List<SemanticsNode> fields(List<ViewRootForTest> roots) {
        // Editable fields are the nodes with a SetText action; the index used by type counts them
        // in tree order.
        return nodes(roots).stream().filter(n -> n.getConfig().contains(SemanticsActions.INSTANCE.getSetText())).toList();
    }

    /** Types [text] over the text of the field at [index], as a keyboard would, and gives what the field then shows. */
    private static String type(List<ViewRootForTest> roots, int index, String text) {
        // SetText replaces the whole content, so each call sets the field's text rather than
        // appending to it.
        fields(roots).get(index).getConfig().get(SemanticsActions.INSTANCE.getSetText()).getAction()
                .invoke(new AnnotatedString(text, List.of(), List.of()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Looks the field up again after idling and reads its EditableText; gives "null" if the
        // property is absent.
        return String.valueOf(SemanticsConfigurationKt.getOrNull(fields(roots).get(index).getConfig(), SemanticsProperties.INSTANCE.getEditableText()));
    }

    @SuppressWarnings("unchecked")
    static <T> T first(Flow<T> flow) throws InterruptedException {
        // Blocks the calling thread in runBlocking until the flow emits once, then returns that
        // value. The lambda passes its continuation to the suspending FlowKt.first, and the result
        // is cast back to T unchecked.
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> FlowKt.first(flow, (Continuation<? super T>) continuation));
    }

    @Test
    public void highlightsAreRestyledAnnotatedAndMarkedActive() throws Exception {
        ReaderActivity reader = open(12L, epub("Chapter one with words."), "application/epub+zip", null);
        ReaderViewModel model = visualFragment(reader).getModel();
        Locator shown = ((OverflowableNavigator) visualFragment(reader).getNavigator()).getCurrentLocator().getValue();
        // A new locator in the shown chapter whose text picks out "one", with no fragments and
        // progression 0.1.
        Locator locator = new Locator(shown.getHref(), shown.getMediaType(), null, new Locator.Locations(List.of(), 0.1, null, 0.1),
                new Locator.Text("Chapter ", "one", " with"));
        model.addHighlight(locator, Highlight.Style.HIGHLIGHT, Color.RED, "");
        waitFor(() -> decorations(model).size() == 1);
        // The decoration's extras hold the highlight's id under "id"; the later calls address the
        // highlight by it.
        long id = (Long) decorations(model).get(0).getExtras().get("id");

        model.addOrUpdateHighlight(id, Highlight.Style.UNDERLINE, Color.BLUE);
        // Restyling to blue underline replaces the first decoration's style with an inactive
        // underline.
        waitFor(() -> decorations(model).get(0).getStyle().equals(new Decoration.Style.Underline(Color.BLUE, false)));
        model.updateHighlightAnnotation(id, "A note");
        // Adding an annotation brings a second decoration, a mark in the highlight's colour.
        waitFor(() -> decorations(model).size() == 2);
        assertEquals(new DecorationStyleAnnotationMark(Color.BLUE), decorations(model).get(1).getStyle());
        // The active id is read without waiting: the next value of the flow must already show the
        // first decoration as an active underline. getSpans accepts an end of 100, past the text's
        // 23 characters.
        model.getActiveHighlightId().setValue(id);
        assertEquals(new Decoration.Style.Underline(Color.BLUE, true), decorations(model).get(0).getStyle());
        assertTrue(((Spanned) textView(visualFragment(reader).getNavigator()).getText()).getSpans(0, 100, UnderlineSpan.class).length > 0);
    }

    /**
     * Wraps first so it can be used inside waitFor conditions; each call collects the flow anew
     * and takes its first value.
     */
    private static List<Decoration> decorations(ReaderViewModel model) {
        try {
            return first(model.getHighlightDecorations());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

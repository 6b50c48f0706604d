package org.readium.r2.testapp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mackhartley.roundedprogressbar.RoundedProgressBar;
import com.nortazo.orange.AppRun;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.common.AppShareData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.navigator.OverflowableNavigator;
import org.readium.r2.testapp.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

/** The reader from the app's start: a book's detail screen opens it, a quote reaches QuoteDialog, home shows the progress. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderJobsTest {

    @After
    public void tearDown() {
        AppRun.end();
    }

    @Test
    public void opensFromTheDetailScreenQuotesAndHomeShowsTheProgress() throws Exception {
        AppRun.data("/i12/store.json", null);
        File file = ReaderTest.epub("Chapter one.", "Chapter two with words.");
        String book = ("{'id':'b1','name':'Dune','author':{'id':'a1','name':'Frank Herbert'},'bookType':'epub','time':1,'statistic':{},"
                + "'bookFile':{'id':'f-b1','numId':101,'url':'" + file.toURI() + "','ext':'epub','time':1}}").replace('\'', '"');
        AppShareData.MAIN_SCREEN_LOADED_DONE.set(false);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        AppRun.runUntil(AppShareData.MAIN_SCREEN_LOADED_DONE::get, 15);
        home.pause().stop();
        new StateRepository(RuntimeEnvironment.getApplication()).save(new RealmState("LAST_BOOK_NAVIGATE", book));
        BookDetailActivity detail = AppRun.open(BookDetailActivity.class, "bookId", "b1");
        AppRun.click(detail, com.nortazo.orange.R.id.layoutDocSach);
        AppRun.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10);
        ReaderActivity reader = (ReaderActivity) AppRun.follow();
        VisualReaderFragment fragment = ReaderTest.visualFragment(reader);
        OverflowableNavigator navigator = (OverflowableNavigator) fragment.getNavigator();
        assertTrue(ReaderTest.shownText(navigator).contains("Chapter one."));

        View view = ((Fragment) navigator).requireView();
        ReaderTest.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        reader.findViewById(R.id.layoutNextChapter).performClick();
        ReaderTest.waitFor(() -> ReaderTest.href(navigator).equals("OEBPS/ch2.xhtml"));

        // A quoted selection reaches MyApplication, which opens QuoteDialog over the reader.
        TextView text = ReaderTest.textView(navigator);
        int start = text.getText().toString().indexOf("with");
        Selection.setSelection((Spannable) text.getText(), start, start + 4);
        ActionMode mode = text.startActionMode(fragment.getCustomSelectionActionModeCallback());
        fragment.getCustomSelectionActionModeCallback().onActionItemClicked(mode, mode.getMenu().findItem(R.id.quote));
        AppRun.run(1);
        assertNotNull(reader.getSupportFragmentManager().findFragmentByTag("quoteDialog"));

        // Back home, the continue-reading list shows the book at its saved progress: the start of the second of two chapters.
        reader.finish();
        AppRun.end();
        home.restart().start().resume();
        RecyclerView list = home.get().findViewById(com.nortazo.orange.R.id.recyclerViewContinuousReading);
        AppRun.runUntil(() -> percentage(list) > 0, 10);
        home.pause().stop().destroy();
        assertEquals(50.0, percentage(list), 0.1);
    }

    private static double percentage(RecyclerView list) {
        try {
            if (list.getChildCount() == 0) return 0;
            RoundedProgressBar bar = list.getChildAt(0).findViewById(com.nortazo.orange.R.id.progressBar);
            Field field = RoundedProgressBar.class.getDeclaredField("percentage");
            field.setAccessible(true);
            return field.getDouble(bar);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Exercises the home screen's secondary screens through the static AppRun helpers. setUp seeds the
 * settings data and opens MainActivity, and tearDown ends the run. Most tests click a home row,
 * follow the activity it starts and check the shown text. The chart test first copies book
 * documents into each chart collection off the main thread. The chatbot test waits for the cached
 * Flutter engine and calls its method channel directly. The ads test counts done events with an
 * EventBus subscriber. shown and shownTexts walk the view tree for on-screen views with a given
 * id.
 */
package com.nortazo.orange;

import static com.nortazo.orange.AppRun.click;
import static com.nortazo.orange.AppRun.follow;
import static com.nortazo.orange.AppRun.offMain;
import static com.nortazo.orange.AppRun.run;
import static com.nortazo.orange.AppRun.runUntil;
import static com.nortazo.orange.AppRun.started;
import static com.nortazo.orange.AppRun.text;
import static com.nortazo.orange.AppRun.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.Tasks;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nortazo.orange.flutter.FlutterEngineService;
import com.nortazo.orange.model.ads.FullscreenAdsEnum;
import com.nortazo.orange.model.event.OnAskShowRewardAdsEvent;
import com.nortazo.orange.model.event.OnShowRewardAdsDoneEvent;
import com.nortazo.orange.ui.activity.chart.day.DayFragment;
import com.nortazo.orange.ui.activity.chart.lifetime.LifetimeFragment;
import com.nortazo.orange.ui.activity.chart.month.MonthFragment;
import com.nortazo.orange.ui.activity.chart.week.WeekFragment;
import com.nortazo.orange.ui.activity.chart.year.YearFragment;
import com.nortazo.orange.ui.common.EventBusUtils;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The home screen's smaller screens, the chatbot shortcut and the ads, from the start. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensJobsTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Called before AppRun.main() so the settings data is in place when MainActivity is
        // created.
        AppRun.data("/settings/store.json", null);
        main = AppRun.main();
    }

    @After
    public void tearDown() {
        AppRun.end();
    }

    @Test
    public void chartsShowEachTopAndOpenABook() throws Exception {
        // Index i of tops, books and names must match tab i of the chart screen, since the loop
        // below selects tabs by the same index.
        String[] tops = {DayFragment.COLLECTION_NAME, WeekFragment.COLLECTION_NAME, MonthFragment.COLLECTION_NAME,
                YearFragment.COLLECTION_NAME, LifetimeFragment.COLLECTION_NAME};
        // Each chart gets one book. For example, index 1 puts b1 into the week chart, and names[1]
        // expects Dune there; b2 is expected to show as Emma.
        String[] books = {"b2", "b1", "b2", "b1", "b1"};
        for (int i = 0; i < tops.length; i++) {
            String top = tops[i], id = books[i];
            // Tasks.await blocks and throws on the main thread, hence offMain. The book's data is
            // copied unchanged from "books" into the chart collection under the same id.
            offMain(() -> Tasks.await(FirebaseFirestore.getInstance().collection(top).document(id)
                    .set(Tasks.await(FirebaseFirestore.getInstance().collection("books").document(id).get()).getData())));
        }
        click(main, R.id.layoutNavBxh);
        Activity chart = follow();
        TabLayout tabs = chart.findViewById(R.id.tabLayout);
        String[] names = {"Emma", "Dune", "Emma", "Dune", "Dune"};
        for (int i = 0; i < tops.length; i++) {
            tabs.getTabAt(i).select();
            String name = names[i];
            // The wait's result is ignored; the assertion repeats the check with the index and
            // visible titles as its message, so a timeout shows what each tab displayed.
            runUntil(() -> shownTexts(chart).contains(name), 5);
            assertTrue(i + ": " + shownTexts(chart), shownTexts(chart).contains(name));
        }
        // After the loop the lifetime tab is selected, so the first visible book row is its only
        // book, and the dialog it opens is expected to show the author.
        shown(chart.getWindow().getDecorView(), R.id.layoutBook).get(0).performClick();
        runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null, 3);
        assertTrue(text(chart), text(chart).contains("Frank Herbert"));
    }

    @Test
    public void studyEnglishShowsItsShelves() throws Exception {
        click(main, R.id.layoutNavHocTiengAnh);
        Activity study = follow();
        runUntil(() -> text(study).contains("English Grammar"), 5);
        // started() reads the next started intent without launching it, so only the target class
        // and its parentCategory extra are checked.
        click(study, R.id.layoutNavToeic);
        Intent toeic = started();
        assertEquals(CategoryDetailActivity.class.getName(), toeic.getComponent().getClassName());
        assertTrue(toeic.getStringExtra("parentCategory").contains(StudyEnglishActivity.CATEGORY_TOEIC));
    }

    @Test
    public void removesAccentsCopiesAndRemembersTheText() throws Exception {
        click(main, R.id.layoutNavShowMore);
        click(main, R.id.layoutNavVietnameseRemoveAccent);
        Activity accents = follow();
        assertEquals("Remove Vietnamese accents", ((android.widget.TextView) accents.findViewById(R.id.txtTitle)).getText().toString());
        EditText input = ((TextInputLayout) accents.findViewById(R.id.textInputContent)).getEditText();
        EditText output = ((TextInputLayout) accents.findViewById(R.id.textOutputContent)).getEditText();
        // Vietnamese letters lose their marks, for example "ĐÀ NẴNG" becomes "DA NANG". The edge
        // spaces, the no-break space, the degree sign, the dash, the ampersand and the Korean text
        // stay unchanged. The output is read right after setText, so it must update synchronously.
        input.setText("  ĐÀ NẴNG, 25°C\u00A0– Phở bò & 한국어!  ");
        assertEquals("  DA NANG, 25°C\u00A0– Pho bo & 한국어!  ", output.getText().toString());
        input.setText("Đường về Hà Nội\nTrời xanh");
        assertEquals("Duong ve Ha Noi\nTroi xanh", output.getText().toString());
        click(accents, R.id.layoutCopy);
        assertEquals("Duong ve Ha Noi\nTroi xanh", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Result copied", toast());
        click(accents, R.id.btnClose);

        // A fresh instance is expected to restore the last input, not the output.
        Activity again = AppRun.open(VietnameseRemoveAccentActivity.class);
        assertEquals("Đường về Hà Nội\nTrời xanh", ((TextInputLayout) again.findViewById(R.id.textInputContent)).getEditText().getText().toString());
    }

    @Test
    public void theGuidesAndTheErrorHelpShowTheirImages() throws Exception {
        LinearLayout guide = AppRun.open(BookReaderGuideActivity.class).findViewById(R.id.layoutGuide);
        // The guide must hold exactly three children, with images at positions 1 and 2.
        assertTrue(guide.getChildAt(1) instanceof ImageView && guide.getChildAt(2) instanceof ImageView && guide.getChildCount() == 3);
        Activity errors = AppRun.open(HomeErrorActivity.class);
        click(errors, R.id.layoutErrorTtsHead);
        Activity tts = follow();
        assertEquals(View.GONE, tts.findViewById(R.id.layoutGuide).getVisibility());
        assertTrue(text(tts).contains("Text-to-speech voice error"));
    }

    @Test
    public void theWebViewShowsAUrlOrHtml() throws Exception {
        Activity page = AppRun.open(WebViewActivity.class, "html", "<b>Hello</b>", "title", "Notes");
        assertTrue(text(page).contains("Notes"));
        // An html extra is loaded with loadDataWithBaseURL, and its data is passed through as
        // given.
        assertEquals("<b>Hello</b>", shadowOf((WebView) page.findViewById(R.id.myWebView)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void theChatbotShortcutOpensTheCachedEngineWhoseChannelAnswers() throws Exception {
        // The engine is cached 5 s after the start, and the shortcut set up 5 s after the home.
        runUntil(() -> FlutterEngineCache.getInstance().get(FlutterEngineService.FLUTTER_ENGINE_ID_CHATBOT) != null
                && main.findViewById(R.id.btnChatbot).hasOnClickListeners(), 10);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnChatbot).getVisibility());
        click(main, R.id.btnChatbot);
        // The shortcut must name the cached engine in "cached_engine_id", so the chat screen uses
        // the engine already in the cache.
        assertEquals(FlutterEngineService.FLUTTER_ENGINE_ID_CHATBOT, started().getStringExtra("cached_engine_id"));

        List<Object> answers = new ArrayList<>();
        // Answers are kept in call order. answers.get(2) is share's "not implemented" only if
        // openBookDetail also answers once, synchronously.
        MethodChannel.Result result = new MethodChannel.Result() {
            public void success(Object answer) {
                answers.add(answer);
            }

            public void notImplemented() {
                answers.add("not implemented");
            }
        };
        io.flutter.embedding.engine.dart.DartExecutor dart = FlutterEngineCache.getInstance().get(FlutterEngineService.FLUTTER_ENGINE_ID_CHATBOT).getDartExecutor();
        // The calls go straight to the handler set on the channel "com.nortazo.orange", and no
        // Dart code runs.
        dart.handleMessageFromDart("com.nortazo.orange", new MethodCall("getParams", null), result);
        dart.handleMessageFromDart("com.nortazo.orange", new MethodCall("openBookDetail", Collections.singletonMap("bookId", "b1")), result);
        dart.handleMessageFromDart("com.nortazo.orange", new MethodCall("share", null), result);
        assertEquals(Boolean.TRUE, ((Map<?, ?>) answers.get(0)).get("CHATBOT_ENABLE"));
        assertEquals("en", ((Map<?, ?>) answers.get(0)).get("APP_LANG"));
        assertEquals("not implemented", answers.get(2));
        // openBookDetail starts the book screen later, so the application's started activities are
        // polled; the "book" extra is JSON holding the book's name.
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3);
        assertTrue(started().getStringExtra("book").contains("\"name\":\"Dune\""));
    }

    public static class Done {
        final List<OnShowRewardAdsDoneEvent> events = new ArrayList<>();

        @Subscribe
        public void on(OnShowRewardAdsDoneEvent event) {
            events.add(event);
        }
    }

    @Test
    public void adsLoadNoneAndEachFlowGoesOn() throws Exception {
        Done done = new Done();
        EventBusUtils.register(done);
        Map<String, String> extras = new HashMap<>();
        // The same extras map goes to all three show calls and later to the ask event.
        extras.put("NONE_OPEN_BOOK", "true");
        main.showInterstitial(main, extras, null);
        main.showReward(main, extras, null);
        main.showRewardInterstitial(main, extras, null);
        // With no ad loaded, each of the three flows is still expected to post one done event, so
        // the count reaches 3.
        runUntil(() -> done.events.size() == 3, 3);
        assertEquals(3, done.events.size());
        // The offer of a rewarded ad, re-created by a rotation, still goes on to its book.
        OnAskShowRewardAdsEvent ask = new OnAskShowRewardAdsEvent(main, FullscreenAdsEnum.reward, "b1");
        ask.setExtras(extras);
        EventBusUtils.post(ask);
        run(0.5);
        click(AppRun.recreate(main), R.id.layoutWatchAds);
        runUntil(() -> done.events.size() == 4, 3);
        assertEquals("b1", done.events.get(3).getExtras().get("BOOK_ID"));
        ViewGroup banner = AppRun.open(VietnameseRemoveAccentActivity.class).findViewById(R.id.adViewContainerBottom);
        run(0.5);
        // The banner container is expected to stay at height 0 when no ad loads.
        assertEquals(0, banner.getHeight());
    }

    private static String shownTexts(Activity activity) {
        StringBuilder text = new StringBuilder();
        // Only visible titles are joined, one per line, so titles on chart pages that are not
        // shown don't count.
        for (View view : shown(activity.getWindow().getDecorView(), R.id.txtTitle)) {
            text.append(((android.widget.TextView) view).getText()).append('\n');
        }
        return text.toString();
    }

    private static List<View> shown(View view, int id) {
        List<View> found = new ArrayList<>();
        // isShown needs the view and its ancestors visible, and getGlobalVisibleRect is false for
        // views clipped fully off screen. Off-screen tab pages are left out, while the search
        // still descends into children of views that don't match.
        if (view.isShown() && view.getId() == id && view.getGlobalVisibleRect(new android.graphics.Rect())) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(shown(((ViewGroup) view).getChildAt(i), id));
        }
        return found;
    }
}

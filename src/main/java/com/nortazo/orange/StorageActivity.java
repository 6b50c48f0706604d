/*
 * Shows a storage screen that breaks the app's cache into slices of a donut pie chart, and runs a
 * one-shot cleanup of cached data when the user taps the action button. calcStorage measures the
 * cache, turns the sizes into rounded percentages and stores them in chartData, which drawChart
 * then turns into chart entries and colors. A tap sets status to processing, starts a repeating
 * refresh timer and a delayed background cleanup, and after cleanup posts a delayed switch to done
 * plus a chart redraw. While cleanup runs, delete-file events write each deleted path into the
 * notice text.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.event.OnDeleteFileEvent;
import com.nortazo.orange.model.formatter.PercentFormatter;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.LocalTocService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.OpenBookService;
import com.nortazo.orange.service.OpenReviewService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserCacheService;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.FileCacheUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UIUtils;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StorageActivity extends NoInternetBarActivity {

    public String lastCacheCoverUrl = null;

    private Activity activity;

    private PieChart pieChart;

    private LinearLayout layoutClose;
    private TextView txtTitle;
    private TextView txtNotice;
    private LinearLayout layoutNotice;
    private LinearLayout layoutAction;

    private LinearLayout layoutStart;
    private TextView txtActionStart;

    /**
     * Rebuilt on every calcStorage call, holding book, book_offline and other in that order, minus
     * any slice whose percentage is not positive; empty when the cache size is zero.
     */
    private StorageValue[] chartData;
    /**
     * Index 0 colors book slices, index 1 downloaded-book slices and index 3 other slices, as
     * chosen in calcStorage.
     */
    private static final int[] dataColors = {
            ColorTemplate.rgb("#2ecc71"),
            ColorTemplate.rgb("#f1c40f"),
            ColorTemplate.rgb("#e74c3c"),
            ColorTemplate.rgb("#3498db")
    };

    /**
     * Moves none to processing on tap, then to done after cleanup or back to none if cleanup
     * throws; it is written from timer threads and read on the UI thread.
     */
    private StatusType status = StatusType.none;

    /**
     * Starts empty so the first non-empty notice always gets shown.
     */
    private String lastNotice = "";

    /**
     * Counts refresh ticks during processing; the value mod 4 picks which of the four processing
     * labels is shown.
     */
    private final AtomicLong processingCounter = new AtomicLong(0L);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_storage);
        // Must be assigned before init, because loadAds and drawChart read this field rather than
        // the method parameter.
        activity = this;
        init(this, savedInstanceState);
    }

    /**
     * Order matters: txtNotice and the chart are bound before initAction, whose first
     * updateActionStatus call touches the action views it binds.
     */
    private void init(final Activity activity, final Bundle savedInstanceState) {
        this.loadAds(activity);

        layoutClose = activity.findViewById(R.id.layoutClose);
        txtTitle = activity.findViewById(R.id.txtTitle);

        // Labels come from string resources looked up by name through the main activity's
        // instance.
        LangUtils lang = new LangUtils(MainActivity.mainActivityInstance);
        String title = lang.getStringResourceByName("title_storage_prefix");
        txtTitle.setText(title);

        // Closing only finishes this activity; any cleanup already scheduled on its timers keeps
        // running.
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                activity.finish();
            }
        });

        txtNotice = activity.findViewById(R.id.txtNotice);

        initChart(activity);
        initAction(activity);

        // back cover
        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    private void initChart(final Activity activity) {
        pieChart = activity.findViewById(R.id.pieChart);
        drawChart();
    }

    /**
     * Binds the action views, shows the state for the current status (none on first open), and
     * wires the tap that starts cleanup.
     */
    private void initAction(final Activity activity) {
        layoutNotice = activity.findViewById(R.id.layoutNotice);
        layoutAction = activity.findViewById(R.id.layoutAction);
        layoutStart = activity.findViewById(R.id.layoutStart);
        txtActionStart = activity.findViewById(R.id.txtActionStart);

        // update action
        updateActionStatus();

        layoutAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before either timer starts, so the refresh timer's first immediate run
                // already sees processing and disables the button.
                status = StatusType.processing;

                // Refreshes the button every 500 ms, but only while status is processing. Once
                // status leaves processing, the timer is cancelled.
                final Timer refreshTimer = new Timer();
                refreshTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (status == StatusType.processing) {
                            updateActionStatus();
                        } else {
                            refreshTimer.cancel();
                        }
                    }
                }, 0L, 500L);

                // java.util.Timer runs this on its own background thread after 1000 ms, keeping
                // the cleanup work off the UI thread; UI changes go back through
                // updateActionStatus, which posts to the UI thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // firebase
                            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).clearPersistence();

                            // file cache
                            FileCacheUtils.deleteCacheIgnoreDownloadedBooks(activity);
                            // Cutoff timestamp: with the current time T, the member caches receive
                            // T minus Const.ONE_DAY as their limit.
                            long memberCacheDataLimit = System.currentTimeMillis() - Const.ONE_DAY;
                            OpenBookService.getInstance().cleanBeforeTime(memberCacheDataLimit);
                            OpenReviewService.getInstance().cleanBeforeTime(memberCacheDataLimit);
                            LocalTocService.getInstance().cleanBeforeTime(memberCacheDataLimit);
                            UserCacheService.getInstance().cleanCacheData();

                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            // The done state and the fresh chart appear 3000 ms after cleanup
                            // returns, so the processing labels keep cycling for at least that
                            // long.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        status = StatusType.done;
                                        updateActionStatus();

                                        // Recomputes sizes after cleanup so the chart and center
                                        // total reflect the freed space.
                                        drawChart();
                                    } catch (Exception e) {
                                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                            }, 3000L);
                        } catch (Exception e) {
                            // A failure in any cleanup step skips the later steps and the posted
                            // done update, returning status to none.
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            status = StatusType.none;
                            updateActionStatus();
                        }
                    }
                }, 1000L);
            }
        });
    }

    /**
     * Any exception while measuring or drawing is logged and leaves the chart as it was;
     * calcStorage runs first because the entry and color loops read the chartData it sets.
     */
    private void drawChart() {
        try {
            boolean landscape = UIUtils.isLandscape(this.activity);

            long totalSize = this.calcStorage();

            // configure pie chart
            Typeface customMediumFont = Typeface.create("be_vietnam_bold", Typeface.BOLD);
            this.pieChart.setCenterTextTypeface(customMediumFont);

            this.pieChart.setCenterTextColor(MainActivity.mainActivityInstance.getColor(R.color.colorText));
            // The center label shows the total app cache size as formatted by DataUtils, not a
            // percentage.
            this.pieChart.setCenterText(DataUtils.getFileSize(totalSize));
            this.pieChart.setCenterTextSize(landscape ? 12.0f : 18.0f);

            this.pieChart.setDrawHoleEnabled(true);
            this.pieChart.setHoleColor(MainActivity.mainActivityInstance.getColor(R.color.colorTransparent100));
            // Hole and transparent circle share a radius of 65, so no translucent ring is drawn
            // between them.
            this.pieChart.setHoleRadius(65f);
            this.pieChart.setTransparentCircleRadius(65f);

            this.pieChart.setDrawCenterText(true);
            // A rotation of 270 degrees starts the first slice at the top of the ring.
            this.pieChart.setRotationAngle(270f);
            this.pieChart.setRotationEnabled(false);
            this.pieChart.setHighlightPerTapEnabled(true);

            // don't display description label
            this.pieChart.setDescription(null);

            this.pieChart.setExtraOffsets(10f, 0f, 10f, 10f);

            // add data
            List<PieEntry> entries = new ArrayList<PieEntry>();

            // Entry i and color i both come from chartData[i], so labels and colors stay paired by
            // position.
            for (int i = 0; i < this.chartData.length; i++) {
                LangUtils lang = new LangUtils(MainActivity.mainActivityInstance);
                String name = lang.getStringResourceByName(this.chartData[i].getType().getName());
                // The rebalanced percentage is used as the slice value, so the values here sum to
                // 100 when calcStorage reached its rebalance step.
                float value = (float)this.chartData[i].getPercent();

                entries.add(new PieEntry(value, name));
            }

            PieDataSet dataSet = new PieDataSet(entries, "");
            dataSet.setSliceSpace(2f);
            dataSet.setSelectionShift(2f);

            List<Integer> colorList = new ArrayList<Integer>();
            for (int i = 0; i < this.chartData.length; i++) {
                colorList.add(this.chartData[i].getColor());
            }

            dataSet.setColors(colorList);

            PieData pieData = new PieData(dataSet);
            pieData.setValueFormatter(new PercentFormatter(pieChart));

            pieData.setValueTypeface(customMediumFont);
            pieData.setValueTextColor(MainActivity.mainActivityInstance.getColor(R.color.colorTextPrimaryLight));
            pieData.setValueTextSize(landscape ? 5.5f : 12.f);

            this.pieChart.setData(pieData);
            // The chart turns each value into its share of the entry total; with values summing to
            // 100 the displayed numbers match the stored percentages.
            this.pieChart.setUsePercentValues(true);

            // undo all highlights
            this.pieChart.highlightValues(null);

            this.pieChart.invalidate();

            // Animates the slices in over 200 ms along the Y axis with an ease-in curve.
            this.pieChart.animateY(200, Easing.EaseInQuad);

            // configure legend
            Typeface regularFont = Typeface.create("be_vietnam", Typeface.NORMAL);

            Legend legend = this.pieChart.getLegend();
            legend.setOrientation(Legend.LegendOrientation.VERTICAL);
            legend.setTextColor(MainActivity.mainActivityInstance.getColor(R.color.colorText));
            legend.setTypeface(regularFont);
            legend.setTextSize(landscape ? 8.0f : 12.0f);

            legend.setDrawInside(false);
            legend.setXEntrySpace(7f);
            legend.setYEntrySpace(0f);
            legend.setYOffset(0f);
            this.pieChart.getLegend().setWordWrapEnabled(true);

            // don't draw entry labels
            this.pieChart.setDrawEntryLabels(false);
            // Invalidated again so the legend and entry-label settings made after the first redraw
            // take effect.
            this.pieChart.invalidate();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the total app cache size in bytes and, as a side effect, replaces chartData with the
     * slices to draw.
     */
    private long calcStorage() throws Exception {
        long appCache = FileCacheUtils.calcAppCache(this.activity);
        long ebookCache = FileCacheUtils.calcEbookCache(this.activity);
        long downloadedBooks = FileCacheUtils.calcDownloadedBooks(this.activity);
        // Sizes nest: app cache contains ebook cache, which contains downloaded books. For example
        // appCache 1000, ebookCache 600 and downloadedBooks 200 give others 400 and books 400.
        long others = appCache - ebookCache;
        long books = ebookCache - downloadedBooks;

        // Guards the divisions below; dividing by zero would give NaN or infinity, which
        // BigDecimal rejects with an exception. The chart then gets no slices and the center shows
        // a zero size.
        if (appCache == 0) {
            this.chartData = new StorageValue[0];
            return appCache;
        }

        // percent
        BigDecimal bookPercent = new BigDecimal( (books * 1.0f)/appCache * 100.0f).setScale(1, RoundingMode.FLOOR);
        BigDecimal downloadedBookPercent = new BigDecimal( (downloadedBooks * 1.0f)/appCache * 100.0f).setScale(1, RoundingMode.FLOOR);
        BigDecimal othersPercent = new BigDecimal( ( others * 1.0f)/appCache * 100.0f).setScale(1, RoundingMode.FLOOR);

        StorageValue bookStorageValue   = new StorageValue(StorageType.book, books, bookPercent.doubleValue(), dataColors[0]);
        StorageValue downloadedStorageValue  = new StorageValue(StorageType.book_offline, downloadedBooks, downloadedBookPercent.doubleValue(), dataColors[1]);
        StorageValue otherStorageValue  = new StorageValue(StorageType.other, others, othersPercent.doubleValue(), dataColors[3]);

        List<StorageValue> dataList = new ArrayList<StorageValue>();

        // Slices are dropped when their floored percentage is not positive, which also removes
        // shares under 0.1 percent and any negative share from the subtractions above.
        if (bookStorageValue.getPercent() > 0) {
            dataList.add(bookStorageValue);
        }

        if (downloadedStorageValue.getPercent() > 0) {
            dataList.add(downloadedStorageValue);
        }

        if (otherStorageValue.getPercent() > 0) {
            dataList.add(otherStorageValue);
        }

        try {
            // fix pie chart percent total value != 100
            double sum = 0;
            // The last entry is skipped here because it absorbs the remainder below. `sum` is a
            // double, so fractional parts are kept. For example, with 33.3, 33.3 and
            // 33.3, sum goes 33.3, then 66.6, and the last slice becomes 33.4.
            for (int i = 0; i < dataList.size() - 1; i++) {
                sum += dataList.get(i).getPercent();
            }

            // When every slice was dropped the list is empty, get(-1) throws, and the empty catch
            // leaves chartData as an empty array.
            dataList.get(dataList.size() - 1).setPercent(100 - sum);
        } catch (Exception ex) { }

        this.chartData = dataList.toArray(new StorageValue[dataList.size()]);

        return appCache;
    }

    /**
     * Skips duplicate notices and records the new text before posting, so a burst of identical
     * events causes one UI update; the argument must not be null, since equals is called on it.
     */
    private void updateNotice(String notice) {
        if (notice.equals(lastNotice)) {
            return;
        }

        lastNotice = notice;

        // When called on the UI thread, as from onMessageEvent, runOnUiThread runs the update at
        // once instead of queueing it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtNotice.setText(notice);
            }
        });
    }

    /**
     * Safe to call from timer threads because all view changes are posted to the UI thread; the
     * status is read when the posted runnable runs, not when it is posted.
     */
    private void updateActionStatus() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case done: {
                        layoutAction.setEnabled(false);
                        layoutAction.setClickable(false);

                        layoutStart.setBackgroundResource(R.drawable.background_button_gray);

                        // lang
                        LangUtils lang = new LangUtils(MainActivity.mainActivityInstance);
                        txtActionStart.setText(lang.getStringResourceByName("title_storage_done"));

                        // layout
                        layoutNotice.setVisibility(View.GONE);
                        break;
                    }
                    case processing: {
                        layoutAction.setEnabled(false);
                        layoutAction.setClickable(false);

                        layoutStart.setBackgroundResource(R.drawable.background_button_gray);

                        // lang
                        LangUtils lang = new LangUtils(MainActivity.mainActivityInstance);
                        // With the counter at 0, 1, 2, 3 the labels are processing, processing1,
                        // processing2, processing3, and at 4 it wraps to the first; each label
                        // stays up for one 500 ms tick.
                        if (processingCounter.get() % 4 == 0) {
                            txtActionStart.setText(lang.getStringResourceByName("title_storage_processing"));
                        } else if (processingCounter.get() % 4 == 1) {
                            txtActionStart.setText(lang.getStringResourceByName("title_storage_processing1"));
                        } else if (processingCounter.get() % 4 == 2) {
                            txtActionStart.setText(lang.getStringResourceByName("title_storage_processing2"));
                        } else if (processingCounter.get() % 4 == 3) {
                            txtActionStart.setText(lang.getStringResourceByName("title_storage_processing3"));
                        }

                        // The counter is never reset, so a run after a failed one continues the
                        // label cycle where it stopped.
                        processingCounter.incrementAndGet();

                        // layout
                        layoutNotice.setVisibility(View.VISIBLE);
                        break;
                    }
                    // Re-enables the button; reached on first display and after a failed cleanup,
                    // whereas done leaves the button disabled for the rest of this screen's life.
                    case none: {
                        layoutAction.setEnabled(true);
                        layoutAction.setClickable(true);

                        layoutStart.setBackgroundResource(R.drawable.background_button_organe);

                        // lang
                        LangUtils lang = new LangUtils(MainActivity.mainActivityInstance);
                        txtActionStart.setText(lang.getStringResourceByName("title_storage_start"));

                        // layout
                        layoutNotice.setVisibility(View.GONE);
                        break;
                    }
                }
            }
        });
    }

    /**
     * EventBus calls this on the main thread for each delete-file event, so the notice text is
     * updated in step with the deletions.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteFileEvent event) {
        try {
            // lang
            LangUtils lang = new LangUtils(MainActivity.mainActivityInstance);
            // The notice reads the localized prefix, a colon and space, then the deleted file's
            // path.
            updateNotice(lang.getStringResourceByName("title_storage_delete_file_prefix") + ": " + event.getFilePath());
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainer = activity.findViewById(R.id.adViewContainerBottom);
            // Passes this.activity, which onCreate assigned before init ran.
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, adContainer, R.string.orange_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout adContainer = activity.findViewById(R.id.layoutAdViewContainerBottom);
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Drives the action button's enabled state, background, label and notice visibility in
     * updateActionStatus.
     */
    private enum StatusType {
        none,
        processing,
        done
    }

    /**
     * Each constant carries the string resource name used as its legend label in drawChart.
     */
    private enum StorageType {
        book("title_storage_type_book"),
        book_offline("title_storage_type_book_offline"),
        other("title_storage_type_other");

        private String name;

        private StorageType(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * One chart slice: its kind, byte size, percentage and color; percent is mutable so
     * calcStorage can rebalance the last slice to bring the total to 100.
     */
    private class StorageValue {
        private StorageType type;
        private long size;
        private double percent;
        private int color;

        public StorageValue(StorageType type, long size, double percent, int color) {
            this.type = type;
            this.size = size;
            this.percent = percent;
            this.color = color;
        }

        public StorageType getType() {
            return this.type;
        }

        public long getSize() {
            return this.size;
        }

        public double getPercent() {
            return this.percent;
        }

        public void setPercent(double percent) {
            this.percent = percent;
        }

        public int getColor() {
            return this.color;
        }
    }
}

/*
 * Shows a book's table of contents, built from a local copy of the book file, in a single-column
 * list with a search dialog, jump-to-top and jump-to-bottom buttons, and a tooltip note.
 * onCreateView restores the book from saved state and wires the views. Each onResume posts a
 * short-delayed load that fills dataList from a cached JSON state entry or by parsing the
 * downloaded or cached file. The load then sorts the chapters by weight, marks the last-opened,
 * first and last rows, and scrolls to the last-opened chapter. Between onStart and onStop the
 * fragment takes event-bus updates on the main thread, and it stores the last-read chapter id
 * under a per-book state key.
 */
package com.nortazo.orange.ui.activity.bookdetail.localtoc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.File;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.orange.model.event.OnOpenChapterEvent;
import com.nortazo.orange.model.event.OnUpdateChapterEvent;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.activity.bookdetail.toc.SearchTocDialog;
import com.nortazo.orange.ui.activity.bookdetail.toc.TocViewModel;
import com.nortazo.orange.ui.activity.bookdetail.toc.listview.TocItemAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.FileCacheUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.ViewStateUtils;
import com.nortazo.orange.utils.ebook.TocUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// Local TOC(Preview) : from local file
public class LocalTocFragment extends Fragment {

    /**
     * Set by the constructor or restored in onViewStateRestored; its id builds the TOC_DATA_ and
     * LAST_READ_CHAPTER_ state keys, so loading and the event handlers dereference it without a
     * null check.
     */
    private Book book;
    private View root;

    private LinearLayout layoutBookServer;
    private LinearLayout layoutSearchResult;

    private TextView txtNoData;
    private ProgressBar progressSearchResult;

    private RecyclerView recyclerView;
    private TocItemAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    /**
     * Captured in onPause and reapplied in initDataList when the view is inflated again while this
     * fragment instance is kept.
     */
    private Parcelable recyclerViewState;

    private FloatingActionButton btnSearchToc;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnMoveToBottom;

    private Activity activity;
    private AlertDialog progressDialog;

    private TocViewModel viewModel;

    /**
     * Chapters in display order; the same list object is given to the adapter and the search
     * dialog, and the update handler clears and refills it in place rather than replacing it.
     */
    private List<Chapter> dataList = new ArrayList<>();
    /**
     * Index into dataList of the last-read chapter; 0 means no scroll after loading, so a
     * last-read first chapter is also not scrolled to.
     */
    private int lastOpenedChapterIdx = 0;
    /**
     * Multiplies the weight comparison: 1 sorts ascending, -1 descending; doLoadChapters sets it
     * to 1, so only an update event that arrives before any load sorts with the initial -1.
     */
    private int sortDirection = -1;


    /**
     * Used when the framework recreates the fragment; the book then comes only from the saved
     * bundle.
     */
    public LocalTocFragment() {

    }
    public LocalTocFragment(Book book) {
        this.book = book;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {

        viewModel = ViewModelProviders.of(this).get(TocViewModel.class);

        root = inflater.inflate(R.layout.fragment_book_toc_local, container, false);
        // Called here, before init, so the book restored from the bundle is already in place when
        // the adapter and click listeners capture it; the framework calls it again later in the
        // lifecycle.
        onViewStateRestored(savedInstanceState);

        // Must be set before init, because initDataList passes it to the layout manager and the
        // adapter.
        activity = getActivity();

        init(root);

        return root;
    }

    /**
     * The list and adapter are built first, because the button listeners and showResult use
     * recyclerView and recyclerViewAdapter; the buttons read dataList only when clicked.
     */
    private void init(View root) {

        layoutBookServer = root.findViewById(R.id.layoutBookServer);
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        progressSearchResult = root.findViewById(R.id.progressSearchResult);

        btnSearchToc = root.findViewById(R.id.btnSearchToc);
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        btnMoveToBottom = root.findViewById(R.id.btnMoveToBottom);

        initDataList(root);

        checkSearchToc(root);
        checkMoveToTop(root);
        checkMoveToBottom(root);

        checkBookLocalTocHead(root);
    }

    /**
     * Shows the spinner, then posts the synchronous load to the main looper 10 ms later so the
     * spinner can be drawn first; loading and scrolling both run on the main thread.
     */
    private void loadChapters(Book book) {
        try {
            progressSearchResult.setVisibility(View.VISIBLE);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                doLoadChapters(book);
                // Runs after the load because lastOpenedChapterIdx is only set during
                // checkLastOpenedChapter.
                checkScrollLastOpenedChapter();
            }, 10);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void doLoadChapters(Book book) {

        try {
            // Fetches only when the list is empty, so a resume re-sorts and re-marks the chapters
            // already held; an empty fetch result is retried on the next resume.
            if (CollectionUtils.isEmpty(dataList)) {
                dataList = getLocalChapters(book);
            }

            // Forces ascending order before sorting; for example, weights 3, 1, 2 become 1, 2, 3.
            sortDirection = 1;
            Collections.sort(dataList, new Comparator<Chapter>() {
                @Override
                public int compare(Chapter o1, Chapter o2) {
                    return o1.getWeight().compareTo(o2.getWeight()) * sortDirection;
                }
            });

            // Last Opened
            checkLastOpenedChapter(dataList);

            // First / Last
            checkFirstLastChapter(dataList);

            // Passing true lets an empty result show the no-data text instead of leaving the
            // screen blank.
            showResult(true);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        } finally {
            // progress
            try {
                // In finally so the spinner is hidden even when loading or sorting throws.
                progressSearchResult.setVisibility(View.GONE);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * An empty list hides the results; a non-empty list is pushed to the adapter. isFirst only
     * decides whether the no-data text is toggled, so calls with false leave that text as it was.
     */
    private void showResult(boolean isFirst) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isFirst) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);

            // Clearing the recycled view pool discards pooled row views, so every row is created
            // and bound again for the new data.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isFirst) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs during init, before any load, so dataList is normally still empty here and
     * showResult(false) just hides the result layout without showing the no-data text.
     */
    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);

        // init 'bookType' explicitly
        BookType bookType = BookType.epub;
        if (book != null && book.getBookType() != null) {
            bookType = book.getBookType();
        }

        recyclerViewAdapter = new TocItemAdapter(activity, book, dataList, bookType);
        recyclerViewAdapter.setLocalToc(true);

        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewLayoutManager = recyclerView.getLayoutManager();

        showResult(false);

        // Reapplies the scroll position saved in onPause; the adapter is attached first so the
        // layout manager has something to restore against.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkSearchToc(View root) {
        btnSearchToc.setVisibility(View.VISIBLE);
        btnSearchToc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog receives the list as it is at click time and is flagged as a local
                // TOC.
                SearchTocDialog searchTocDialog = new SearchTocDialog(activity, book, dataList);
                searchTocDialog.setCancelable(false);
                searchTocDialog.setLocalToc(true);
                searchTocDialog.show(getChildFragmentManager(), "searchTocDialog");
            }
        });
    }

    private void checkMoveToTop(View root) {

        btnMoveToTop.setVisibility(View.VISIBLE);
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lists longer than Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL jump instantly; shorter
                // lists animate with a 50 ms delay and SNAP_TO_START, which aligns the target row
                // with the top of the list.
                if (!CollectionUtils.isEmpty(dataList) && dataList.size() > Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                } else {
                    // new Handler() binds to the current thread's looper, which is the main thread
                    // here because this runs from a click.
                    new Handler().postDelayed(() -> {
                        try {
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                                @Override
                                protected int getVerticalSnapPreference() {
                                    return LinearSmoothScroller.SNAP_TO_START;
                                }
                            };
                            smoothScroller.setTargetPosition(0);
                            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }, 50);
                }
            }
        });
    }

    private void checkMoveToBottom(View root) {

        btnMoveToBottom.setVisibility(View.VISIBLE);
        btnMoveToBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CollectionUtils.isEmpty(dataList) && dataList.size() > Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
                    // Same rule as the top button, aiming at the last index, size minus one.
                    recyclerView.getLayoutManager().scrollToPosition(dataList.size()-1);
                } else {
                    new Handler().postDelayed(() -> {
                        try {
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                                @Override
                                protected int getVerticalSnapPreference() {
                                    return LinearSmoothScroller.SNAP_TO_START;
                                }
                            };
                            smoothScroller.setTargetPosition(dataList.size()-1);
                            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }, 50);
                }
            }
        });
    }

    /**
     * The tooltip colours come from the activity, or from the application context when the
     * activity is gone; the text is looked up by resource name through MainActivity's static
     * instance.
     */
    private void checkBookLocalTocHead(View root) {
        try {
            LinearLayout layoutBookLocalTocNote = root.findViewById(R.id.layoutBookLocalTocNote);
            LinearLayout layoutBookLocalToc = root.findViewById(R.id.layoutBookLocalToc);

            layoutBookLocalTocNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Context context = activity;
                        if (context == null) {
                            context = MyApplication.getAppContext();
                        }
                        int bgColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
                        int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
                        String toolTipText = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_local_toc_note");
                        new Tooltip.Builder(layoutBookLocalTocNote)
                                .setText(toolTipText)
                                .setTextColor(textColor)
                                .setBackgroundColor(bgColor)
                                .setCornerRadius(16f)
                                .setPadding(14f)
                                .setCancelable(true)
                                .setDismissOnClick(true)
                                .show();
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the stored chapter id for this book and flags each row whose id matches; with
     * duplicates the index ends at the last match. Flags on other rows are not cleared, and the
     * index keeps its previous value when nothing matches.
     */
    private void checkLastOpenedChapter(List<Chapter> dataList) {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        if (stateRepository.isExists("LAST_READ_CHAPTER_" + book.getId())) {
            String chapterId = stateRepository.getValueById("LAST_READ_CHAPTER_" + book.getId());
            for (int i = 0; i < dataList.size(); i++) {
                Chapter chapter = dataList.get(i);
                if (chapter.getId().equals(chapterId)) {
                    chapter.setLastOpened(true);
                    lastOpenedChapterIdx = i;
                }
            }
        }
    }

    /**
     * Index 0 gets the first flag and the final index the last flag; because of else-if, a
     * single-chapter list gets only the first flag.
     */
    private void checkFirstLastChapter(List<Chapter> dataList) {
        for (int i = 0; i < dataList.size(); i++) {
            Chapter chapter = dataList.get(i);
            if (i == 0) {
                chapter.setFirst(true);
            } else if (i == dataList.size() - 1) {
                chapter.setLast(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Every resume calls loadChapters, which reloads only an empty list but always re-sorts,
     * re-marks and scrolls.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            loadChapters(book);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkScrollLastOpenedChapter() {
        try {
            // A zero index skips scrolling; otherwise the same length threshold chooses between an
            // instant jump and a smooth scroll after 50 ms.
            if (lastOpenedChapterIdx != 0) {
                if (!CollectionUtils.isEmpty(dataList) && dataList.size() > Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
                    recyclerView.getLayoutManager().scrollToPosition(lastOpenedChapterIdx);
                } else {
                    new Handler().postDelayed(() -> {
                        try {
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                                @Override
                                protected int getVerticalSnapPreference() {
                                    return LinearSmoothScroller.SNAP_TO_START;
                                }
                            };
                            smoothScroller.setTargetPosition(lastOpenedChapterIdx);
                            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }, 50);
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateChapterEvent onUpdateChapterEvent) {
        try {
            // Ignores updates for other books; ids are compared without regard to case.
            if (book.getId().equalsIgnoreCase(onUpdateChapterEvent.getBookId())) {

                // Refills the existing list object, so the adapter and any open search dialog that
                // share it see the new chapters.
                dataList.clear();
                dataList.addAll(onUpdateChapterEvent.getChapters());

                Collections.sort(dataList, new Comparator<Chapter>() {
                    @Override
                    public int compare(Chapter o1, Chapter o2) {
                        return o1.getWeight().compareTo(o2.getWeight()) * sortDirection;
                    }
                });

                // Last Opened
                checkLastOpenedChapter(dataList);

                // First / Last
                checkFirstLastChapter(dataList);

                // Passes false, so the no-data text is left unchanged, even when the update
                // empties the list.
                showResult(false);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenChapterEvent onOpenChapterEvent) {
        try {
            Chapter clickedChapter = onOpenChapterEvent.getChapter();

            // Stores the clicked chapter under its own book id, without checking it against this
            // book, so the next load highlights it.
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            stateRepository.save(new RealmState("LAST_READ_CHAPTER_" + clickedChapter.getBookId(), clickedChapter.getId()));

            // If the clicked chapter is not in this list, the previous index and every row's
            // last-opened flag are kept.
            int clickedChapterIdx = -1;
            // With duplicate ids, the last match wins.
            for (int i = 0; i < dataList.size(); i++) {
                if (dataList.get(i).getId().equals(clickedChapter.getId())) {
                    clickedChapterIdx = i;
                }
            }

            // check last opened chapter
            for (int i = 0; clickedChapterIdx != -1 && i < dataList.size(); i++) {
                Chapter chapter = dataList.get(i);
                if (chapter.getId().equals(clickedChapter.getId())) {
                    chapter.setLastOpened(true);
                } else {
                    chapter.setLastOpened(false);
                }
            }

            // Refreshes every row, even when the clicked chapter is absent and no flags changed.
            recyclerViewAdapter.notifyDataSetChanged();

            // notify by view
            if (clickedChapterIdx != -1) {
                lastOpenedChapterIdx = clickedChapterIdx;
                startSmoothScroll(lastOpenedChapterIdx);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Applies the same length threshold as the buttons, but posts the smooth scroll explicitly to
     * the main looper.
     */
    private void startSmoothScroll(int position) {
        try {
            if (!CollectionUtils.isEmpty(dataList) && dataList.size() > Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
                recyclerView.getLayoutManager().scrollToPosition(position);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(position);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 50);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadedFileReadyEvent onDownloadedEvent) {
        try {
            // loadChapters only posts its work 10 ms later, so with an empty list the loop below
            // still sees no rows and notifies nothing.
            if (CollectionUtils.isEmpty(dataList)) {
                loadChapters(book);
            }

            // notify by item
            for (int i = 0; i < dataList.size(); i++) {
                if (onDownloadedEvent.getChapterId() != null &&
                        onDownloadedEvent.getChapterId().equals(dataList.get(i).getId())) {

                    // Refreshes only the row whose id matches the ready chapter's id.
                    recyclerViewAdapter.notifyItemChanged(i);
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribes only while started; events posted while stopped are not delivered, and the
        // reload in onResume rebuilds the marks from stored state.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the book so that a fragment recreated through the no-arg constructor can restore
        // it.
        ViewStateUtils.saveBook(outState, book);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Optional<Book> optionalBook = ViewStateUtils.restoreBook(savedInstanceState);
        // Keeps the current book when the bundle yields none, for example on first creation.
        if (optionalBook.isPresent()) {
            book = optionalBook.get();
        }
    }

    // Local toc
    private List<Chapter> getLocalChapters(Book book) {
        // Tries three sources in order: a cached JSON entry still within Const.SEVEN_DAY, the file
        // of a downloaded copy, or the computed cache file name of the book's file. A non-empty
        // parse result is saved under the TOC_DATA_ key. On any exception it returns what has been
        // assigned so far, starting with an empty list.
        List<Chapter> chapters = new LinkedList<>();
        try {
            String stateKey = "TOC_DATA_" + book.getId();

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (stateRepository.isExistsWithExpiration(stateKey, Const.SEVEN_DAY)) {
                String tocStr = stateRepository.getValueById(stateKey);
                // The TypeToken keeps the generic element type, so Gson builds Chapter objects
                // rather than maps.
                chapters = JsonUtils.jsonToObject(tocStr, new TypeToken<List<Chapter>>() {});
            } else {
                Optional<Book> optBook = checkOffline(book.getId());
                if (optBook.isPresent()) {
                    String downloadedLocalFileByBookId = optBook.get().getBookFile().getLocalFile();
                    // Uses the local file path from the downloaded copy's stored book data, not
                    // from the passed book.
                    chapters = TocUtils.getLocalChapters(activity.getApplicationContext(), book.getId(), downloadedLocalFileByBookId);
                    if (!CollectionUtils.isEmpty(chapters)) {
                        stateRepository.save(new RealmState(stateKey, JsonUtils.objectToJson(chapters)));
                    }
                } else {
                    File file = book.getBookFile();
                    String ext = file.getExt();
                    // Builds the cached download's file name from the file's url, id, an empty
                    // argument, extension and time, then parses whatever is at that path.
                    String localFile = FileCacheUtils.calcDownloadFileName(
                                                        MyApplication.getAppContext().getApplicationContext(),
                                                        file.getUrl(),
                                                        file.getId(),
                                                        "",
                                                        ext,
                                                        file.getTime());

                    chapters = TocUtils.getLocalChapters(activity.getApplicationContext(), book.getId(), localFile);
                    if (!CollectionUtils.isEmpty(chapters)) {
                        stateRepository.save(new RealmState(stateKey, JsonUtils.objectToJson(chapters)));
                    }
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return chapters;
    }

    private Optional<Book> checkOffline(String bookId) {
        // find downloaded
        DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
        // Returns a book only when a downloaded record exists and can be read; its stored JSON is
        // deserialized into a Book.
        if (downloadedBookRepository.isExists(bookId)) {
            Optional<RealmDownloadedBook> optionalRealmDownloadedBook = downloadedBookRepository.getById(bookId);
            if (optionalRealmDownloadedBook.isPresent()) {
                Book bookDownloaded = JsonUtils.jsonToObject(optionalRealmDownloadedBook.get().getBookData(), new TypeToken<Book>() {});
                return Optional.of(bookDownloaded);
            }
        }
        return Optional.empty();
    }
}

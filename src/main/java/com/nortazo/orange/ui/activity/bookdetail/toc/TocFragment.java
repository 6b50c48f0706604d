/*
 * Shows a book's chapters in a grid RecyclerView, ordered by chapter weight in a direction set by
 * the book type and flipped by the sort button. The constructor supplies the book and sorts its
 * chapters. onCreateView restores the book from saved state, then init binds the views, builds the
 * adapter and wires the sort, search, scroll and server-banner controls. Between onStart and
 * onStop the fragment handles event-bus messages: chapter updates replace the list, an opened
 * chapter is saved as last read and then marked and scrolled to, and download events refresh
 * single rows. The scroll state is captured in onPause and reapplied when the view is rebuilt.
 */
package com.nortazo.orange.ui.activity.bookdetail.toc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnDownloadedFileDeletedEvent;
import com.nortazo.orange.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.orange.model.event.OnOpenChapterEvent;
import com.nortazo.orange.model.event.OnUpdateChapterEvent;
import com.nortazo.orange.model.server.ServerInfo;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.ui.activity.bookdetail.toc.listview.TocItemAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UIUtils;
import com.nortazo.orange.utils.ViewStateUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TocFragment extends Fragment {

    private TocViewModel viewModel;

    // Data
    private List<Chapter> dataList = new ArrayList<>();
    /**
     * Set by the constructor or by onViewStateRestored. checkLastOpenedChapter, the adapter and
     * the update handler all dereference it.
     */
    private Book book;
    /**
     * Multiplier on every weight comparison: 1 sorts ascending and -1 sorts descending. All three
     * sorts in this class read it, so the order the user picks also holds after a chapter update.
     */
    private int sortDirection = -1;
    /**
     * Position of the last-read chapter in dataList. The value 0 also means "none", so onResume
     * does not scroll when the chapter is first in the list.
     */
    private int lastOpenedChapterIdx = 0;

    // UI
    private View root;
    private RecyclerView recyclerView;
    private Activity activity;
    private LinearLayout layoutBookServer;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private TocItemAdapter recyclerViewAdapter;
    private AlertDialog progressDialog;
    private FloatingActionButton btnSort;
    private FloatingActionButton btnSearchToc;
    private FloatingActionButton btnMoveToTop;
    private FloatingActionButton btnMoveToBottom;
    /**
     * Layout-manager state captured in onPause and applied in initDataList after the adapter is
     * attached. It lives on the fragment, so it survives the view being rebuilt.
     */
    private Parcelable recyclerViewState;

    /**
     * Used when the framework recreates the fragment. Here book comes only from
     * onViewStateRestored, and dataList stays an empty list.
     */
    public TocFragment() {
        super();
    }

    /**
     * Sorts the list returned by book.getChapters in place and keeps that same list as dataList.
     */
    public TocFragment(final Book book) {
        super();
        this.book = book;
        dataList = book.getChapters();
        // Audio, comic and summary books list chapters ascending, others descending
        sortDirection = (BookType.audio == book.getBookType() || BookType.comic == book.getBookType() || BookType.summary_epub == book.getBookType()) ? 1 : -1;
        // Example: weights 1, 2, 3 with sortDirection -1 come out as 3, 2, 1. A null weight on
        // entry1 would throw here.
        Collections.sort(dataList, new Comparator<Chapter>() {
            @Override
            public int compare(Chapter entry1, Chapter entry2) {
                return entry1.getWeight().compareTo(entry2.getWeight()) * sortDirection;
            }
        });
        // Needs book to be non-null because the state key is built from book.getId().
        checkLastOpenedChapter(dataList);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(TocViewModel.class);
        root = inflater.inflate(R.layout.fragment_book_toc, container, false);
        // Runs before init because the span count, the adapter and the server lookup in init all
        // read book. The framework also calls this method again later.
        onViewStateRestored(savedInstanceState);
        // Must be set before init, which passes activity to the span-count calculation and to the
        // adapter.
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {
        layoutBookServer = root.findViewById(R.id.layoutBookServer);
        layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
        txtNoData = root.findViewById(R.id.txtNoData);
        btnSort = root.findViewById(R.id.btnSort);
        btnSearchToc = root.findViewById(R.id.btnSearchToc);
        btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
        btnMoveToBottom = root.findViewById(R.id.btnMoveToBottom);
        initDataList(root);
        checkSort(root);
        checkSearchToc(root);
        checkMoveToTop(root);
        checkMoveToBottom(root);
        checkBookServer(root);
    }

    /**
     * updateNoDataView is false for chapter-update events, so those leave the no-data label as it
     * was. An empty list only hides the results layout and does not touch the adapter.
     */
    private void showResult(boolean updateNoDataView) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (updateNoDataView) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clears pooled row views so the refreshed data is bound to newly created rows rather
            // than reused ones.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (updateNoDataView) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    private void initDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        // The column count is derived from the activity and the book.
        int spanCount = UIUtils.calcSpanCountToc(activity, book);
        NoCrashGridLayoutManager recyclerViewGridLayoutManager = new NoCrashGridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(recyclerViewGridLayoutManager);
        recyclerViewAdapter = new TocItemAdapter(activity, book,
                dataList,
                (book != null && book.getBookType() != null) ? book.getBookType() : BookType.epub);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewLayoutManager = recyclerView.getLayoutManager();
        showResult(true);
        // Restores the saved scroll position only after the adapter and its data are set. Any
        // failure is logged and the list stays at its default position.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        }  catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void checkSort(View root) {
        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 1 and -1. For example, -1 becomes 1 and the next click gives -1
                // again.
                sortDirection = sortDirection * -1;
                Collections.sort(dataList, new Comparator<Chapter>() {
                    @Override
                    public int compare(Chapter entry1, Chapter entry2) {
                        return entry1.getWeight().compareTo(entry2.getWeight()) * sortDirection;
                    }
                });
                // The sort moved the rows, so this recomputes lastOpenedChapterIdx for the new
                // order.
                checkLastOpenedChapter(dataList);
                recyclerViewAdapter.notifyDataSetChanged();
            }
        });
    }

    private void checkSearchToc(View root) {
        btnSearchToc.setVisibility(View.VISIBLE);
        btnSearchToc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                SearchTocDialog tocSearchDialog = new SearchTocDialog(activity, book);
                tocSearchDialog.setCancelable(false);
                tocSearchDialog.show(getChildFragmentManager(), "searchTocDialog");
            }
        });
    }

    private void checkMoveToTop(View root) {
        btnMoveToTop.setVisibility(View.VISIBLE);
        btnMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Lists longer than Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL jump straight to the
                // target. Shorter lists, including empty ones, take the smooth-scroll branch.
                if (!CollectionUtils.isEmpty(dataList) && dataList.size() > Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                } else {
                    // Posts to the Handler of the current thread, which is the click thread. After
                    // 50 ms a smooth scroll starts that snaps the target row to the top edge.
                    new Handler().postDelayed(() -> {
                        try {
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                                @Override protected int getVerticalSnapPreference() {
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
            public void onClick(View v){
                if (!CollectionUtils.isEmpty(dataList) && dataList.size() > Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
                    // The last index is size - 1; for example, 120 chapters scroll to position
                    // 119.
                    recyclerView.getLayoutManager().scrollToPosition(dataList.size() - 1);
                } else {
                    new Handler().postDelayed(() -> {
                        try {
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                                @Override protected int getVerticalSnapPreference() {
                                    return LinearSmoothScroller.SNAP_TO_START;
                                }
                            };
                            // An empty list also reaches this branch, with a target position of
                            // -1.
                            smoothScroller.setTargetPosition(dataList.size() - 1);
                            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }, 50);
                }
            }
        });
    }

    private void checkBookServer(View root) {
        try {
            // Looks up a server for this book in the config cache. Any exception in this block is
            // logged, and the banner keeps its layout-defined visibility.
            final Optional<ServerInfo> foundServer = ConfigCacheService.findServer(book);
            if (foundServer.isPresent()) {
                layoutBookServer.setVisibility(View.VISIBLE);
                TextView txtBookServerName = root.findViewById(R.id.txtBookServerName);
                LinearLayout layoutBookServerNote = root.findViewById(R.id.layoutBookServerNote);
                // Builds compact HTML: a prefix string looked up by resource name through
                // MainActivity.mainActivityInstance, followed by the server name in bold.
                txtBookServerName.setText(Html.fromHtml(String.format("%s <strong>%s</strong>", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_server_prefix"), foundServer.get().getName()), Html.FROM_HTML_MODE_COMPACT));
                layoutBookServerNote.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Uses the application context for the colours when the fragment holds
                            // no activity reference.
                            Context context = activity;
                            if (context == null) {
                                context = MyApplication.getAppContext();
                            }
                            int colorTooltipBackground = context.getResources().getColor(R.color.colorSearchTooltip, null);
                            int colorTooltipText = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
                            // The note is read when the user clicks, from the Optional captured
                            // when the banner was set up.
                            String serverNote = foundServer.get().getNote();
                            new Tooltip.Builder(layoutBookServerNote)
                                    .setText(serverNote)
                                    .setTextColor(colorTooltipText)
                                    .setBackgroundColor(colorTooltipBackground)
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
            } else {
                // When no server is found, the banner is hidden.
                layoutBookServer.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Looks up the stored id under "LAST_READ_CHAPTER_" + book id, the same key the open-chapter
     * handler writes. It sets lastOpened on each matching chapter and records its index, and the
     * last match wins. Flags on other chapters are not cleared, and the index is left unchanged
     * when nothing matches. Example: if the stored id sits at position 4 after sorting,
     * lastOpenedChapterIdx becomes 4.
     */
    private void checkLastOpenedChapter(List<Chapter> dataList) {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        if (stateRepository.isExists("LAST_READ_CHAPTER_" + book.getId())) {
            String lastReadChapterId = stateRepository.getValueById("LAST_READ_CHAPTER_" + book.getId());
            for (int i = 0; i < dataList.size(); i++) {
                Chapter chapter = dataList.get(i);
                if (chapter.getId().equals(lastReadChapterId)) {
                    chapter.setLastOpened(true);
                    lastOpenedChapterIdx = i;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save list state @ onPause
        try {
            // The layout manager is null until initDataList has run, so a pause before then saves
            // nothing.
            if (recyclerViewLayoutManager != null) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scroll to last opened chapter @ onResume
        try {
            // Skipped when the index is 0, because the list already starts at its first row.
            if (lastOpenedChapterIdx != 0) {
                if (!CollectionUtils.isEmpty(dataList) && dataList.size() > Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
                    // Uses the same size threshold as the top and bottom buttons: long lists jump,
                    // short lists smooth-scroll after 50 ms.
                    recyclerView.getLayoutManager().scrollToPosition(lastOpenedChapterIdx);
                } else {
                    new Handler().postDelayed(() -> {
                        try {
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                                @Override protected int getVerticalSnapPreference() {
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
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    // Called when an OnUpdateChapterEvent is posted, or on register when it was posted before
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(OnUpdateChapterEvent event) {
        try {
            // The match ignores case. Sticky updates meant for other books are ignored.
            if (book.getId().equalsIgnoreCase(event.getBookId())) {
                // The list is refilled in place, so every holder of this same list instance sees
                // the new chapters.
                dataList.clear();
                dataList.addAll(event.getChapters());
                // Sorts with the current sortDirection so the order the user chose is kept.
                Collections.sort(dataList, new Comparator<Chapter>() {
                    @Override
                    public int compare(Chapter entry1, Chapter entry2) {
                        return entry1.getWeight().compareTo(entry2.getWeight()) * sortDirection;
                    }
                });
                // Re-marks the last-read chapter, because the new chapter objects do not yet carry
                // the flag.
                checkLastOpenedChapter(dataList);
                // Passes false so the no-data label is left as it was.
                showResult(false);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    // Called when an OnOpenChapterEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenChapterEvent event) {
        try {
            Chapter openedChapter = event.getChapter();

            // Save last read chapter
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // The key uses the chapter's own book id, and the state is saved even when the chapter
            // is not in this list.
            RealmState realmState = new RealmState("LAST_READ_CHAPTER_" + openedChapter.getBookId(), openedChapter.getId());
            stateRepository.save(realmState);

            // Starts at -1, so nothing is scrolled or recorded if the chapter is not in the
            // list.
            int lastOpenedPos = -1;
            // Marks only the matching chapter and clears the flag on every other chapter, so at
            // most one row shows as last opened unless ids repeat.
            for (int i = 0; i < dataList.size(); i++) {
                Chapter chapter = dataList.get(i);
                if (chapter.getId().equals(openedChapter.getId())) {
                    chapter.setLastOpened(true);
                    lastOpenedPos = i;
                } else {
                    chapter.setLastOpened(false);
                }
            }

            // A full refresh covers both the newly marked row and the previously marked row.
            recyclerViewAdapter.notifyDataSetChanged();
            if (lastOpenedPos != -1) {
                // Stores the index so that onResume scrolls back to this chapter.
                lastOpenedChapterIdx = lastOpenedPos;
                startSmoothScroll(lastOpenedPos);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Scrolls with the same threshold logic as onResume, but posts explicitly to the main looper.
     */
    private void startSmoothScroll(int lastOpenedPos) {
        try {
            if (!CollectionUtils.isEmpty(dataList) && dataList.size() > Const.CHAPTER_SIZE_TO_SMOOTH_SCROLL) {
                recyclerView.getLayoutManager().scrollToPosition(lastOpenedPos);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return LinearSmoothScroller.SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(lastOpenedPos);
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 50);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    // Called when an OnDownloadedFileReadyEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadedFileReadyEvent event) {
        try {
            for (int i = 0; i < dataList.size(); i++) {
                // A null chapter id matches nothing. Each row whose chapter id matches is redrawn
                // in place.
                if (event.getChapterId() != null && event.getChapterId().equals(dataList.get(i).getId())) {
                    recyclerViewAdapter.notifyItemChanged(i);
                }
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    // Called when an OnDownloadedFileDeletedEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadedFileDeletedEvent event) {
        try {
            for (int i = 0; i < dataList.size(); i++) {
                Chapter chapter = dataList.get(i);
                if (event.getChapterId() != null && event.getChapterId().equals(chapter.getId())) {
                    // Marks the chapter as online again. The href is replaced only when the event
                    // carries a non-blank URL.
                    chapter.setOffline(false);
                    if (StringUtils.isNotBlank(event.getUpdateChapterUrl())) {
                        chapter.setHref(event.getUpdateChapterUrl());
                    }
                    if (chapter.getChapterFile() != null) {
                        File chapterFileDownloaded = chapter.getChapterFile();
                        // Clears the local copy: the file and URL become null and the size becomes
                        // 0.
                        chapterFileDownloaded.setLocalFile(null);
                        chapterFileDownloaded.setLocalSize(0L);
                        chapterFileDownloaded.setLocalUrl(null);
                    }
                    recyclerViewAdapter.notifyItemChanged(i);
                }
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; anything posted while the fragment
        // is stopped is missed, but for the sticky chapter update.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so no events arrive after the fragment is
        // stopped.
        EventBusUtils.unregister(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the book so that onViewStateRestored can recover it after the fragment is
        // recreated.
        ViewStateUtils.saveBook(outState, book);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Optional<Book> optionalBook = ViewStateUtils.restoreBook(savedInstanceState);
        // When nothing is restored, the book from the constructor stays in place.
        if (optionalBook.isPresent()) {
            this.book = optionalBook.get();
        }
    }
}

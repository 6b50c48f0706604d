/*
 * Binds a list of chapters to the rows of a book's table of contents and picks an audio row or a
 * regular row by book type. Each bind sets a background, which is highlighted when the chapter is
 * the last one opened and has rounded ends in local mode. It also sets a click handler that posts
 * open-chapter events on the event bus, and a download button whose state depends on offline
 * status and a cached setting. A download click does one of four things: shows the
 * downloaded-chapter sheet, re-posts an existing download record, asks for a subscription on VIP
 * chapters, or posts a new download request. Almost every step catches and logs its own
 * exceptions, so one bad chapter leaves only its own row incomplete.
 */
package com.nortazo.orange.ui.activity.bookdetail.toc.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.File;
import com.nortazo.orange.model.FileExt;
import com.nortazo.orange.model.download.DownloadConfigItem;
import com.nortazo.orange.model.download.DownloadStatus;
import com.nortazo.orange.model.download.DownloadingFile;
import com.nortazo.orange.model.download.RealmDownloadingFile;
import com.nortazo.orange.model.event.CloseTocDialogEvent;
import com.nortazo.orange.model.event.OnDownloadingFileReadyEvent;
import com.nortazo.orange.model.event.OnNewDownloadingFileEvent;
import com.nortazo.orange.model.event.OnOpenBookEvent;
import com.nortazo.orange.model.event.OnOpenChapterEvent;
import com.nortazo.orange.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.orange.model.event.OnUpdateLastReadBookDataEvent;
import com.nortazo.orange.repository.DownloadingFileRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.bookdetail.toc.ChapterDownloadedBottomDialog;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BackgroundButtonHotUtils;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.gson.reflect.TypeToken;
import com.tooltip.Tooltip;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.text.WordUtils;

public class TocItemAdapter extends RecyclerView.Adapter<TocItemViewHolder> {

    /**
     * Radius for the rounded ends of the list in local mode; GradientDrawable corner radii are in
     * pixels.
     */
    private static final float LOCAL_TOC_CORNER_RADIUS = 16f;

    /**
     * Cast to FragmentActivity for the download sheet and to Activity for the tooltip, so it must
     * be an activity context; otherwise those casts throw and the exception is caught and logged.
     */
    private Context context;
    private LayoutInflater mInflater;
    private List<Chapter> dataList;
    private BookType bookType;
    /**
     * Set only by the second constructor. When true, rows use the light layouts and backgrounds,
     * and checkDownload returns before touching the download button.
     */
    private boolean lightTheme;
    /**
     * Read when holders are created and when backgrounds are drawn, so set it before the list is
     * shown.
     */
    private boolean localToc;
    private Book book;
    /**
     * Read at click time, so changing it affects rows that are already bound.
     */
    private boolean fromDialog = false;
    private AlertDialog progressDialog;

    // data is passed into the constructor
    public TocItemAdapter(Context context, Book book, List<Chapter> dataList, BookType bookType) {
        // With this constructor lightTheme stays false, so rows use the dark layouts and show
        // download buttons.
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.book = book;
        this.dataList = dataList;
        this.bookType = bookType;
    }

    // data is passed into the constructor
    public TocItemAdapter(Context context, Book book, List<Chapter> dataList, BookType bookType, boolean lightTheme) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.book = book;
        this.dataList = dataList;
        this.bookType = bookType;
        this.lightTheme = lightTheme;
    }

    // inflates the row layout from xml when needed
    @Override
    public TocItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row gets one of four layouts chosen by the light and local
        // flags.
        int layoutId = lightTheme ? R.layout.toc_item_light : R.layout.toc_item;
        if (localToc) {
            layoutId = lightTheme ? R.layout.toc_item_light_local : R.layout.toc_item_local;
        }

        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new TocItemViewHolder(view);
    }

    // binds the data to the view at each position of the row.
    @Override
    public void onBindViewHolder(TocItemViewHolder holder, int position) {
        // Each holder has both the audio and the regular view set. Visibility is set on every bind
        // because a recycled holder may still show the other set.
        if (BookType.audio == bookType) {
            holder.layoutNameAudio.setVisibility(View.VISIBLE);
            holder.layoutName.setVisibility(View.GONE);

            initTocAudio(holder, position);
        } else {
            holder.layoutNameAudio.setVisibility(View.GONE);
            holder.layoutName.setVisibility(View.VISIBLE);

            initTocRegular(holder, position);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list gives zero rows, so setDataList(null) empties the list without a crash.
        if (dataList == null) {
            return 0;
        }

        return dataList.size();
    }

    /**
     * Fills a regular row: name, background, divider, click handler, then download button and
     * tooltip.
     */
    private void initTocRegular(TocItemViewHolder holder, int position) {
        try {
            Chapter chapter = dataList.get(position);

            if (chapter.getName() != null) {
                // Upper-cases the first letter of each whitespace-separated word and leaves other
                // letters as they are, e.g. "the last dawn" becomes "The Last Dawn".
                String name = WordUtils.capitalize(chapter.getName());
                holder.txtName.setText(name);
            } else {
                // Cleared explicitly because a recycled holder still has the previous chapter's
                // text.
                holder.txtName.setText("");
            }

            checkLayoutNameColor(holder.layoutName, chapter.isLastOpened(), chapter, position);
            checkLayoutDivider(holder.layoutDivider, chapter, position);

            // Set again on each bind, so a recycled row never opens the chapter it showed before.
            holder.layoutName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Disabled while the handler runs; finally re-enables it even when a post
                        // throws.
                        holder.layoutName.setEnabled(false);
                        AlphaAnimationUtils.start(holder.layoutNameParent);

                        if (fromDialog) {
                            EventBusUtils.post(new CloseTocDialogEvent(chapter.getBookId()));
                        }

                        // Only this row is repainted at once; other rows change their highlight
                        // only when they are bound again.
                        chapter.setLastOpened(true);
                        checkLayoutNameColor(holder.layoutName, chapter.isLastOpened(), chapter, position);
                        // Posted after the close-dialog event, in this order: open chapter, open
                        // book, update last-read data.
                        EventBusUtils.post(new OnOpenChapterEvent(chapter, position));
                        EventBusUtils.post(new OnOpenBookEvent(chapter.getBookId()));
                        EventBusUtils.post(new OnUpdateLastReadBookDataEvent(book));
                    } catch (Exception e) {
                        Log.e("ORANGE", e.getLocalizedMessage(), e);
                    } finally {
                        holder.layoutName.setEnabled(true);
                    }
                }
            });

            // Must run before showDownloadTooltip, which reads the button visibility set here.
            checkDownload(holder, holder.layoutDownload, holder.btnDownload, position);
            showDownloadTooltip(holder, holder.layoutDownload, holder.btnDownload, position);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Fills an audio row: number, name, duration, background, click handler, then download button
     * and tooltip.
     */
    private void initTocAudio(TocItemViewHolder holder, int position) {
        try {
            Chapter chapter = dataList.get(position);

            if (chapter.getWeight() != null) {
                // Weight is shown one-based, so a chapter with weight 0 reads "1".
                holder.txtWeight.setText(String.format("%s", chapter.getWeight() + 1));
            } else {
                holder.txtWeight.setText("");
            }

            if (chapter.getName() != null) {
                String name = WordUtils.capitalize(chapter.getName());
                holder.txtNameAudio.setText(name);
            } else {
                holder.txtNameAudio.setText("");
            }

            // A duration of null or 0 leaves the field blank instead of showing a formatted zero.
            if (chapter.getDuration() != null && chapter.getDuration() != 0) {
                String duration = DataUtils.formatAudioDuration(chapter.getDuration());
                holder.txtDurationAudio.setText(duration);
            } else {
                holder.txtDurationAudio.setText("");
            }

            checkLayoutNameColor(holder.layoutNameAudio, chapter.isLastOpened(), chapter, position);

            holder.layoutNameAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        holder.layoutNameAudio.setEnabled(false);
                        AlphaAnimationUtils.start(holder.layoutNameParent);

                        if (fromDialog) {
                            EventBusUtils.post(new CloseTocDialogEvent(chapter.getBookId()));
                        }

                        chapter.setLastOpened(true);
                        checkLayoutNameColor(holder.layoutNameAudio, chapter.isLastOpened(), chapter, position);
                        EventBusUtils.post(new OnOpenChapterEvent(chapter, position));
                        EventBusUtils.post(new OnOpenBookEvent(chapter.getBookId()));
                        EventBusUtils.post(new OnUpdateLastReadBookDataEvent(book));
                    } catch (Exception e) {
                        Log.e("ORANGE", e.getLocalizedMessage(), e);
                    } finally {
                        holder.layoutNameAudio.setEnabled(true);
                    }
                }
            });

            checkDownload(holder, holder.layoutDownloadAudio, holder.btnDownloadAudio, position);
            showDownloadTooltip(holder, holder.layoutDownloadAudio, holder.btnDownloadAudio, position);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Sets the download icon and visibility for one row and attaches the click handler. Both row
     * kinds share it through the layout and image arguments.
     */
    private void checkDownload(TocItemViewHolder holder, LinearLayout btnLayoutDownload, ImageView btnDownload, int position) {
        try {
            // In light theme the button keeps whatever visibility the layout declares, and no
            // click handler is attached.
            if (lightTheme) {
                return;
            }

            Chapter chapter = dataList.get(position);

            // An offline chapter always shows the downloaded icon, whatever the download setting
            // says.
            if (chapter.isOffline()) {
                btnDownload.setImageResource(R.drawable.ic_baseline_downloaded_24);
                btnLayoutDownload.setVisibility(View.VISIBLE);
                btnLayoutDownload.setClickable(true);
                btnLayoutDownload.setEnabled(true);
            } else {
                // An online chapter shows the button only when downloads are enabled for the
                // book's type, which is taken from book and not from the bookType field, and the
                // chapter file has a non-json extension. A null file or a null extension hides it,
                // e.g. extension "json" hides it and "mp3" shows it.
                if (isEnableDownloadConfig(book.getBookType())
                        && !(chapter.getChapterFile() == null || chapter.getChapterFile().getExt() == null)
                        && !FileExt.json.name().equals(chapter.getChapterFile().getExt())) {
                    btnDownload.setImageResource(R.drawable.ic_baseline_download_24);
                    btnLayoutDownload.setVisibility(View.VISIBLE);
                    btnLayoutDownload.setClickable(true);
                    btnLayoutDownload.setEnabled(true);
                } else {
                    btnLayoutDownload.setVisibility(View.GONE);
                    btnLayoutDownload.setClickable(false);
                    btnLayoutDownload.setEnabled(false);
                }
            }

            // The listener is attached even when the button is hidden or disabled.
            btnLayoutDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlphaAnimationUtils.start(v);

                        // Offline status is read again at click time, not taken from the bind.
                        if (chapter.isOffline()) {
                            ChapterDownloadedBottomDialog bottomSheetDialog = new ChapterDownloadedBottomDialog(context, chapter);
                            bottomSheetDialog.setCancelable(true);
                            bottomSheetDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "chapterDownloadedBottomDialog");
                        } else {
                            Context ctx = MyApplication.getAppContext().getApplicationContext();
                            DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(ctx);

                            // Looks up the current download record for this book and chapter, if
                            // there is one.
                            RealmDownloadingFile df = downloadingFileRepository.getCurrentByBookIdAndChapterId(book.getId(), chapter.getId());

                            if (df != null) {
                                // A pending, downloading or downloaded record is re-posted as it
                                // stands, so no second download starts. A record with any other
                                // status is deleted and a new request follows.
                                if (DownloadStatus.pending.name().equals(df.getStatus())
                                        || DownloadStatus.downloading.name().equals(df.getStatus())
                                        || DownloadStatus.downloaded.name().equals(df.getStatus())) {

                                    DownloadingFile downloadingFile = DownloadingFile.fromRealm(df);
                                    EventBusUtils.post(new OnDownloadingFileReadyEvent(downloadingFile));
                                    return;
                                }

                                downloadingFileRepository.delete(df.getId());
                            }

                            // Checked only after any stale record is removed, so a blocked VIP
                            // click still leaves no old record behind.
                            boolean subscriptionRegistered = SubscriptionPlanService.hasRegistered();

                            // check chap vip
                            if (checkIsVipChapter(chapter) && !subscriptionRegistered) {
                                EventBusUtils.post(new OnSubscriptionPlanRequiredEvent());
                                return;
                            }

                            File file = chapter.getChapterFile();
                            // Requests a new download of the chapter file for a non-VIP chapter,
                            // or for any chapter when a subscription is registered.
                            EventBusUtils.post(new OnNewDownloadingFileEvent(book, chapter, file));
                        }
                    } catch (Exception e) {
                        Log.e("ORANGE", e.getLocalizedMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    private boolean isEnableDownloadConfig(BookType bookType) {
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                return false;
            }
            if (!ConfigCacheService.hasSettingKey("SETTING_ENABLE_BOOK_DOWNLOADED")) {
                return false;
            }

            Object value = ConfigCacheService.getSettingValue("SETTING_ENABLE_BOOK_DOWNLOADED");
            // The cached value is untyped, so it is serialized to JSON and parsed back into a
            // typed list.
            String jsonObj = JsonUtils.objectToJson(value);

            List<DownloadConfigItem> downloadConfigItems = JsonUtils.jsonToObject(jsonObj, new TypeToken<List<DownloadConfigItem>>() {
            });
            for (DownloadConfigItem item : downloadConfigItems) {
                if (item.getType().equals(bookType) && item.isEnable()) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * A book with 2 or fewer chapters has no VIP chapters. Otherwise the chapter with the highest
     * weight is VIP. In a comic with more than 100 chapters, every weight of 100 or more is also
     * VIP, e.g. weights 100 to 149 of a 150-chapter comic. A null weight throws inside the try,
     * giving false.
     */
    private boolean checkIsVipChapter(Chapter chapter) {
        try {
            if (book.getChapters().size() <= 2) {
                return false;
            }

            // The chapter is compared by weight, so any chapter that ties for the highest weight
            // counts as the last one.
            Optional<Chapter> lastChapter = this.book.getChapters().stream().max(
                    (c1, c2) -> c1.getWeight().compareTo(c2.getWeight()));

            if (lastChapter.isPresent() && chapter.getWeight().equals(lastChapter.get().getWeight())) {
                return true;
            }

            // check for comic
            if (BookType.comic == book.getBookType() && book.getChapters().size() > 100
                    && chapter.getWeight() >= 100) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Shows the download tooltip on the first row only, and only when the book is not offline and
     * checkDownload left the button visible. It is shown again each time row 0 is bound while
     * those conditions hold.
     */
    private void showDownloadTooltip(TocItemViewHolder holder, LinearLayout btnLayoutDownload, ImageView btnDownload, int position) {
        try {
            if (book.isOffline()) {
                return;
            }

            if (position != 0) {
                return;
            }

            if (btnLayoutDownload.getVisibility() != View.VISIBLE) {
                return;
            }

            // Falls back to the application context, but the Activity cast below then throws, and
            // no tooltip is shown.
            this.context = this.context == null ? MyApplication.getAppContext() : this.context;
            int backgroundColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
            int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);

            LangUtils langUtils = new LangUtils((Activity) this.context);
            String message = langUtils.getStringResourceByName("title_tooltip_localize_chapter_downloaded");

            new Tooltip.Builder(btnDownload)
                    .setText(message)
                    .setTextColor(textColor)
                    .setBackgroundColor(backgroundColor)
                    .setCornerRadius(16f)
                    .setPadding(14f)
                    .setCancelable(true)
                    .setDismissOnClick(true)
                    .show();
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Sets the row background. A last-opened chapter gets a drawable from
     * BackgroundButtonHotUtils; any other chapter gets a plain button drawable. mutate() gives
     * each row its own drawable state, so changing corner radii does not change other rows that
     * use the same resource.
     */
    private void checkLayoutNameColor(LinearLayout layout, boolean lastOpened, Chapter chapter, int position) {
        try {
            Drawable background;

            if (lastOpened) {
                if (lightTheme) {
                    background = BackgroundButtonHotUtils.randomBackgroundIdLight(context).mutate();
                } else {
                    background = BackgroundButtonHotUtils.randomBackgroundId(context).mutate();
                }

                if (localToc) {
                    fillCornerRadiiByPositionInLocal(background, chapter, position);
                }

                layout.setBackground(background);
                // Asks for a new layout pass so the new background is drawn.
                layout.requestLayout();
                return;
            }

            // There are four plain backgrounds, chosen by the light and local flags, in the same
            // way as the row layouts.
            int backgroundId = lightTheme ? R.drawable.background_button_light : R.drawable.background_button;
            if (localToc) {
                backgroundId = lightTheme ? R.drawable.background_button_light_toc_local : R.drawable.background_button_toc_local;
            }

            background = context.getResources().getDrawable(backgroundId, null).mutate();

            if (localToc) {
                fillCornerRadiiByPositionInLocal(background, chapter, position);
            }

            layout.setBackground(background);
            layout.requestLayout();
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Rounds the ends of the list in local mode. The eight values are x/y radius pairs for
     * top-left, top-right, bottom-right and bottom-left. The first chapter gets round top corners,
     * the last gets round bottom corners, and the rest are square. A chapter that is both first
     * and last gets only the top corners, and drawables of other classes are left as they are.
     */
    private void fillCornerRadiiByPositionInLocal(Drawable background, Chapter chapter, int position) {
        try {
            if (background instanceof GradientDrawable) {
                if (chapter.isFirst()) {
                    ((GradientDrawable) background).setCornerRadii(new float[]{
                            LOCAL_TOC_CORNER_RADIUS, LOCAL_TOC_CORNER_RADIUS, LOCAL_TOC_CORNER_RADIUS, LOCAL_TOC_CORNER_RADIUS,
                            0f, 0f, 0f, 0f
                    });
                    return;
                }

                if (chapter.isLast()) {
                    ((GradientDrawable) background).setCornerRadii(new float[]{
                            0f, 0f, 0f, 0f,
                            LOCAL_TOC_CORNER_RADIUS, LOCAL_TOC_CORNER_RADIUS, LOCAL_TOC_CORNER_RADIUS, LOCAL_TOC_CORNER_RADIUS,
                    });
                    return;
                }

                ((GradientDrawable) background).setCornerRadii(new float[]{
                        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f
                });
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Hides the divider under the last chapter. A layout without a divider view gives a null
     * layout here, and the method returns at once.
     */
    private void checkLayoutDivider(View layout, Chapter chapter, int position) {
        if (null == layout) {
            return;
        }

        try {
            if (chapter.isLast()) {
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Only swaps the list reference; the list redraws only after the caller notifies the adapter
     * of the change.
     */
    public void setDataList(List<Chapter> dataList) {
        this.dataList = dataList;
    }

    /**
     * When true, each row click first posts an event to close the table-of-contents dialog.
     */
    public void setFromDialog(boolean fromDialog) {
        this.fromDialog = fromDialog;
    }

    /**
     * Affects holders created after the call and backgrounds at their next bind.
     */
    public void setLocalToc(boolean localToc) {
        this.localToc = localToc;
    }
}

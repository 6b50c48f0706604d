/*
 * Carries a book's metadata, nested author, category, file, chapter and statistic objects, local
 * state, and the list view type. A book is made either plainly or through the int constructor,
 * which sets only the view type. Every accessor reads or replaces a field directly, and equality
 * and hashing depend on id alone.
 */
package com.nortazo.orange.model;

import com.nortazo.orange.ViewType;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Books are equal when their ids are equal, so lists skip a book already shown whichever copy
 * of it comes back. viewType is ViewType.ITEM_NORMAL unless the list builds an ad slot with
 * new Book(ViewType.ITEM_WITH_ADS); selected is a list flag only.
 */
public class Book implements Serializable {
    /**
     * Only field that equals and hashCode read; Book(int) leaves it null, so two such books with
     * no id set are equal and share a hash.
     */
    private String id;
    private String name;
    private String altName;
    private Author author;
    private BookType bookType;
    private String status;
    private String lang;
    private String source;
    private String refId;
    private String bookSeries;
    private String description;
    /**
     * The primary category; supplementCategories and allCategoryIds are set separately, and
     * nothing here derives one from another.
     */
    private Category category;
    private List<Category> supplementCategories;
    private List<String> allCategoryIds;
    /**
     * cover and bookFile are the model package's File type.
     */
    private File cover;
    private File bookFile;
    private List<Chapter> chapters;
    private List<AffilicateLink> affiliateLinks;
    /**
     * statistic and primaryStatistic are independent; this class relates neither to the other.
     */
    private BookStatistic statistic;
    private BookStatistic primaryStatistic;
    /**
     * Raw Map, so entries carry no type and readers must cast them.
     */
    private Map extras;
    /**
     * Boxed Long and Integer stay null until set, while localSize below is a primitive that starts
     * at 0.
     */
    private Long time;
    private Integer idx;
    private long localSize;
    /**
     * All four flags start false.
     */
    private boolean offline;
    private boolean blocked;
    private boolean duplicate;
    private boolean selected;
    /**
     * The no-arg constructor keeps this default; setViewType can change it at any time.
     */
    private int viewType = ViewType.ITEM_NORMAL;

    public Book() {
    }

    /**
     * Sets only viewType; every other field keeps its default of null, 0 or false.
     */
    public Book(int viewType) {
        this.viewType = viewType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAltName() {
        return altName;
    }

    public void setAltName(String altName) {
        this.altName = altName;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public BookType getBookType() {
        return bookType;
    }

    public void setBookType(BookType bookType) {
        this.bookType = bookType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getBookSeries() {
        return bookSeries;
    }

    public void setBookSeries(String bookSeries) {
        this.bookSeries = bookSeries;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public List<Category> getSupplementCategories() {
        return supplementCategories;
    }

    public void setSupplementCategories(List<Category> supplementCategories) {
        this.supplementCategories = supplementCategories;
    }

    public List<String> getAllCategoryIds() {
        return allCategoryIds;
    }

    public void setAllCategoryIds(List<String> allCategoryIds) {
        this.allCategoryIds = allCategoryIds;
    }

    public File getCover() {
        return cover;
    }

    public void setCover(File cover) {
        this.cover = cover;
    }

    public File getBookFile() {
        return bookFile;
    }

    public void setBookFile(File bookFile) {
        this.bookFile = bookFile;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in the book.
     */
    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    public List<AffilicateLink> getAffiliateLinks() {
        return affiliateLinks;
    }

    public void setAffiliateLinks(List<AffilicateLink> affiliateLinks) {
        this.affiliateLinks = affiliateLinks;
    }

    public BookStatistic getStatistic() {
        return statistic;
    }

    public void setStatistic(BookStatistic statistic) {
        this.statistic = statistic;
    }

    public BookStatistic getPrimaryStatistic() {
        return primaryStatistic;
    }

    public void setPrimaryStatistic(BookStatistic primaryStatistic) {
        this.primaryStatistic = primaryStatistic;
    }

    /**
     * Returns the stored raw map itself, not a copy.
     */
    public Map getExtras() {
        return extras;
    }

    public void setExtras(Map extras) {
        this.extras = extras;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Integer getIdx() {
        return idx;
    }

    public void setIdx(Integer idx) {
        this.idx = idx;
    }

    public long getLocalSize() {
        return localSize;
    }

    public void setLocalSize(long localSize) {
        this.localSize = localSize;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means an instance of a subclass never equals a Book.
        if (o == null || getClass() != o.getClass()) return false;
        Book book = (Book) o;
        // Only ids are compared: two copies with different names but id "x" are equal.
        return Objects.equals(id, book.id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals, so hash sets keep one entry per id.
        return Objects.hash(id);
    }
}

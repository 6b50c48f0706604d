package com.nortazo.orange.repository;

import android.content.Context;

import com.nortazo.orange.model.download.DownloadStatus;
import com.nortazo.orange.model.download.RealmDownloadingFile;

import java.util.List;
import java.util.Objects;

/**
 * The download queue: one record for each file asked for, filed under the time it was asked for,
 * with its DownloadStatus name.
 */
public class DownloadingFileRepository extends RecordRepository<RealmDownloadingFile> {

    public DownloadingFileRepository(Context context) {
        super(context, "downloading_file", RealmDownloadingFile.class);
    }

    @Override
    protected String idOf(RealmDownloadingFile record) {
        return record.getId();
    }

    @Override
    protected long timeOf(RealmDownloadingFile record) {
        return record.getTime();
    }

    @Override
    protected String statusOf(RealmDownloadingFile record) {
        return record.getStatus();
    }

    /**
     * The files waiting for their turn, in the order they were asked for.
     */
    public List<RealmDownloadingFile> getPendingFiles() {
        return find("status = ?", "time", DownloadStatus.pending.name());
    }

    public List<RealmDownloadingFile> getDownloadingFiles() {
        return find("status = ?", "time", DownloadStatus.downloading.name());
    }

    /**
     * The latest record of the book's own file (not of a chapter), or null.
     */
    public RealmDownloadingFile getCurrentByBookId(String bookId) {
        return getCurrentByBookIdAndChapterId(bookId, null);
    }

    public RealmDownloadingFile getCurrentByBookIdAndChapterId(String bookId, String chapterId) {
        return find("1", "time DESC").stream()
                .filter(file -> bookId.equals(file.getBookId()) && Objects.equals(chapterId, file.getChapterId()))
                .findFirst().orElse(null);
    }

    public void deleteByBookId(String bookId) {
        find("1", null).stream().filter(file -> bookId.equals(file.getBookId()))
                .forEach(file -> delete(file.getId()));
    }

    /**
     * Clears the finished records (downloaded, failed or cancelled) asked for at or after time.
     */
    public void deleteDownloadedFromTime(long time) {
        deleteWhere("time >= ? AND status IN (?, ?, ?)", String.valueOf(time), DownloadStatus.downloaded.name(),
                DownloadStatus.failed.name(), DownloadStatus.cancelled.name());
    }

    /**
     * Sets the status and the note that goes with it, such as an error.
     */
    public void updateStatus(String id, String status, String note) {
        update(id, file -> {
            file.setStatus(status);
            file.setNote(note);
        });
    }

    public void updateDownloadSize(String id, long downloadSize) {
        update(id, file -> file.setDownloadSize(downloadSize));
    }
}

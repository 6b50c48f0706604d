package com.nortazo.orange.model.download;

/**
 * A download in the local queue (DownloadingFileRepository keeps these): the same fields as the
 * DownloadingFile that the screens show.
 */
public class RealmDownloadingFile extends DownloadingFile {
}

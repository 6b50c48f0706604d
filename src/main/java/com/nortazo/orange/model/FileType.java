package com.nortazo.orange.model;

/**
 * Type of file data.
 * <li>{@link FileType#IMAGE}</li>
 * <li>{@link FileType#EPUB}</li>
 */
public enum FileType {
    /**
     * Upper-case names, so name() gives "IMAGE" or "EPUB".
     */
    IMAGE,
    EPUB
}

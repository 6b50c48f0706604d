/*
 * Enumerates the reading states ALL, READ, UNREAD and READING.
 */
package com.nortazo.orange.model;

/**
 * Reading status.
 */
public enum ReadingStatus {
    ALL,
    READ,
    UNREAD,
    READING
}

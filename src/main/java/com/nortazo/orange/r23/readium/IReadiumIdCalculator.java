/*
 * Maps a book href and an optional file number id to a reader book id.
 */
package com.nortazo.orange.r23.readium;

public interface IReadiumIdCalculator {

    long calcReaderBookIdSafe(String href, Long fileNumId);

}

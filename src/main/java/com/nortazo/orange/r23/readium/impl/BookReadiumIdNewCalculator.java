/*
 * A stateless id rule that uses the file number id when present, or else the href's String hash
 * widened to long. For example, fileNumId 42 gives 42, and collisions are not checked.
 */
package com.nortazo.orange.r23.readium.impl;

import com.nortazo.orange.r23.readium.IReadiumIdCalculator;

public class BookReadiumIdNewCalculator implements IReadiumIdCalculator {

    @Override
    public long calcReaderBookIdSafe(String href, Long fileNumId) {
        return calcReaderBookId(href, fileNumId);
    }

    private long calcReaderBookId(String href, Long fileNumId){
        if(fileNumId != null){
            return fileNumId.longValue();
        }else{
            return href.hashCode();
        }
    }
}

/*
 * Computes a reader book id that avoids ids already cached in StateRepository, where each key
 * READER_BOOK_ID_CACHE_<id> maps to an href. calcReaderBookIdSafe first probes from the primary
 * id. It then prefers the id of the oldest cache entry holding this href, when one exists and
 * differs. A repository error is logged and falls back to the id reached so far.
 */
package com.nortazo.orange.r23.readium.impl;

import android.util.Log;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.r23.readium.IReadiumIdCalculator;
import com.nortazo.orange.repository.StateRepository;

import java.util.Optional;

public class BookReadiumIdOldCalculator implements IReadiumIdCalculator{

    private static final String READER_BOOK_ID_CACHE_PREFIX = "READER_BOOK_ID_CACHE_";

    @Override
    public long calcReaderBookIdSafe(String href, Long fileNumId) {
        final long primaryId = calcReaderBookId(href, fileNumId);
        Long safeId = Long.valueOf(primaryId);
        Optional<Long> oldestId = findOldestReaderBookId(href, fileNumId);
        // For example, if the primary id is 42 but the oldest entry for this href has key
        // READER_BOOK_ID_CACHE_-43, then -43 is returned.
        if(oldestId.isPresent() == true && oldestId.get().equals(safeId) == false){
            //更安全的的ID，需要替代原本的计算
            return oldestId.get().longValue();
        }
        return primaryId;
    }

    private Optional<Long> findOldestReaderBookId(String href, Long fileNumId){
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            RealmState oldestCache = stateRepository.getOldestByValue(href, fileNumId);
            if(oldestCache == null)
                return Optional.empty();
            else{
                // The id is parsed by stripping the prefix from the key. A remainder that is not a
                // number throws, and the catch turns that into empty.
                Long oldId = Long.valueOf(oldestCache.getKey().replace(READER_BOOK_ID_CACHE_PREFIX,""));
                return Optional.of(oldId);
            }
        }catch (Exception e){
            Log.e("ORANGE", e.getLocalizedMessage(), e);
            return Optional.empty();
        }
    }

    private long calcReaderBookId(String href, Long fileNumId){
        final long primaryId;
        if(fileNumId != null){
            primaryId = fileNumId.longValue();
        }else{
            primaryId = href.hashCode();
        }
        long nextBookId = primaryId;
        try{
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            //判断id是否可用
            String idCacheKey = READER_BOOK_ID_CACHE_PREFIX + primaryId;
            // A probe is needed only when the primary key exists and maps to another href. A
            // missing key, or one that already holds this href, keeps the primary id.
            if(stateRepository.isExists(idCacheKey)
                    && href.equals(stateRepository.getValueById(idCacheKey)) == false){
                //以为id仍可用，但实际不可用，需要重新计算可用的id
                int step;
                if(fileNumId != null){
                    //为fileNumId时，取负值作为起点，逐步向下顺延
                    step = -1;
                    // Example: if fileNumId 5 is taken by another href, the search starts at -5
                    // and then tries -6, -7 and so on, until a key is free or holds this href.
                    nextBookId = primaryId * -1;
                }else{
                    //当为hashCode时
                    step = 1;
                    // A hash id moves upward instead, starting from the primary id whose key is
                    // already known to be taken.
                    nextBookId = primaryId;
                }
                String isUsedKey = READER_BOOK_ID_CACHE_PREFIX + nextBookId;
                String usedHref = stateRepository.getValueById(isUsedKey);
                while (!href.equals(usedHref)){
                    //顺延id，一直到找到可用的id
                    nextBookId = nextBookId + step;
                    isUsedKey = READER_BOOK_ID_CACHE_PREFIX + nextBookId;
                    if(stateRepository.isExists(isUsedKey) == false){
                        //直接找到了可用id
                        return nextBookId;
                    }else {
                        usedHref = stateRepository.getValueById(isUsedKey);
                    }
                }
                //找到了未被使用的id，或者找到了id可用
                return nextBookId;
            }
            return primaryId;
        }catch (Exception e){
            Log.e("ORANGE", e.getLocalizedMessage(), e);
            // On an exception this returns the primary id, or the probe position reached when the
            // failure happened.
            return nextBookId;
        }

    }

}

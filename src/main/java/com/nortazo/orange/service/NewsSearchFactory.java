/*
 * Maps a NewsProvider to a new search service instance; only TAMARIND_FIREBASE is handled, and any
 * other provider returns null.
 */
package com.nortazo.orange.service;

import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.service.impl.TamarindFirebaseNewsSearchServiceImpl;

public class NewsSearchFactory {
    public static INewsSearchService pickService(NewsProvider provider) {
        switch (provider) {
            case TAMARIND_FIREBASE:
                return new TamarindFirebaseNewsSearchServiceImpl();

            default:
                return null;
        }
    }
}

/*
 * Returns the author's cover URL, or the configured default user image URL when the author has no
 * cover; a null author throws.
 */
package com.nortazo.orange.utils;

import com.nortazo.orange.model.Author;
import com.nortazo.orange.service.ConfigCacheService;

public final class AuthorCoverUtils {

    public static String getCoverUrl(Author author) {
        if (author.getCover() != null) {
            return author.getCover().getUrl();
        }
        return ConfigCacheService.getSettingUserImageUrl();
    }
}

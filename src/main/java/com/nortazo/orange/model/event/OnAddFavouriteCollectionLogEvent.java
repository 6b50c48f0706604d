/*
 * Carries a full UserCollection object rather than an id, set once by the constructor, with no
 * setter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserCollection;

public class OnAddFavouriteCollectionLogEvent {

    private UserCollection collection;

    public OnAddFavouriteCollectionLogEvent(UserCollection collection) {
        this.collection = collection;
    }

    public UserCollection getCollection() {
        return collection;
    }
}

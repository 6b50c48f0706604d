/*
 * Carries the newly created UserCollection object, set once by the constructor, with no setter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserCollection;

public class OnCreatedCollectionEvent {

    private UserCollection collection;

    public OnCreatedCollectionEvent(UserCollection collection) {
        this.collection = collection;
    }

    public UserCollection getCollection() {
        return collection;
    }
}

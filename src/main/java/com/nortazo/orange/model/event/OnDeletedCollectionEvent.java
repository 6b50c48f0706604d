/*
 * Carries the deleted UserCollection object, set once by the constructor and never replaced, since
 * there is no setter.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserCollection;

public class OnDeletedCollectionEvent {

    private UserCollection collection;

    public OnDeletedCollectionEvent(UserCollection collection) {
        this.collection = collection;
    }

    public UserCollection getCollection() {
        return collection;
    }
}

/*
 * Carries an optional registered product id for whoever receives the event.
 */
package com.nortazo.orange.model.event;

import java.util.Optional;

public class OnInitSubscriptionProductsEvent {
    /**
     * This empty default is always overwritten by the constructor argument, which is stored
     * exactly as given.
     */
    private Optional<String> registeredProductId = Optional.empty();

    public OnInitSubscriptionProductsEvent(Optional<String> registeredProductId) {
        this.registeredProductId = registeredProductId;
    }

    public Optional<String> getRegisteredProductId() {
        return registeredProductId;
    }
}

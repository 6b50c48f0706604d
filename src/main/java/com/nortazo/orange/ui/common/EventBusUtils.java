package com.nortazo.orange.ui.common;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's one door to EventBus. A second register of the same subscriber is harmless (base
 * screens register and their subclasses register again), and so is an unregister of one that
 * is not registered.
 */
public class EventBusUtils {

    public static void register(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    public static void postSticky(Object event) {
        EventBus.getDefault().postSticky(event);
    }
}

// Stand-in for firebase-components' event delivery task (the Runnable EventBus.publish hands each executor); the served library isn't used: its Subscriber needs an unsubscribe the app's EventBus never had, and it ships its own EventBus and Lazy.
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs one subscriber entry's handler with one event, on whatever executor runs it.
 */
final class EventDelivery implements Runnable {
    private final Map.Entry<EventHandler<Object>, Executor> entry;
    private final Event<?> event;

    private EventDelivery(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        this.entry = entry;
        this.event = event;
    }

    static Runnable of(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        return new EventDelivery(entry, event);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        entry.getKey().handle((Event<Object>) event);
    }
}

// Stand-in for firebase-components' com.google.firebase.events.Event; the served library isn't used: its Subscriber needs an unsubscribe the app's EventBus never had, and it ships its own EventBus and Lazy.
package com.google.firebase.events;

/**
 * An event: getType() is the type it is published under, getPayload() its payload.
 */
public class Event<T> {
    private final Class<T> type;
    private final T payload;

    public Event(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class<T> getType() {
        return type;
    }

    public T getPayload() {
        return payload;
    }
}

// Stand-in for Firebase's event delivery task (com.google.firebase.components.p), which no registry serves.
package com.google.firebase.components;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs one subscriber entry's handler with one event, on whatever executor runs it.
 */
final class p implements Runnable {
    private final Map.Entry<com.google.firebase.a.b<Object>, Executor> entry;
    private final com.google.firebase.a.a<?> event;

    private p(Map.Entry<com.google.firebase.a.b<Object>, Executor> entry, com.google.firebase.a.a<?> event) {
        this.entry = entry;
        this.event = event;
    }

    static Runnable a(Map.Entry<com.google.firebase.a.b<Object>, Executor> entry, com.google.firebase.a.a<?> event) {
        return new p(entry, event);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        entry.getKey().a((com.google.firebase.a.a<Object>) event);
    }
}

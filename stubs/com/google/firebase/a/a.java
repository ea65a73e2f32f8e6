// Stand-in for Firebase's event (com.google.firebase.a.a), which no registry serves.
package com.google.firebase.a;

/**
 * An event: a() is the type it is published under, b() its payload.
 */
public class a<T> {
    private final Class<T> type;
    private final T payload;

    public a(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class<T> a() {
        return type;
    }

    public T b() {
        return payload;
    }
}

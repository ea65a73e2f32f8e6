// Stand-in for Play services' com.google.android.gms.common.internal.Preconditions, which the firebase-components stand-ins use; the served library isn't used: its Subscriber needs an unsubscribe the app's EventBus never had, and it ships its own EventBus and Lazy.
package com.google.android.gms.common.internal;

public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Returns the reference, or throws NullPointerException if it is null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}

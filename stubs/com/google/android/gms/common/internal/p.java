// Stand-in for Play services' precondition check (com.google.android.gms.common.internal.p), which no registry serves.
package com.google.android.gms.common.internal;

public final class p {
    private p() {
    }

    /**
     * Returns the reference, or throws NullPointerException if it is null.
     */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}

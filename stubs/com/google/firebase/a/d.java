// Stand-in for Firebase's event publisher (com.google.firebase.a.d), which no registry serves.
package com.google.firebase.a;

public interface d {
    void a(a<?> event);
}

// Stand-in for Firebase's event handler (com.google.firebase.a.b), which no registry serves.
package com.google.firebase.a;

public interface b<T> {
    void a(a<T> event);
}

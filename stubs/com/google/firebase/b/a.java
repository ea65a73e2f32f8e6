// Stand-in for Firebase's provider (com.google.firebase.b.a), which no registry serves.
package com.google.firebase.b;

public interface a<T> {
    T a();
}

// Stand-in for Firebase's component (com.google.firebase.components.c), which no registry serves.
package com.google.firebase.components;

/**
 * A component: a(container) builds its instance against the container.
 */
public interface c<T> {
    T a(b container);
}

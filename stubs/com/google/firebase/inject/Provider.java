// Stand-in for firebase-components' com.google.firebase.inject.Provider; the served library isn't used: its Subscriber needs an unsubscribe the app's EventBus never had, and it ships its own EventBus and Lazy.
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}

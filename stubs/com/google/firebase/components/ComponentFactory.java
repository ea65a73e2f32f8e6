// Stand-in for firebase-components' com.google.firebase.components.ComponentFactory; the served library isn't used: its Subscriber needs an unsubscribe the app's EventBus never had, and it ships its own EventBus and Lazy.
package com.google.firebase.components;

/**
 * A component factory: create(container) builds its instance against the container.
 */
public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}

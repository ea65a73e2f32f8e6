// Stand-in for firebase-components' com.google.firebase.components.ComponentContainer; the served library isn't used: its Subscriber needs an unsubscribe the app's EventBus never had, and it ships its own EventBus and Lazy.
package com.google.firebase.components;

/**
 * What a component is built against. Nothing in the tree looks anything up in it.
 */
public interface ComponentContainer {
}

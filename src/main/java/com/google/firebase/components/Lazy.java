/*
 * Builds its value on the first get() through a FactoryProvider and returns the same object from
 * then on, using double-checked locking. The volatile read outside the lock keeps later calls
 * lock-free, and the second check inside the lock stops two racing threads from both building.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * A memoizing {@link Provider} that computes its value once with a wrapped
 * provider and returns it for every {@link #get()} call.
 */
final class Lazy<T> implements Provider<T> {
  private static final Object UNINITIALIZED = new Object();

  private volatile Object instance = UNINITIALIZED;
  /**
   * Read only under the lock while instance still holds the sentinel, and cleared after the single
   * build.
   */
  private volatile Provider<T> provider;

  Lazy(ComponentFactory<T> factory, ComponentContainer container) {
    this.provider = FactoryProvider.of(factory, container);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final T get() {
    Object result = instance;
    // The sentinel UNINITIALIZED means "not computed yet". If provider.get() returns null, instance
    // becomes null rather than the sentinel, so a null result is memoized too and provider is never
    // called twice.
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          instance = provider.get();
          result = instance;
          // Null out the reference to the provider.  We are never going to need it again, so we
          // can make it eligible for GC.
          provider = null;
        }
      }
    }
    return (T) result;
  }
}

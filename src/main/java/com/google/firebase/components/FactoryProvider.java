/*
 * Pairs a ComponentFactory with the container it needs, so that get() calls
 * factory.create(container). It keeps no result, so every get() builds a new instance; Lazy adds
 * the caching.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** A {@link Provider} that lazily constructs an instance using the provided {@link ComponentFactory}. */
final class FactoryProvider implements Provider {
  private final ComponentFactory factory;
  private final ComponentContainer container;

  private FactoryProvider(ComponentFactory factory, ComponentContainer container) {
    this.factory = factory;
    this.container = container;
  }

  public static Provider of(ComponentFactory factory, ComponentContainer container) {
    return new FactoryProvider(factory, container);
  }

  @Override
  public final Object get() {
    return factory.create(container);
  }
}

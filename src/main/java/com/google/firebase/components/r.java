package com.google.firebase.components;

/** A {@link com.google.firebase.b.a} that lazily constructs an instance using the provided {@link c}. */
final class r implements com.google.firebase.b.a {
  private final c a;
  private final b b;

  private r(c component, b container) {
    this.a = component;
    this.b = container;
  }

  public static com.google.firebase.b.a a(c component, b container) {
    return new r(component, container);
  }

  @Override
  public final Object a() {
    return a.a(b);
  }
}

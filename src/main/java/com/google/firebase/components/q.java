package com.google.firebase.components;

/**
 * A memoizing {@link com.google.firebase.b.a} that computes its value once with a wrapped
 * provider and returns it for every {@link #a()} call.
 */
final class q<T> implements com.google.firebase.b.a<T> {
  private static final Object a = new Object();

  private volatile Object b = a;
  private volatile com.google.firebase.b.a<T> c;

  q(c<T> component, b container) {
    this.c = r.a(component, container);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final T a() {
    Object result = b;
    // The sentinel a means "not computed yet". If c.a() returns null, b becomes null rather than
    // the sentinel, so a null result is memoized too and c is never called twice.
    if (result == a) {
      synchronized (this) {
        result = b;
        if (result == a) {
          b = c.a();
          result = b;
          // Null out the reference to the provider.  We are never going to need it again, so we
          // can make it eligible for GC.
          c = null;
        }
      }
    }
    return (T) result;
  }
}

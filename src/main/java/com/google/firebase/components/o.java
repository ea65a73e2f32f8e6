package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** A simple Event Bus that delivers events to listeners asynchronously via the provided Executor */
class o implements com.google.firebase.a.c, com.google.firebase.a.d {
  /**
   * For each event type, maps every handler to the executor it runs on. Registering the same
   * handler again for a type replaces its executor.
   */
  private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>> a = new HashMap<>();

  private final Executor c;

  /**
   * Holds events published before a() runs. It is null once a() has drained it, and from then on
   * events are dispatched at once.
   */
  private Queue<com.google.firebase.a.a<?>> b = new ArrayDeque<>();

  o(Executor executor) {
    this.c = executor;
  }

  /** Gets a safe list of subscribers and their executors for an event. */
  private synchronized Set<Map.Entry<com.google.firebase.a.b<Object>, Executor>> b(com.google.firebase.a.a<?> event) {
    Map<com.google.firebase.a.b<Object>, Executor> allSubscribers = a.get(event.a());

    if (allSubscribers == null) {
      return Collections.emptySet();
    }

    return allSubscribers.entrySet();
  }

  /**
   * Publishes all previously deferred events. Events that arrive after this call will be dispatched
   * immediately.
   */
  final void a() {
    Queue<com.google.firebase.a.a<?>> ref = null;

    // Swap the queue out under the lock and dispatch outside it, so handlers never run while this
    // monitor is held. Once b is null, concurrent publishes stop queueing.
    synchronized (this) {
      if (b != null) {
        ref = b;
        b = null;
      }
    }

    if (ref != null) {
      for (com.google.firebase.a.a<?> event : ref) {
        a(event);
      }
    }
  }

  /**
   * While the queue exists the event is only queued, so publishing before a() never reaches a
   * handler.
   */
  public void a(final com.google.firebase.a.a<?> event) {
    com.google.android.gms.common.internal.p.a(event);

    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }

    // Iterates a ConcurrentHashMap entry set, so a handler registering during delivery does not
    // break the loop.
    for (final Map.Entry<com.google.firebase.a.b<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(p.a(entry, event));
    }
  }

  @Override
  public <T> void a(Class<T> type, com.google.firebase.a.b<? super T> handler) {
    // Handlers registered without an executor run on the one given to the constructor.
    a(type, c, handler);
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T> void a(
      Class<T> type, Executor executor, com.google.firebase.a.b<? super T> handler) {
    com.google.android.gms.common.internal.p.a(type);
    com.google.android.gms.common.internal.p.a(handler);
    com.google.android.gms.common.internal.p.a(executor);
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<>());
    }
    ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor> handlers =
        a.get(type);
    handlers.put((com.google.firebase.a.b<Object>) handler, executor);
  }
}

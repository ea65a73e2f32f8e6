/*
 * Routes published events to the handlers registered for their type, and runs each handler on its
 * own Executor. Events published before enablePublishingAndFlushPending() are queued in order and
 * replayed when it runs; after that they go straight out. The bus's own monitor guards handlerMap
 * and pendingEvents, and delivery always happens outside it, so a handler may publish or subscribe
 * without blocking on this lock. Handlers are found with event.getType() as an exact map key, so a
 * subscription to a supertype does not receive subtype events.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** A simple Event Bus that delivers events to listeners asynchronously via the provided Executor */
class EventBus implements Subscriber, Publisher {
  /**
   * For each event type, maps every handler to the executor it runs on. Registering the same
   * handler again for a type replaces its executor.
   */
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap<>();

  private final Executor defaultExecutor;

  /**
   * Holds events published before enablePublishingAndFlushPending() runs. It is null once that has
   * drained it, and from then on events are dispatched at once.
   */
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  EventBus(Executor executor) {
    this.defaultExecutor = executor;
  }

  /** Gets a safe list of subscribers and their executors for an event. */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
    Map<EventHandler<Object>, Executor> allSubscribers = handlerMap.get(event.getType());

    if (allSubscribers == null) {
      return Collections.emptySet();
    }

    // This is a live view of the ConcurrentHashMap, not a copy, so handlers added while publish
    // iterates may or may not be reached.
    return allSubscribers.entrySet();
  }

  /**
   * Publishes all previously deferred events. Events that arrive after this call will be dispatched
   * immediately.
   */
  final void enablePublishingAndFlushPending() {
    Queue<Event<?>> ref = null;

    // Swap the queue out under the lock and dispatch outside it, so handlers never run while this
    // monitor is held. Once pendingEvents is null, concurrent publishes stop queueing.
    synchronized (this) {
      // A second call finds null here and does nothing.
      if (pendingEvents != null) {
        ref = pendingEvents;
        pendingEvents = null;
      }
    }

    if (ref != null) {
      for (Event<?> event : ref) {
        // pendingEvents is already null, so each replayed publish dispatches instead of queueing
        // again, and replay keeps the original publish order.
        publish(event);
      }
    }
  }

  /**
   * While the queue exists the event is only queued, so publishing before
   * enablePublishingAndFlushPending() never reaches a handler.
   */
  public void publish(final Event<?> event) {
    // A null event throws before it can be queued.
    Preconditions.checkNotNull(event);

    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    // Iterates a ConcurrentHashMap entry set, so a handler registering during delivery does not
    // break the loop.
    for (final Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
      // Each handler gets its own execute call, so handlers on different executors can run at the
      // same time and finish in any order.
      entry.getValue().execute(EventDelivery.of(entry, event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    // Handlers registered without an executor run on the one given to the constructor.
    subscribe(type, defaultExecutor, handler);
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    // The first subscription for a type creates its handler map, and later ones reuse it.
    if (!handlerMap.containsKey(type)) {
      handlerMap.put(type, new ConcurrentHashMap<>());
    }
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers =
        handlerMap.get(type);
    // The map is keyed by handler, so subscribing the same handler twice still yields one delivery
    // per event.
    handlers.put((EventHandler<Object>) handler, executor);
  }
}

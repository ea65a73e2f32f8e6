/*
 * Both tests replace real concurrency with steps the test controls. Held queues every task an
 * executor receives until run() is called, so the bus test can count tasks per executor before
 * anything is delivered. The Lazy test releases eight threads at once through a latch so that they
 * race on get(). recorder() reduces each delivered event to its payload in a plain list. A shared
 * AtomicInteger counts factory calls to tell a provider that builds on every call from one that
 * builds once.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The EventBus (held until enablePublishingAndFlushPending(), then live, each handler on its executor) and the providers Lazy and FactoryProvider.
 */
public class ComponentsTest {
    /** An executor that keeps its tasks until run() is called. */
    private static final class Held implements Executor {
        /**
         * Package-private so the tests can count queued tasks directly.
         */
        final List<Runnable> tasks = new ArrayList<Runnable>();

        @Override
        public void execute(Runnable task) {
            tasks.add(task);
        }

        void run() {
            // Iterates over a copy, so a task that calls execute() cannot disturb the loop.
            for (Runnable task : new ArrayList<Runnable>(tasks)) {
                task.run();
            }
            tasks.clear();
        }
    }

    private static EventHandler<Object> recorder(final List<Object> got) {
        return new EventHandler<Object>() {
            @Override
            public void handle(Event<Object> event) {
                got.add(event.getPayload());
            }
        };
    }

    @Test
    public void busHoldsEventsUntilStartedThenDeliversOnEachHandlersExecutor() {
        Held busExecutor = new Held();
        Held ownExecutor = new Held();
        EventBus bus = new EventBus(busExecutor);
        List<Object> strings = new ArrayList<Object>();
        List<Object> numbers = new ArrayList<Object>();
        bus.subscribe(String.class, recorder(strings));
        // Only this handler has its own executor; the String handler falls back to the executor
        // the bus was built with.
        bus.subscribe(Integer.class, ownExecutor, recorder(numbers));

        bus.publish(new Event<String>(String.class, "first"));
        bus.publish(new Event<Integer>(Integer.class, 1));
        bus.publish(new Event<String>(String.class, "second"));
        // Before publishing is enabled, publish() queues events inside the bus and hands nothing
        // to either executor.
        assertTrue(busExecutor.tasks.isEmpty() && ownExecutor.tasks.isEmpty());

        bus.enablePublishingAndFlushPending();
        // The flush creates one task per pending event per matching handler: two String events on
        // the bus executor and one Integer event on its own executor.
        assertEquals(2, busExecutor.tasks.size());
        assertEquals(1, ownExecutor.tasks.size());
        busExecutor.run();
        ownExecutor.run();
        assertEquals(2, strings.size());
        assertEquals("first", strings.get(0));
        // Held events arrive in the order they were published.
        assertEquals("second", strings.get(1));
        assertEquals(1, numbers.get(0));

        bus.publish(new Event<Integer>(Integer.class, 2));
        bus.publish(new Event<Long>(Long.class, 3L));
        // Publishing is now live: the Integer event goes straight to its own executor, and the
        // Long event has no subscriber, so strings stays at two.
        assertTrue(busExecutor.tasks.isEmpty());
        ownExecutor.run();
        assertEquals(2, numbers.get(1));
        assertEquals(2, strings.size());
    }

    @Test
    public void lazyProviderBuildsOnceAcrossThreadsWhileFactoryBuildsEachTime() throws Exception {
        final AtomicInteger built = new AtomicInteger();
        // An empty container is enough, because the factory only checks that it is handed this
        // same instance.
        final ComponentContainer container = new ComponentContainer() {
        };
        ComponentFactory<Object> factory = new ComponentFactory<Object>() {
            @Override
            public Object create(ComponentContainer given) {
                assertSame(container, given);
                built.incrementAndGet();
                return new Object();
            }
        };
        Provider provider = FactoryProvider.of(factory, container);
        // FactoryProvider calls the factory on every get(), so two calls give two distinct objects
        // and built reaches 2.
        assertNotSame(provider.get(), provider.get());
        assertEquals(2, built.get());

        built.set(0);
        final Lazy<Object> lazy = new Lazy<Object>(factory, container);
        final Object[] seen = new Object[8];
        // All threads wait on this latch so that their get() calls start together and contend for
        // the first build.
        final CountDownLatch start = new CountDownLatch(1);
        Thread[] threads = new Thread[seen.length];
        for (int i = 0; i < threads.length; i++) {
            final int n = i;
            threads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        start.await();
                    } catch (InterruptedException e) {
                        // An interrupted thread leaves its slot null, which would fail the
                        // assertSame check below.
                        return;
                    }
                    seen[n] = lazy.get();
                }
            });
            threads[i].start();
        }
        start.countDown();
        for (Thread thread : threads) {
            thread.join();
        }
        // Eight concurrent callers caused exactly one factory call.
        assertEquals(1, built.get());
        for (Object value : seen) {
            assertSame(lazy.get(), value);
        }
    }
}

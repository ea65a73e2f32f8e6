package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.a.a;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The event bus o (held until a(), then live, each handler on its executor) and the providers q and r.
 */
public class ComponentsTest {
    /** An executor that keeps its tasks until run() is called. */
    private static final class Held implements Executor {
        final List<Runnable> tasks = new ArrayList<Runnable>();

        @Override
        public void execute(Runnable task) {
            tasks.add(task);
        }

        void run() {
            for (Runnable task : new ArrayList<Runnable>(tasks)) {
                task.run();
            }
            tasks.clear();
        }
    }

    private static com.google.firebase.a.b<Object> recorder(final List<Object> got) {
        return new com.google.firebase.a.b<Object>() {
            @Override
            public void a(a<Object> event) {
                got.add(event.b());
            }
        };
    }

    @Test
    public void busHoldsEventsUntilStartedThenDeliversOnEachHandlersExecutor() {
        Held busExecutor = new Held();
        Held ownExecutor = new Held();
        o bus = new o(busExecutor);
        List<Object> strings = new ArrayList<Object>();
        List<Object> numbers = new ArrayList<Object>();
        bus.a(String.class, recorder(strings));
        bus.a(Integer.class, ownExecutor, recorder(numbers));

        bus.a(new a<String>(String.class, "first"));
        bus.a(new a<Integer>(Integer.class, 1));
        bus.a(new a<String>(String.class, "second"));
        assertTrue(busExecutor.tasks.isEmpty() && ownExecutor.tasks.isEmpty());

        bus.a();
        assertEquals(2, busExecutor.tasks.size());
        assertEquals(1, ownExecutor.tasks.size());
        busExecutor.run();
        ownExecutor.run();
        assertEquals(2, strings.size());
        assertEquals("first", strings.get(0));
        assertEquals("second", strings.get(1));
        assertEquals(1, numbers.get(0));

        bus.a(new a<Integer>(Integer.class, 2));
        bus.a(new a<Long>(Long.class, 3L));
        assertTrue(busExecutor.tasks.isEmpty());
        ownExecutor.run();
        assertEquals(2, numbers.get(1));
        assertEquals(2, strings.size());
    }

    @Test
    public void lazyProviderBuildsOnceAcrossThreadsWhileFactoryBuildsEachTime() throws Exception {
        final AtomicInteger built = new AtomicInteger();
        final b container = new b() {
        };
        c<Object> component = new c<Object>() {
            @Override
            public Object a(b given) {
                assertSame(container, given);
                built.incrementAndGet();
                return new Object();
            }
        };
        com.google.firebase.b.a factory = r.a(component, container);
        assertNotSame(factory.a(), factory.a());
        assertEquals(2, built.get());

        built.set(0);
        final q<Object> lazy = new q<Object>(component, container);
        final Object[] seen = new Object[8];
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
                        return;
                    }
                    seen[n] = lazy.a();
                }
            });
            threads[i].start();
        }
        start.countDown();
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(1, built.get());
        for (Object value : seen) {
            assertSame(lazy.a(), value);
        }
    }
}

/*
 * Polls for messages every five seconds on a Handler, stores each fetched message through the DAO
 * and then passes the batch to registered listeners. start() rebuilds the DAO and session helper
 * on every call, but creates the Handler and runnable only once, so repeated calls never start a
 * second loop. Each cycle reschedules itself: in the background or without a token it just waits
 * another 5000 ms. Otherwise it launches a fetch and reschedules from the result callback, so this
 * loop keeps at most one fetch in flight.
 */
package com.evnera.ads;

import android.os.Handler;

import com.evnera.a.task.FetchMessagesTask;
import com.evnera.db2.MessageDao;
import com.evnera.model.message2.Message;
import com.evnera.util.app.CustomApplication;

import java.util.ArrayList;
import java.util.List;

public class ContentPoller {

    private static Handler handler;
    private static Runnable pollTask;
    private static MessageDao contentDb;
    private static UserSession sessionChecker;
    private static List<PollListener> listeners = new ArrayList<>();

    public static void start() {
        contentDb = new MessageDao(CustomApplication.appContext);
        sessionChecker = new UserSession();

        if (handler != null) return;

        handler = new Handler();
        pollTask = new Runnable() {
            @Override
            public void run() {
                if (!CustomApplication.isInForeground()) {
                    handler.postDelayed(pollTask, 5000);
                    return;
                }

                if (!sessionChecker.hasToken()) {
                    handler.postDelayed(pollTask, 5000);
                    return;
                }

                new FetchMessagesTask(CustomApplication.appContext, new FetchMessagesTask.MessagesListener() {
                    @Override
                    public void onResult(FetchMessagesTask.MessagesResult result) {
                        if (result.success) {
                            for (Message message : result.messages) {
                                contentDb.insertMessage(message);
                            }

                            // Iterating a copy lets a listener add or remove listeners inside
                            // onItemsReceived without a ConcurrentModificationException on the
                            // shared static list.
                            for (PollListener listener : new ArrayList<>(listeners)) {
                                if (listener != null) {
                                    listener.onItemsReceived(result.messages);
                                }
                            }
                        }
                        // Rescheduled whether or not the fetch succeeded, so a failed fetch just
                        // waits for the next five-second tick.
                        handler.postDelayed(pollTask, 5000);
                    }
                }).execute(new Long[0]);
            }
        };

        handler.post(pollTask);
    }

    public static void addListener(PollListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PollListener listener) {
        listeners.remove(listener);
    }

    public interface PollListener {
        void onItemsReceived(ArrayList<Message> items);
    }
}

/*
 * Fetches the unread footprint count from foot_print/get_unread_foot_print_count/ in the
 * background and wraps it with a success flag.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evnera.api.ApiClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class UnreadFootPrintCountLoader extends AsyncTaskLoader {
    public UnreadFootPrintCountLoader(Context context) {
        super(context);
    }

    private CountResult parseCount(String str) {
        try {
            // No "result" flag is checked here. Success means only that the reply parsed as an
            // object with an integer count.
            int count = new JSONObject(str).getInt("count");
            return new CountResult(true, count);
        } catch (Exception e) {
            e.printStackTrace();
            // An empty, malformed or count-less reply prints the stack trace and returns count 0
            // with success false.
            return new CountResult(false, 0);
        }
    }

    public CountResult fetchUnreadCount() {
        String str = ApiClient.postParams("foot_print/get_unread_foot_print_count/", new ArrayList<NameValuePair>(), getContext());
        return parseCount(str);
    }

    @Override
    public Object loadInBackground() {
        return fetchUnreadCount();
    }

    public class CountResult {
        public int count;
        public boolean success;

        public CountResult(boolean success, int count) {
            this.success = success;
            this.count = count;
        }
    }
}

/*
 * Downloads chat messages newer than the highest message id stored locally and delivers them to a
 * listener. The starting id is fixed when the task is built, so messages saved after construction
 * do not move it. fetch posts that id as minimum_messageid, parseMessages turns the returned JSON
 * array into Message objects, and deliverResult forwards the result on the main thread.
 */
package com.evnera.a.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evnera.api.ApiClient;
import com.evnera.db2.MessageDao;
import com.evnera.model.message2.Message;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FetchMessagesTask extends AsyncTask {

    private Long minimumMessageId;
    private Context context;
    private MessagesListener listener;

    public FetchMessagesTask(Context context, MessagesListener listener){
        this.context = context;
        // This reads the database on the constructing thread. A stored maximum of 41 makes the
        // request start from 42.
        long max = new MessageDao(context).getMaxMessageId();
        this.minimumMessageId = max + 1l;
        this.listener = listener;
    }

    public interface MessagesListener {
        void onResult(MessagesResult result);
    }

    public class MessagesResult {

        public boolean success;
        public ArrayList<Message> messages;

        public MessagesResult(boolean success, ArrayList<Message> messages) {
            this.success = success;
            this.messages = messages;
        }
    }

    /**
     * The reply must be a top-level JSON array. Entries for which Message.fromJson returns null
     * are skipped, so the list can be shorter than the array. An empty array gives success with an
     * empty list, and any exception discards the whole batch, giving success false with a null
     * list.
     */
    public MessagesResult parseMessages(String json){
        try{
            JSONArray array = new JSONArray(json);
            ArrayList<Message> messages = new ArrayList<Message>();
            for(int i=0;i<array.length();i++){
                JSONObject obj = array.getJSONObject(i);
                Message msg = Message.fromJson(obj);
                if(msg != null) {
                    messages.add(msg);
                }
            }

            return new MessagesResult(true, messages);

        }catch(Exception e){
        }
        return new MessagesResult(false, null);
    }

    protected MessagesResult fetch(Long... params){
        try{
            ArrayList<NameValuePair> paramPairs = new ArrayList<>();

            // The constructor always sets minimumMessageId, and the thrown exception is caught
            // below and turned into the failure result.
            if(minimumMessageId == null) throw new InvalidParameterException("minimumMessageid is null.");
            paramPairs.add(new BasicNameValuePair("minimum_messageid", minimumMessageId.toString()));

            String message = ApiClient.postParams("chat/all_messages", paramPairs, context);
            if(TextUtils.isEmpty(message)){
                return new MessagesResult(false, null);
            }
            return parseMessages(message);
        }catch(Exception e){
            //何もしない
        }
        return new MessagesResult(false, null);
    }


    /**
     * The listener must be non-null. messages is null whenever success is false.
     */
    protected void deliverResult(MessagesResult result){
        super.onPostExecute(result);
        listener.onResult(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) { return fetch(); }
    @Override
    protected void onPostExecute(Object result) { deliverResult((MessagesResult)result); }
}

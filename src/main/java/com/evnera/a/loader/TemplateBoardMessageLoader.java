/*
 * Downloads the template sentences for board messages. fetchTemplateBoardMessages posts with no
 * parameters, and parseSentences expects the reply to be a JSON array. Each item must wrap a
 * "TemplateBoardMessageSentence" object holding a "sentence" string.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evnera.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateBoardMessageLoader extends AsyncTaskLoader<TemplateBoardMessageLoader.TemplateBoardMessageResult> {

	public class TemplateBoardMessageResult {
		public boolean success;
		public List<String> sentences;

		public TemplateBoardMessageResult(boolean success, List<String> sentences) {
			this.success = success;
			this.sentences = sentences;
		}
	}

	public TemplateBoardMessageLoader(Context context) {
		super(context);
	}

	public TemplateBoardMessageResult fetchTemplateBoardMessages() {
		// Sent empty; the request takes no filters.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		String result = ApiClient.postParams("template_board_message/get_template_board_message/", params, getContext());
		return parseSentences(result);
	}

	private TemplateBoardMessageResult parseSentences(String result) {
		try {
			// A reply that is a JSON object rather than an array throws here and ends as a failed
			// result.
			JSONArray messageArray = new JSONArray(result);
			List<String> sentences = new ArrayList<String>();
			// For [{"TemplateBoardMessageSentence":{"sentence":"Hi"}}] this yields ["Hi"]; an item
			// lacking the wrapper or the sentence throws and drops the whole list, not just that
			// item.
			for (int i = 0; i < messageArray.length(); i++) {
				JSONObject json = messageArray.getJSONObject(i); 
				JSONObject messageJson = json.getJSONObject("TemplateBoardMessageSentence");
				String sentence = messageJson.getString("sentence");
				sentences.add(sentence);
			}

			return new TemplateBoardMessageResult(true, sentences);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// A failed fetch still returns a non-null empty list, so callers can iterate without a
		// null check.
		return new TemplateBoardMessageResult(false, new ArrayList<String>());
	}
	
	@Override
	public TemplateBoardMessageResult loadInBackground() {
		return fetchTemplateBoardMessages();
	}
}

/*
 * Fetches message templates from the server and lets the caller find and drop a template whose
 * type is 0. fetchTemplates posts a fixed project id, and parseTemplates turns each array item
 * into a MessageTemplate with MessageTemplate.fromJson. A failure at either stage returns success
 * false with a null list.
 */
package com.evnera.a.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evnera.api.ApiClient;
import com.evnera.data.model.MessageTemplate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class TemplateMessageLoader extends AsyncTaskLoader<TemplateMessageLoader.TemplateMessageResult> {

	public class TemplateMessageResult {
		public boolean success;
		public List<MessageTemplate> templates;

		public TemplateMessageResult(boolean success, List<MessageTemplate> templates) {
			this.success = success;
			this.templates = templates;
		}

		/**
		 * Scans in list order and returns at the first template whose type is 0.
		 */
		public boolean hasEmptyItem() {
			for (MessageTemplate template : this.templates) {
				if (template.type == 0) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Removes only the first type-0 template, so types [1, 0, 0] become [1, 0]; the break
		 * right after remove ends the for-each before its iterator advances over the changed list.
		 */
		public void removeEmptyItem() {
			for (MessageTemplate template : this.templates) {
				if (template.type == 0) {
					this.templates.remove(template);
					break;
				}
			}
		}
	}

	public TemplateMessageLoader(Context context) {
		super(context);
	}

	public TemplateMessageResult fetchTemplates() {
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("project_id", "1"));

			String result = ApiClient.postParams("data/template_messages/", params, getContext());
			return parseTemplates(result);
		}
		catch (Exception e) {
			return new TemplateMessageResult(false, null);
		}
	}

	private TemplateMessageResult parseTemplates(String result) {
		try {
			JSONArray messageArray = new JSONArray(result);
			List<MessageTemplate> templates = new ArrayList<MessageTemplate>();
			for (int i = 0; i < messageArray.length(); i++) {
				MessageTemplate template = MessageTemplate.fromJson(messageArray.getJSONObject(i));
				// A null from fromJson skips only that item, while a parse error discards the
				// whole list.
				if (template != null) {
					templates.add(template);
				}
			}

			return new TemplateMessageResult(true, templates);
		}
		catch (Exception e) {
			// The list is null here, so callers must check success before using templates or the
			// two helpers above.
			return new TemplateMessageResult(false, null);
		}
	}

	@Override
	public TemplateMessageResult loadInBackground() {
		return fetchTemplates();
	}
}

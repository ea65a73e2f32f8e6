/*
 * Represents a message template with its sentences. createDefault builds a local template of type
 * 0, named from a string resource, with id 0 and no sentences. fromJson builds templates of type 1
 * and links each parsed TemplateSentence back to its parent.
 */
package com.evnera.data.model;

import android.content.res.Resources;

import com.evnera.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageTemplate {
    public long id;
    public int type;
    public String name;

    public ArrayList<TemplateSentence> sentences;

    public static MessageTemplate createDefault(Resources resources) {
        MessageTemplate messageTemplate = new MessageTemplate();

        messageTemplate.name = resources.getString(R.string.dialog_template_message_wink);
        messageTemplate.type = 0;

        return messageTemplate;
    }

    public static MessageTemplate fromJson(JSONObject body) {
        try {
            MessageTemplate messageTemplate = new MessageTemplate();
            messageTemplate.id = body.getLong("id");
            messageTemplate.type = 1;
            messageTemplate.name = body.getString("name");

            // Without a sentences key the list stays null rather than empty.
            if (body.has("sentences")) {
                JSONArray sentencesJson = body.getJSONArray("sentences");
                ArrayList<TemplateSentence> templateSentences = new ArrayList<>();
                for (int i = 0; i < sentencesJson.length(); i++) {
                    TemplateSentence templateSentence =
                            TemplateSentence.fromJson(sentencesJson.getJSONObject(i));
                    // Sentences that fail to parse come back null and are skipped. A template
                    // listing three sentences where one lacks an id therefore keeps two.
                    if (templateSentence != null) {
                        templateSentence.template = messageTemplate;
                        templateSentences.add(templateSentence);
                    }
                }
                messageTemplate.sentences = templateSentences;
            }
            return messageTemplate;
        } catch (Exception e) {
            return null;
        }
    }
}

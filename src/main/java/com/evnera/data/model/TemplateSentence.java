/*
 * Holds one sentence of a message template. fromJson reads id and sentence, fixes type at 1, and
 * leaves template null for MessageTemplate.fromJson to set.
 */
package com.evnera.data.model;

import java.io.Serializable;

import org.json.JSONObject;

public class TemplateSentence implements Serializable {
    public Long id;
    public MessageTemplate template;
    public int type;
    public String sentence;

    public static TemplateSentence fromJson(JSONObject jsonObject) {
        TemplateSentence templateSentence;

        templateSentence = new TemplateSentence();

        try {
            templateSentence.id = jsonObject.getLong("id");
            templateSentence.sentence = jsonObject.getString("sentence");
            templateSentence.type = 1;
        } catch (Exception e) {
            // A missing id or sentence returns null, and MessageTemplate.fromJson skips that
            // entry.
            templateSentence = null;
        }

        return templateSentence;
    }

    @Override
    public String toString() {
        return sentence;
    }
}

/*
 * Pairs a conversation summary with a partner User. The copy constructor takes userId, hasUnread
 * and created from an existing summary and leaves user null.
 */
package com.evnera.data.model;

import com.evnera.model.conversation.ConversationSummary;

import java.util.Date;

public class Mail extends ConversationSummary {
    public User user;

    public Mail(ConversationSummary conversationSummary) {
        this(conversationSummary.userId, conversationSummary.hasUnread, conversationSummary.created, null);
    }

    public Mail(Long userId, boolean hasUnread, Date created, User partnerUser) {
        super(userId, hasUnread, created);
        this.user = partnerUser;
    }
}

/*
 * One conversation-list entry: the partner's id, whether any message is unread, and the latest
 * time.
 */
package com.evnera.model.conversation;

import java.util.Date;

public class ConversationSummary {
	public Long userId;
	public boolean hasUnread;
	public Date created;

	public ConversationSummary(Long userId, boolean hasUnread, Date created) {
		super();
		this.userId = userId;
		this.hasUnread = hasUnread;
		this.created = created;
	}


}

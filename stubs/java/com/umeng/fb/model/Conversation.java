package com.umeng.fb.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng feedback SDK's conversation, which no registry serves: the replies are
 * kept in memory and no developer reply ever arrives.
 */
public class Conversation {
    private final List<Reply> replies = new ArrayList<Reply>();

    public void addUserReply(String content) {
        replies.add(new Reply(content, Reply.TYPE_USER_REPLY));
    }

    public List<Reply> getReplyList() {
        return replies;
    }

    /**
     * Sends the replies and fetches the developer's: nothing to do here, where the replies stay in
     * the reply list and none comes back. The app passes no listener (null).
     */
    public void sync(Object listener) {
    }
}

package com.umeng.fb.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng feedback SDK's conversation, which no registry serves: the replies are
 * kept in memory and no developer reply ever arrives.
 */
public class Conversation {
    private final List<Reply> replies = new ArrayList<Reply>();
    /** Number of replies already passed through sync. */
    private int synced;

    public void addUserReply(String content) {
        replies.add(new Reply(content, Reply.TYPE_USER_REPLY));
    }

    public List<Reply> getReplyList() {
        return replies;
    }

    /**
     * Marks the replies added since the last sync as sent; they stay in the reply list. The
     * listener may be null.
     */
    public void sync(SyncListener listener) {
        List<Reply> sent = new ArrayList<Reply>(replies.subList(synced, replies.size()));
        synced = replies.size();
        if (listener != null) {
            listener.onReceiveDevReply(new ArrayList<Reply>());
            listener.onSendUserReply(sent);
        }
    }

    public interface SyncListener {
        void onReceiveDevReply(List<Reply> replies);

        void onSendUserReply(List<Reply> replies);
    }
}

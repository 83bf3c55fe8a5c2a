package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's send-message request, which no registry serves.
 */
public class SendMessageToWX {

    /**
     * Unlike the WeChat SDK's request, this one extends no base request class and has no argument
     * check.
     */
    public static class Req {
        /** Chat with a friend. */
        public static final int WXSceneSession = 0;
        /** Moments timeline. */
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}

package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's media message, which no registry serves.
 */
public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    /**
     * This field takes only the web page object, while in the WeChat SDK it takes any media object
     * type.
     */
    public WXWebpageObject mediaObject;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}

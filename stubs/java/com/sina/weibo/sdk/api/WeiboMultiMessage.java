package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Sina Weibo share SDK's message, which no registry serves.
 */
public class WeiboMultiMessage {
    public WebpageObject mediaObject;
    public ImageObject imageObject;
}

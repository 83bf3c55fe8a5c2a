package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Sina Weibo share SDK's response, which no registry serves: 0 ok, 1 cancelled,
 * 2 failed.
 */
public class BaseResponse {
    public int errCode;
    public String errMsg;
}

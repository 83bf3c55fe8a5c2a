package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the WeChat SDK's API handle, which no registry serves (see WXAPIFactory).
 */
public interface IWXAPI {
    /**
     * Only registerApp and sendReq are declared here, and sendReq takes this send-message request
     * rather than the SDK's base request type.
     */
    boolean registerApp(String appId);

    /** Returns whether WeChat took the request. */
    boolean sendReq(SendMessageToWX.Req req);
}

package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the WeChat SDK, which no registry serves: WeChat is never installed here, so
 * nothing registers and no request is taken.
 */
public class WXAPIFactory {

    /**
     * The context, app id and signature flag are all ignored here, while the WeChat SDK builds its
     * handle from them.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                return false;
            }
        };
    }
}

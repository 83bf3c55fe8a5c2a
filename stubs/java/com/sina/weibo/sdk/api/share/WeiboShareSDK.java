package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Sina Weibo share SDK, which no registry serves: no Weibo app is there, so
 * nothing registers, no request is taken and no response comes back.
 */
public class WeiboShareSDK {

    /**
     * Ignores both the context and the app key.
     */
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return false;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                return false;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                return false;
            }
        };
    }
}

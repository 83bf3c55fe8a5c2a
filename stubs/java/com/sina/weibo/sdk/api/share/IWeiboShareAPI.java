package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Sina Weibo share SDK's API handle, which no registry serves (see WeiboShareSDK).
 */
public interface IWeiboShareAPI {
    boolean registerApp();

    /** Returns whether the intent carried a Weibo response for the handler. */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

    /** Returns whether a Weibo app took the request. */
    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);
}

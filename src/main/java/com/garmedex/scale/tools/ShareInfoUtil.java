/*
 * Builds a WeChat web-page message with the app icon as its thumbnail, picks the timeline or the
 * chat scene from type, and sends it through a WeChat API object that is created and registered on
 * every call.
 */
package com.garmedex.scale.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garmedex.scale.R;
import com.garmedex.scale.bitmap.BitmapUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Shares a web page to WeChat, as MainActivity.shareToWeixin and FeedAdapter.shareToWeixin do.
 */
public class ShareInfoUtil {

	/**
	 * @param type 0 分享到朋友圈, 其它值分享给好友
	 * @param thumb 不使用, 缩略图总是应用图标 (DeviceDetailActivity 传 null)
	 */
	public static void shareToWeixin(int type, String url, String title, String description, Bitmap thumb,
			Context context) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		// The thumbnail is always decoded from the app icon resource on each share.
		Bitmap defaultBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.famille_icon);
		msg.thumbData = BitmapUtil.bmpToByteArray(defaultBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The timestamp makes each request's transaction distinct.
		req.transaction = "webpage" + String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Only 0 selects the timeline; any other value, e.g. 1, sends to a chat.
		if (type == 0) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}

		IWXAPI wxAPI = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
		// Registration runs before sendReq on every share, with the same app id used to create the
		// API object.
		wxAPI.registerApp("YOUR_WX_APP_ID");
		wxAPI.sendReq(req);
	}
}

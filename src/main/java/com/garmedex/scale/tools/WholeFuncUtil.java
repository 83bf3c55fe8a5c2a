/*
 * Turns a group into an SMS invitation. shareGroup packs the user's nickname and the group's
 * password and number into JSON and runs SetShareInfoTask through the hosting BaseActivity. On
 * success it appends the returned token to UrlFormat.share_url, gives that link to the listener
 * and then opens the SMS composer through gotoSendMsgPage. A loading dialog covers the request and
 * is dismissed before the result is read, whether it succeeded or failed. share_url must already
 * be set when the response arrives, because the link is share_url followed directly by the token.
 */
package com.garmedex.scale.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.imp.OnTaskImp2;
import com.garmedex.scale.imp.SetShareInfoTask;
import com.garmedex.scale.model.Group;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group invitations: an invite link from the share service, sent by SMS.
 */
public class WholeFuncUtil {

	/**
	 * Receives the finished invite link before the SMS page opens.
	 */
	public static interface OnFinishSetShareInfo {
		void setShareInfo(String url);
	}

	/**
	 * Opens the SMS composer with the invitation text and link. The context must be a BaseActivity.
	 */
	public static void gotoSendMsgPage(Context context, String url) {
		String text = UserInfoMrg.getInstance().getLoginInfo().getNickname() + "邀请您加入悦禾家庭群， 点击链接查看相关信息：" + url;
		// With no number after "smsto:", the user picks the recipient in the SMS app.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", text);
		((BaseActivity) context).startNewActivity(intent);
	}

	/**
	 * Registers the group's share info (type group_info) and, with the returned token, builds the
	 * invite link, hands it to the listener (may be null) and opens the SMS page. A failure is
	 * shown as a toast.
	 */
	public static void shareGroup(final Context context, Group group, final OnFinishSetShareInfo listener) {
		JSONObject json = new JSONObject();
		try {
			json.put("nickname", UserInfoMrg.getInstance().getLoginInfo().getNickname());
			json.put("password", group.getPassword());
			json.put("number", group.getNumber());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SetShareInfoTask task = new SetShareInfoTask(new OnTaskImp2() {

			@Override
			public void preLoading() {
				DialogMrg.getInstance().showLoadingDialog(context);
			}

			@Override
			public void doneLoading(Respond respond) {
				DialogMrg.getInstance().dismiss();
				// The "token" field is requested here; on success its data is the part appended to
				// share_url.
				ImpData data = JsonUtil.handleRepond(respond, "token");
				if (data.isSuccess()) {
					String url = UrlFormat.share_url + data.getData();
					// The listener runs before the SMS page is opened.
					if (listener != null) {
						listener.setShareInfo(url);
					}
					gotoSendMsgPage(context, url);
				} else {
					ToastUtil.show(data.getMsg());
				}
			}
		});
		((BaseActivity) context).runTask(task, json.toString());
	}
}

/*
 * Builds the form for every service call and hands it to HttpUtil, either as a plain post or as a
 * multipart upload with a bitmap and/or a recording. Each call copies the caller's fields into a
 * new map together with the logged-in user's UUID and token, so the caller's map is never changed.
 * Credentials are read from UserInfoMrg at call time, so a login or logout between calls takes
 * effect on the next request.
 */
package com.garmedex.scale.tools;

import android.graphics.Bitmap;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.LoginInfo;
import com.garmedex.scale.model.Respond;

import java.util.HashMap;
import java.util.Map;

/**
 * Service-style API calls: every request goes to the API root (HttpUtil.HOST) with the service
 * name in the form ("service" = "Module.Method"); the caller's credentials are added as the form
 * fields "UUID" and "token". Blocking: run it off the UI thread.
 */
public class UrlFormat {
	/** 邀请链接前缀 (以 "?token=" 结尾), 由 FamilleApplication 设置 */
	public static String share_url;
	/** 安装包下载地址, 由 FamilleApplication 设置 */
	public static String download_url;

	/**
	 * 带用户凭证的请求
	 */
	public static Respond post(Map<String, String> params) {
		// Both credentials are requested, but each is still left out while its stored value is
		// null or empty.
		return post(params, true, true);
	}

	/**
	 * @param withToken 是否加入当前用户的 token
	 * @param withUUID 是否加入当前用户的 UUID
	 */
	public static Respond post(Map<String, String> params, boolean withToken, boolean withUUID) {
		return HttpUtil.post("", withCredentials(params, withToken, withUUID), false);
	}

	/**
	 * 上传文件 (CDN.UploadFile): 图片 bitmap 和/或 录音文件 recordPath, 带用户凭证(已登录时)
	 */
	public static Respond post(Map<String, String> params, Bitmap bitmap, String recordPath) {
		// Uses the same credential merge as the plain post; HttpUtil.postWithFile adds the file
		// parts.
		return HttpUtil.postWithFile(HttpUtil.HOST, withCredentials(params, true, true), bitmap, recordPath);
	}

	/**
	 * A copy of params with the caller's UUID/token added (empty ones are left out, e.g. before
	 * login); a value the caller put itself is kept.
	 */
	private static Map<String, String> withCredentials(Map<String, String> params, boolean withToken, boolean withUUID) {
		// Credentials go in first and params are merged afterwards, so a "UUID" or "token" the
		// caller set overwrites the stored one.
		Map<String, String> map = new HashMap<String, String>();
		LoginInfo loginInfo = UserInfoMrg.getInstance().getLoginInfo();
		if (withUUID && loginInfo.getUUID() != null && !"".equals(loginInfo.getUUID())) {
			map.put("UUID", loginInfo.getUUID());
		}
		if (withToken && loginInfo.getToken() != null && !"".equals(loginInfo.getToken())) {
			map.put("token", loginInfo.getToken());
		}
		if (params != null) {
			map.putAll(params);
		}
		return map;
	}
}

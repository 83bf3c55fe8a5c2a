/*
 * Turns server JSON into app models and plain result flags. Server replies are read in one shape:
 * a Respond whose state 0 means the request went through, and whose data text holds ret. A ret of
 * 200 comes with a data object that carries code, msg and payload fields, and isRespondSuccss,
 * respond2List and handleRepond share these checks. The getString, getInt and getBoolean helpers
 * catch their own errors and fall back to "", -1 and false, so callers get defaults instead of
 * exceptions.
 */
package com.garmedex.scale.tools;

import com.garmedex.scale.model.FeedItem;
import com.garmedex.scale.model.Group;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Love;
import com.garmedex.scale.model.Photo;
import com.garmedex.scale.model.Respond;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析json字符串
 *
 */
public class JsonUtil {
	/**
	 * Never returns null. An element that throws while being read is printed and skipped, so the
	 * result can be shorter than the array.
	 */
	public static List<FeedItem> getFeedItems(JSONArray array) {
		List<FeedItem> result = new ArrayList<FeedItem>();
		if (array == null || array.length() == 0) {
			return result;
		}

		for (int i = 0; i < array.length(); i++) {
			FeedItem item = new FeedItem();
			try {
				JSONObject object = array.getJSONObject(i);
				item.setUid(getInt(object, "uid"));
				item.setDateline(getInt(object, "dateline"));
				item.setId(getInt(object, "id"));
				item.setIdtype(getString(object, "idtype"));
				item.setMessage(getString(object, "message"));
				item.setReplynum(getInt(object, "replynum"));
				item.setAvatar(getString(object, "avatar"));
				item.setMylove(getInt(object, "mylove"));
				item.setSoundurl(getString(object, "soundurl"));
				item.setLovenum(getInt(object, "lovenum"));
				item.setName(getString(object, "name"));
				item.setNote(getString(object, "note"));
				item.setUsername(getString(object, "username"));

				// list
				List<Photo> photoList = new ArrayList<Photo>();
				// An absent or null piclist leaves an empty list, so setPiclist never receives
				// null; lovelist below follows the same rule.
				if (!object.isNull("piclist")) {
					JSONArray picArray = object.getJSONArray("piclist");
					for (int j = 0; j < (picArray == null ? 0 : picArray.length()); j++) {
						Photo photo = new Photo();
						JSONObject photoObject = picArray.getJSONObject(j);
						photo.setPic(getString(photoObject, "pic"));
						photo.setWidth(getInt(photoObject, "width"));
						photo.setHeight(getInt(photoObject, "height"));

						photoList.add(photo);
					}
				}
				item.setPiclist(photoList);

				// love list
				List<Love> love_list = new ArrayList<Love>();
				if (!object.isNull("lovelist")) {
					JSONArray loveArray = object.getJSONArray("lovelist");
					for (int j = 0; j < (loveArray == null ? 0 : loveArray.length()); j++) {
						Love love = new Love();
						JSONObject loveObject = loveArray.getJSONObject(j);
						love.setUid(getInt(loveObject, "uid"));
						love.setAvatar(getString(loveObject, "avatar"));
						love.setName(getString(loveObject, "name"));

						love_list.add(love);
					}
				}
				item.setLovelist(love_list);

				result.add(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public static String getString(JSONObject object, String key) {
		String result = "";
		try {
			if (!object.isNull(key)) {
				result = object.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns -1 for a missing, null or unreadable value, so a stored -1 cannot be told apart from
	 * an absent one.
	 */
	public static int getInt(JSONObject object, String key) {
		int result = -1;
		try {
			if (!object.isNull(key)) {
				result = object.getInt(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static boolean getBoolean(JSONObject object, String key) {
		boolean result = false;
		try {
			if (!object.isNull(key)) {
				result = object.getBoolean(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * True only when state is 0, ret is 200 and data.code is 0. For example
	 * {"ret":200,"data":{"code":3}} gives false, and any parse error also gives false.
	 */
	public static boolean isRespondSuccss(Respond respond) {
		boolean result = false;
		if (respond != null && respond.getState() == 0) {
			// 保证网络正常访问
			try {
				JSONObject jsonObject = new JSONObject(respond.getData());
				if (!jsonObject.isNull("ret")
						&& jsonObject.getInt("ret") == 200) {
					// 保证服务器返回正常
					if (!jsonObject.isNull("data")) {
						jsonObject = jsonObject.getJSONObject("data");
						//code
						if(!jsonObject.isNull("code"))
						if(jsonObject.getInt("code") == 0){
							//success
							result = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns the key's text from the data object, or "" when data lacks the key. It returns null
	 * when the text does not parse or has no data object.
	 */
	public static String getValueOfKey(String data, String key) {
		String result = null;
		try {
			JSONObject jsonObject = new JSONObject(data);
			result = jsonObject.getJSONObject("data").optString(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static List<Group> getCacheGroupList() {
		List<Group> groupList = new ArrayList<Group>();
		try {
			// The cache file is read as a full server reply, so the groups are taken from
			// data.groups.
			String json = FileUtil.getTxtFromSD(FileUtil.GROUP_PATH
					+ FileUtil.GROUP_LIST_CACHE_NAME);
			if (json != null && !json.equals("")) {
				// If groups is absent, json becomes "", Gson yields null, and groupList stays
				// empty.
				json = getValueOfKey(json, "groups");

				Gson gson = new Gson();
				List<Group> cachedList = gson.fromJson(json,
						new TypeToken<List<Group>>() {
						}.getType());
				if (cachedList != null && cachedList.size() > 0) {
					groupList.addAll(cachedList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return groupList;
	}

	/**
	 * Never returns null: a failed check, a parse error or a missing groups field all end with an
	 * empty list.
	 */
	public static List<Group> respond2List(Respond respond) {
		List<Group> groupList = null;
		try {
			if (isRespondSuccss(respond)) {
				JSONObject jsonObject = new JSONObject(respond.getData());
				jsonObject = jsonObject.getJSONObject("data");
				Gson gson = new Gson();
				groupList = gson.fromJson(jsonObject.optString("groups"),
						new TypeToken<List<Group>>() {
						}.getType());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (groupList == null)
			groupList = new ArrayList<Group>();
		return groupList;
	}
	
	public static ImpData handleRepond(Respond respond){
		// A null key skips the payload step, so the result carries only code, success and msg.
		return handleRepond(respond, null);
	}
	
	public static ImpData handleRepond(Respond respond,String key) {
		ImpData data = new ImpData();
		// On ret 200 the code, success flag, msg ("" when absent) and key payload are copied from
		// data. On any other ret, ret and msg come from the top level. A failed request gives
		// success false and a fixed network error message. A parse error keeps whatever was set
		// before it.
		if (respond != null && respond.getState() == 0) {
			// 保证网络正常访问
			try {
				JSONObject jsonObject = new JSONObject(respond.getData());
				if (!jsonObject.isNull("ret")
						&& jsonObject.getInt("ret") == 200) {
					// 保证服务器返回正常
					jsonObject = jsonObject.getJSONObject("data");
					//code
					if(!jsonObject.isNull("code")){
						data.setCode(jsonObject.getInt("code"));
						if(data.getCode() == 0){
							//success
							data.setSuccess(true);
						}
					}
					// msg
					if (!jsonObject.isNull("msg")) {
						data.setMsg(jsonObject.getString("msg"));
					} else {
						data.setMsg("");
					}
					// data
					if (key != null) {
						if (!jsonObject.isNull(key)) {
							// The payload is kept as text; a nested object or array arrives as its
							// JSON string for the caller to parse.
							data.setData(jsonObject.optString(key, ""));
						}
					}
				} else {
					if (!jsonObject.isNull("ret")) {
						// optInt falls back to -1 when ret is not a number.
						data.setRet(jsonObject.optInt("ret", -1));
					}
					if (!jsonObject.isNull("msg")) {
						data.setMsg(jsonObject.getString("msg"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			data.setSuccess(false);
			data.setMsg("网络连接错误，请检查网络！");
		}
		return data;
	}
}

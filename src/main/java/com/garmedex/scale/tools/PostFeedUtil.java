/*
 * Publishes a post made of a message, target groups, pictures and an optional sound recording.
 * Callers fill the fields through the setters and then call runPostFeedTask, which hands an
 * UploadDataTask to the hosting BaseActivity. Before the background step the task may show a
 * notification and broadcast a local preview item. The background step uploads each picture and
 * the sound with CDN.UploadFile, then sends Feed.PostFeed with the returned URLs. Afterwards it
 * broadcasts the new feed_id when a preview was inserted, and reports the outcome by notification
 * unless fromScalePage is set. picList and group_ids are read without null checks, so they must be
 * set first.
 */
package com.garmedex.scale.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Audio;
import com.garmedex.scale.model.FeedItem;
import com.garmedex.scale.model.LoginInfo;
import com.garmedex.scale.model.Photo;
import com.garmedex.scale.model.PhotoInfo;
import com.garmedex.scale.model.Respond;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostFeedUtil {
	/**
	 * Disk cache keys are this prefix plus the bitmap's index, for example scale_result_bitmap_0.
	 */
	public static final String SCALE_RESULT_BITMAP_PREFIX = "scale_result_bitmap_";
	/**
	 * Must be a BaseActivity, because runPostFeedTask casts it; it also sends the broadcasts.
	 */
	private Context mContext;

	private String group_ids;
	private String group_id_feed;// fragment对应的group_id
	private String message;
	private List<PhotoInfo> picList;
	private int soundtime;
	private String fileName;
	/**
	 * When true, notifications are skipped, pictures load through ImageLoader from getPath_file,
	 * and the sound upload is skipped.
	 */
	private boolean fromScalePage;
	private List<Bitmap> bitmapList;
	private String type_struct;

	public PostFeedUtil(Context mContext) {
		super();
		this.mContext = mContext;
	}

	/**
	 * A context that is not a BaseActivity throws ClassCastException here; doInBackground ignores
	 * the "" argument.
	 */
	public void runPostFeedTask() {
		((BaseActivity) mContext).runTask(new UploadDataTask(), "");
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPicList(List<PhotoInfo> picList) {
		this.picList = picList;
	}

	public void setSoundtime(int soundtime) {
		this.soundtime = soundtime;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setGroup_id_feed(String group_id_feed) {
		this.group_id_feed = group_id_feed;
	}

	public void sendUploadNotification(int icon, String message,
			boolean isAutoCancel) {
		UIUtil.sendUploadNotification(mContext, icon, message, isAutoCancel);
	}

	public void setGroup_ids(String group_ids) {
		this.group_ids = group_ids;
	}

	public void setFromScalePage(boolean fromScalePage) {
		this.fromScalePage = fromScalePage;
	}

	/**
	 * Creates the list on first use, so callers never get null.
	 */
	public List<Bitmap> getBitmapList() {
		if (bitmapList == null)
			bitmapList = new ArrayList<Bitmap>();
		return bitmapList;
	}

	public void setBitmapList(List<Bitmap> bitmapList) {
		this.bitmapList = bitmapList;
	}

	/**
	 * Returns "" when unset, so the type_struct request parameter is never null.
	 */
	public String getType_struct() {
		if (type_struct == null)
			type_struct = "";
		return type_struct;
	}

	public void setType_struct(String type_struct) {
		this.type_struct = type_struct;
	}

	public class UploadDataTask extends AsyncTask<String, Void, Respond> {

		/**
		 * Set only when onPreExecute broadcast a preview item; onPostExecute sends post_success
		 * only in that case.
		 */
		private boolean insertFeed;

		/**
		 * Every bitmap is written to the ImageLoader disk cache under SCALE_RESULT_BITMAP_PREFIX plus
		 * its index. The old entry under that key is removed first, then the bitmap is recycled.
		 * Bitmaps in the list cannot be drawn after this call.
		 */
		private FeedItem getScaleFeedItem() {
			FeedItem item = new FeedItem();
			// -1 is a placeholder; the server's feed_id is only known in onPostExecute.
			item.setFeed_id(-1);
			item.setDateline(System.currentTimeMillis() / 1000);
			item.setMessage(PostFeedUtil.this.message);
			item.setComments_num(0);
			List<Bitmap> scale_bitmap_list = getBitmapList();
			item.setPics_num(scale_bitmap_list.size());
			List<Photo> photo_list = new ArrayList<Photo>();
			// getBitmapList above has already created the list, so reading the field directly
			// cannot hit null.
			for (int i = 0; i < bitmapList.size(); i++) {
				Bitmap bitmap = bitmapList.get(i);
				Photo photo = new Photo();
				String key = SCALE_RESULT_BITMAP_PREFIX + i;
				// The URL is the disk cache key, not a path or web address.
				photo.setUrl(key);
				photo.setWidth(bitmap.getWidth());
				photo.setHeight(bitmap.getHeight());
				// save bitmap to disk
				try{
					ImageLoader.getInstance().getDiskCache().remove(key);
					ImageLoader.getInstance().getDiskCache().save(key, bitmap);
					bitmap.recycle();
				}catch(Exception e){
					e.printStackTrace();
				}
				photo_list.add(photo);
			}
			item.setPic_list(photo_list);
			item.setSounds_num(0);
			item.setSounds(new ArrayList<Audio>());
			item.setGroup_ids(group_ids);

			LoginInfo info = UserInfoMrg.getInstance().getLoginInfo();
			item.setAvatar(info.getAvatar());
			item.setNickname(info.getNickname());
			item.setUUID(info.getUUID());
			item.setAlias("");
			item.setIs_my_love(false);
			return item;
		}

		/**
		 * Builds the preview from local files. Only the first picture gets a width and height,
		 * read from its file; the others keep Photo defaults.
		 */
		private FeedItem getPhotoFeedItem() {
			FeedItem item = new FeedItem();
			item.setFeed_id(-1);
			item.setDateline(System.currentTimeMillis() / 1000);
			item.setMessage(PostFeedUtil.this.message);
			item.setComments_num(0);
			item.setPics_num(picList.size());
			List<Photo> photo_list = new ArrayList<Photo>();
			for (int i = 0; i < picList.size(); i++) {
				PhotoInfo picInfo = picList.get(i);
				Photo photo = new Photo();
				if (picInfo != null)
					photo.setUrl(picInfo.getPath_file());
				if (i == 0 && picInfo != null
						&& picInfo.getPath_absolute() != null) {
					// 获取照片的宽度及高度
					BitmapFactory.Options options = new BitmapFactory.Options();
					// 不加载图片到内存, 仅获得图片宽高
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(picInfo.getPath_absolute(), options);

					int degree = BitmapUtil.getPicRotate(picInfo
							.getPath_absolute());
					// 旋转90或270度后宽高互换
					if (degree == 90 || degree == 270) {
						photo.setWidth(options.outHeight);
						photo.setHeight(options.outWidth);
					} else {
						photo.setWidth(options.outWidth);
						photo.setHeight(options.outHeight);
					}
				}
				photo_list.add(photo);
			}
			item.setPic_list(photo_list);

			// The sound entry points at the local file under SOUND_PATH and is added only when
			// fileName is non-empty.
			if (fileName != null && !fileName.equals("")) {
				List<Audio> sound_list = new ArrayList<Audio>();
				Audio audio = new Audio();
				audio.setTotal_time(soundtime);
				audio.setUrl(FileUtil.SOUND_PATH + fileName);
				sound_list.add(audio);
				item.setSounds_num(1);
				item.setSounds(sound_list);
			} else {
				item.setSounds_num(0);
				item.setSounds(new ArrayList<Audio>());
			}
			item.setGroup_ids(group_ids);

			LoginInfo info = UserInfoMrg.getInstance().getLoginInfo();
			item.setAvatar(info.getAvatar());
			item.setNickname(info.getNickname());
			item.setUUID(info.getUUID());
			item.setAlias("");
			item.setIs_my_love(false);
			return item;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!fromScalePage) {
				sendUploadNotification(R.drawable.icon_upload, "发送中...", false);
			}

			// insert item
			if (group_id_feed == null || group_id_feed.equals("")
					|| group_ids.contains(group_id_feed)) {
				Intent intent = new Intent();
				intent.setAction("add_post_item");
				// getPhotoFeedItem reads picList, so picList must be set even for scale-page
				// posts.
				intent.putExtra("item", getPhotoFeedItem());
				mContext.sendBroadcast(intent);
				insertFeed = true;
			}
		}

		@Override
		protected Respond doInBackground(String... params) {
			Respond respond_result = null;

			// json
			JSONArray pic_array = new JSONArray();
			// Pictures upload one at a time. A failed upload still adds an entry with an empty
			// URL, so pic_array has one entry per picList element.
			for (int i = 0; i < picList.size(); i++) {
				PhotoInfo picInfo = picList.get(i);
				String filePath = "";
				if (picInfo != null)
					filePath = picInfo.getPath_absolute();
				Bitmap bitmap = null;
				// This branch dereferences picInfo directly and reads getPath_file; the other
				// branch uses getPath_absolute through handleUploadBm.
				if (fromScalePage) {
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.bitmapConfig(Bitmap.Config.ARGB_8888)
							.cacheInMemory(false).cacheOnDisk(false).build();
					bitmap = ImageLoader.getInstance().loadImageSync(
							picInfo.getPath_file(), options);
				} else {
					bitmap = BitmapUtil.handleUploadBm(filePath);
				}
				if (bitmap == null) {
					System.out.println("第" + i + "张：null" + ";path:" + filePath);
				} else {
					System.out.println("第" + i + "张：w / h = "
							+ bitmap.getWidth() + "/" + bitmap.getHeight());
				}
				
				Map<String, String> pic_map = new HashMap<String, String>();
				pic_map.put("service", "CDN.UploadFile");
				Respond respond = UrlFormat.post(pic_map, bitmap, null);
				String url_result = "";
				if (JsonUtil.isRespondSuccss(respond)) {
					try {
						JSONObject jsonObject = new JSONObject(
								respond.getData());
						jsonObject = jsonObject.getJSONObject("data");
						url_result = jsonObject.getString("url");
						System.out.println("上传成功的url：" + jsonObject.getString("url"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (url_result == null)
					url_result = "";

				JSONObject picJson = new JSONObject();
				try {
					picJson.put("url", url_result);
					// 480 is used for any side that is not positive, and for both sides when the
					// picture did not load.
					if (bitmap != null && bitmap.getWidth() > 0) {
						picJson.put("width", bitmap.getWidth());
					}else{
						picJson.put("width", 480);
					}
					if (bitmap != null && bitmap.getHeight() > 0) {
						picJson.put("height", bitmap.getHeight());
					}else{
						picJson.put("height", 480);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				pic_array.put(picJson);

				// Recycled only after both the upload and the size read, which are the last uses
				// of this bitmap.
				if (bitmap != null)
					bitmap.recycle();
			}

			JSONArray sound_array = new JSONArray();
			if (!fromScalePage) {
				// The sound is sent only with at least one picture; soundtime goes as a float
				// string, so 12 becomes "12.0".
				if (picList.size() > 0 && fileName != null && !fileName.equals("")) {
					Map<String, String> sound_map = new HashMap<String, String>();
					sound_map.put("service", "CDN.UploadFile");
					sound_map.put("soundtime", "" + (float)soundtime);
					Respond respond = UrlFormat.post(sound_map, null,
							FileUtil.SOUND_PATH + fileName);
					JSONObject soundJson = new JSONObject();
					if (JsonUtil.isRespondSuccss(respond)) {
						try {
							JSONObject jsonObject = new JSONObject(
									respond.getData());
							jsonObject = jsonObject.getJSONObject("data");
							String soundUrl = jsonObject.getString("url");
							System.out.println("上传声音的url：" + soundUrl);
							soundJson.put("url", soundUrl);
							soundJson.put("time", soundtime);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// A failed sound upload still adds an empty object, so sounds becomes [{}]
					// rather than [].
					sound_array.put(soundJson);
				}
			}

			// The final post combines all uploaded URLs; type is fixed to "photo".
			try {
				Map<String, String> upload_map = new HashMap<String, String>();
				upload_map.put("service", "Feed.PostFeed");
				upload_map.put("message", message);
				upload_map.put("group_ids", group_ids);
				upload_map.put("pics", pic_array.toString());
				upload_map.put("sounds", sound_array.toString());
				upload_map.put("type", "photo");
				upload_map.put("type_struct", getType_struct());
				respond_result = UrlFormat.post(upload_map);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Stays null if building or sending the final post threw; onPostExecute treats that as
			// a failure.
			return respond_result;
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);

			boolean isFailure = true;
			if (JsonUtil.isRespondSuccss(result)) {
				try {
					JSONObject jsonObject = new JSONObject(result.getData());
					jsonObject = jsonObject.getJSONObject("data");
					// isFailure is cleared before feed_id is read, so a reply without feed_id
					// still counts as success but sends no post_success broadcast.
					isFailure = false;
					if (insertFeed) {
						int feed_id = jsonObject.getInt("feed_id");
						Intent intent = new Intent();
						intent.setAction("post_success");
						intent.putExtra("feed_id", feed_id);

						mContext.sendBroadcast(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (result != null && result.getState() == 1) {
				}
			}
			// Scale-page posts get no outcome notification, matching onPreExecute.
			if (!fromScalePage) {
				if (isFailure) {
					sendUploadNotification(R.drawable.icon_upload, "发布失败", true);
				} else {
					sendUploadNotification(R.drawable.icon_ok, "发布成功", true);
				}
			}
		}
	}

}

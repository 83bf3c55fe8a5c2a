/*
 * Builds and sends a post to one or more chosen groups. A post holds photos, optional text and an
 * optional press-and-hold voice clip. initData reads preselected group ids and opens AlbumActivity
 * at once; its result is appended to picList, which setPicUI mirrors into nine thumbnail slots and
 * two add buttons, and a broadcast can remove an entry by index. The post button checks for
 * content and calls showView; the group list and btOk live in windowView, built by
 * initWindowLayout and initWindowFun from a cached or freshly loaded list. btOk saves the chosen
 * ids and starts UploadDataTask, which may broadcast a local placeholder feed item, uploads the
 * photos and the sound, posts the feed and reports through notifications and a post_success
 * broadcast. picList, fileName, soundtime, list and the recording flags are shared by these steps,
 * while background loops poll recording, progress and isFinish.
 */
package com.garmedex.scale;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.adapter.SelectGroupAdapter;
import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.imp.GetGroupListTask;
import com.garmedex.scale.imp.OnTaskImp2;
import com.garmedex.scale.model.Audio;
import com.garmedex.scale.model.FeedItem;
import com.garmedex.scale.model.Group;
import com.garmedex.scale.model.LoginInfo;
import com.garmedex.scale.model.Photo;
import com.garmedex.scale.model.PhotoInfo;
import com.garmedex.scale.model.PhotoSelectedSerializable;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.recorder.SoundPlayButton;
import com.garmedex.scale.recorder.SoundPlayer;
import com.garmedex.scale.recorder.SoundRecorder;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.tools.FontManager;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.RTPullListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the main screen's buttons and for btOk in the group window,
 * dispatching on view id in onClick.
 */
public class PostActivity extends BlurWindowActivity implements View.OnClickListener {
	/**
	 * Broadcast action heard while the activity lives; its int extra "item" is the picList index
	 * to drop.
	 */
	public static final String ACTION_DELETE_PHOTO = "delete_photo";
	private RelativeLayout rlDraw;
	private ImageView ivLevel;
	private ImageView ivDeleteIcon;
	private TextView tvSlide;
	private EditText etContent;
	private ImageView[] ivPic;
	private Button btAddimg_1, btAddimg_2;
	/**
	 * Kept equal to picList.size() by setPicUI and passed to AlbumActivity as "count".
	 */
	private int count;
	private RelativeLayout rlRecord;
	private TextView tvIcon;
	/**
	 * Screen position of tvIcon, read on the first ACTION_DOWN and reused for the hit test and the
	 * slide-up cancel threshold.
	 */
	private int[] iconLocation;
	/**
	 * True from the press that starts recording until release; both polling loops, ACTION_MOVE and
	 * ACTION_UP check it.
	 */
	private boolean recording;
	private SoundRecorder recorder;
	/**
	 * Name of the last recording inside FileUtil.SOUND_PATH; null before any recording and ""
	 * after the delete dialog, and both count as no sound for the upload and the placeholder item.
	 */
	private String fileName;
	private TextView tvTips;
	/**
	 * Set while the finger is slid far enough above the icon during recording; ACTION_UP then
	 * discards the clip and resets it.
	 */
	private boolean cancelRecord;
	private SoundPlayButton playOrPause;
	private SoundPlayer soundPlayer = new SoundPlayer();
	private ImageButton ibDelete;
	private boolean isFinish;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinish ends the playback progress loop on executorService; the receiver removed here
		// is the one registered in initData.
		soundPlayer.stop();
		soundPlayer.release();
		isFinish = true;
		unregisterReceiver(receiver);
	}

	/**
	 * Thumbnail ids in slot order, so slot i shows picList entry i; slots 0 to 5 form the first
	 * row and 6 to 8 the second.
	 */
	private static final int[] resID = { R.id.ivPic_0, R.id.ivPic_1, R.id.ivPic_2, R.id.ivPic_3, R.id.ivPic_4,
			R.id.ivPic_5, R.id.ivPic_6, R.id.ivPic_7, R.id.ivPic_8 };
	private List<PhotoInfo> picList = new ArrayList<PhotoInfo>();

	/**
	 * Opens ImagePagerActivity at the tapped slot with the paths of every picked photo.
	 */
	private class IvPicClickListener implements View.OnClickListener {
		private int index;

		public IvPicClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			ArrayList<String> paths = new ArrayList<String>();
			for (int i = 0; i < picList.size(); i++) {
				PhotoInfo info = picList.get(i);
				if (info != null && info.getPath_file() != null) {
					paths.add(info.getPath_file());
				} else {
					// An empty string keeps the list aligned with slot indexes, so image_index
					// still points at the tapped photo.
					paths.add("");
				}
			}
			Intent intent = new Intent(getContext(), ImagePagerActivity.class);
			intent.putExtra("image_big_urls", paths);
			intent.putExtra("image_index", index);
			intent.putExtra("needBar", true);
			startActivity(intent);
		}
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_post);
		FontManager.changeFonts(FontManager.getContentView(PostActivity.this), PostActivity.this, getTypeface());

		rlDraw = (RelativeLayout) findViewById(R.id.rlDraw);
		ivLevel = (ImageView) findViewById(R.id.ivLevel);
		ivDeleteIcon = (ImageView) findViewById(R.id.ivDeleteIcon);
		tvSlide = (TextView) findViewById(R.id.tvSlide);
		etContent = (EditText) findViewById(R.id.etContent);
		findViewById(R.id.btClose).setOnClickListener(this);
		findViewById(R.id.btPost).setOnClickListener(this);

		ivPic = new ImageView[9];
		for (int i = 0; i < resID.length; i++) {
			ivPic[i] = (ImageView) findViewById(resID[i]);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivPic[i].getLayoutParams();
			// Slots 0 and 6 start a row and get the outer left margin; every slot gets a right
			// margin of 10 and a square THUMBNAIL_WIDTH size.
			if (i == 0 || i == 6) {
				params.leftMargin = 10;
			}
			params.rightMargin = 10;
			params.width = params.height = THUMBNAIL_WIDTH;
			ivPic[i].setLayoutParams(params);
			ivPic[i].setOnClickListener(new IvPicClickListener(i));
		}
		btAddimg_1 = (Button) findViewById(R.id.btAddimg_1);
		btAddimg_1.setOnClickListener(this);
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) btAddimg_1.getLayoutParams();
		params1.width = params1.height = THUMBNAIL_WIDTH;
		params1.leftMargin = 10;
		btAddimg_1.setLayoutParams(params1);
		btAddimg_2 = (Button) findViewById(R.id.btAddimg_2);
		btAddimg_2.setOnClickListener(this);
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) btAddimg_2.getLayoutParams();
		params2.width = params2.height = THUMBNAIL_WIDTH;
		params2.leftMargin = 10;
		btAddimg_2.setLayoutParams(params2);

		rlRecord = (RelativeLayout) findViewById(R.id.rlRecord);
		tvIcon = (TextView) findViewById(R.id.tvIcon);
		// Recording is driven by touches on the whole rlRecord area; recorderListener checks that
		// the press landed on tvIcon.
		rlRecord.setOnTouchListener(recorderListener);
		// Turns a release on the icon into a click and returns false, so this listener does not
		// consume the event and the view's default touch handling still runs.
		tvIcon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					v.performClick();
					break;
				}
				return false;
			}
		});
		playOrPause = (SoundPlayButton) findViewById(R.id.playOrPause);
		playOrPause.setOnClickListener(this);
		tvTips = (TextView) findViewById(R.id.tvTips);
		ibDelete = (ImageButton) findViewById(R.id.ibDelele);
		ibDelete.setOnClickListener(this);
	}

	@Override
	public void changeFont() {
	}

	@Override
	public void initData() {
		// The receiver is registered first so deletions are heard for the activity's whole life,
		// and the recorder exists before any touch can start one.
		register();
		recorder = new SoundRecorder();
		Intent it = getIntent();
		// From DeviceDetailActivity, flagged by an extra named after that class, the group_id
		// extra preselects one group. Otherwise the comma list saved as selected_ids by btOk is
		// reused: "12,34" gives 12 and 34, and any non-integer entry is skipped.
		if (it.getBooleanExtra(DeviceDetailActivity.class.getSimpleName(), false)) {
			selectedGroupIds.add(it.getIntExtra("group_id", 0));
			System.out.println("群ID--->" + it.getIntExtra("group_id", 0));
		} else {
			String ids = UserInfoMrg.getInstance().getString("selected_ids", "");
			if (!ids.equals("")) {
				System.out.println("群iD--->" + ids);
				String[] tmp = ids.split(",");
				if (tmp != null) {
					for (int i = 0; i < tmp.length; i++) {
						try {
							selectedGroupIds.add(Integer.parseInt(tmp[i]));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// The picker opens with count still 0; cancelling it before any photo is chosen closes
		// this screen in onActivityResult.
		Intent intent = new Intent(getContext(), AlbumActivity.class);
		intent.putExtra("count", count);
		startActivityForResult(intent, REQUESTCODE_ALBUM);
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}

	/**
	 * 注册广播接收器
	 */
	private void register() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_DELETE_PHOTO);
		registerReceiver(receiver, intentFilter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_DELETE_PHOTO)) {
				// A missing extra gives -1, and any index outside picList is ignored.
				int item = intent.getIntExtra("item", -1);
				if (item > -1 && item < picList.size()) {
					picList.remove(item);
					setPicUI();
				}
			}
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btPost:
			// A post needs a photo or some text; a voice clip alone does not pass, and
			// doInBackground uploads the sound only alongside photos.
			if (picList.size() == 0 && etContent.getEditableText().toString().equals("")) {
				showToast("至少说点什么吧...");
				return;
			}
			UIUtil.hideKeyboard(getContext(), etContent);
			showView();
			break;
		case R.id.playOrPause:
			// The selected state is a busy flag: a click while it is set returns at once, and each
			// branch below clears it when done.
			if (!playOrPause.isSelected()) {
				playOrPause.setSelected(true);
			} else {
				return;
			}
			if (fileName == null) {
				playOrPause.setSelected(false);
				return;
			}
			// The tag tracks playback: "play" pauses, "pause" resumes, and null or "stop" loads
			// the file and starts from the beginning.
			if (playOrPause.getTag() != null && playOrPause.getTag().equals("play")) {
				if (soundPlayer.isPlaying()) {
					soundPlayer.pause();
				}
				playOrPause.setImageResource(R.drawable.selector_sound_play);
				playOrPause.setTag("pause");
				playOrPause.setSelected(false);
			} else if (playOrPause.getTag() != null && playOrPause.getTag().equals("pause")) {
				if (!soundPlayer.isPlaying()) {
					soundPlayer.continuePlay();
				}
				playOrPause.setTag("play");
				playOrPause.setImageResource(R.drawable.selector_sound_pause);
				playOrPause.setSelected(false);
			} else {
				playOrPause.setTag("play");
				playOrPause.setImageResource(R.drawable.selector_sound_pause);
				soundPlayer.setData(FileUtil.SOUND_PATH + fileName);
				soundPlayer.start(new SoundPlayer.PlayImp() {
					@Override
					public void run() {
						int length = soundPlayer.getDuration();
						// Progress is drawn in 200 steps over 97% of the clip: a 10000 ms clip
						// gives 10000 * 97 / 100 / 200 = 48 ms per step.
						long stepMillis = length * 97L / 100L / 200L;
						executorService.submit(new Runnable() {
							public void run() {
								progress = 0;
								// Steps advance only while the player is not paused, so pausing
								// freezes the ring. The loop ends after step 200 or once the
								// activity is destroyed, then resets the ring.
								while (progress <= 200 && !isFinish) {
									if (!soundPlayer.isPause()) {
										progress++;
										playOrPause.setProgress(progress);
									}
									try {
										Thread.sleep(stepMillis);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								playOrPause.setProgress(0);
							}
						});
						playOrPause.setSelected(false);
					}

					@Override
					public void finish() {
						playOrPause.setImageResource(R.drawable.selector_sound_play);
						playOrPause.setTag("stop");
						playOrPause.setSelected(false);
					}
				});
			}
			break;
		case R.id.ibDelele:
			DialogMrg.getInstance().showConfirmDialog(getContext(), "确定删除录音？", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clears the whole sound folder, then restores the press-to-talk state.
					FileUtil.deleteFolder(FileUtil.SOUND_PATH, false);
					fileName = "";
					ibDelete.setVisibility(View.GONE);
					tvTips.setText("按住 说话");
					tvTips.setTextColor(getResources().getColor(R.color.gray_70));
					tvIcon.setVisibility(View.VISIBLE);
					playOrPause.setVisibility(View.GONE);
					playOrPause.setImageResource(R.drawable.selector_sound_play);
					playOrPause.setTag("stop");
				}
			});
			break;
		case R.id.btClose:
			finishThisActivity();
			break;
		case R.id.btAddimg_1:
		case R.id.btAddimg_2:
			Intent intent = new Intent(getContext(), AlbumActivity.class);
			intent.putExtra("count", count);
			startActivityForResult(intent, REQUESTCODE_ALBUM);
			break;
		case R.id.btOk:
			// btOk is selected only while refreshBtOK found a chosen group, so clicks with none
			// chosen do nothing.
			if (btOk.isSelected()) {
				hideView();
				String ids = "";
				// Joins chosen ids with commas and trims the last one, so groups 5 and 9 give
				// "5,9"; initData reads it back next time.
				for (int i = 0; i < list.size(); i++) {
					Group group = list.get(i);
					if (group.isSelect()) {
						ids += group.getGroup_id() + ",";
					}
				}
				if (ids.endsWith(",")) {
					ids = ids.substring(0, ids.length() - 1);
				}
				UserInfoMrg.getInstance().saveString("selected_ids", ids);
				runTask(new UploadDataTask(), "");

				// The activity finishes 200 ms after the task starts; the task reports through
				// notifications and broadcasts.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						finishThisActivity();
					}
				}, 200);
			}
			break;
		}
	}

	/**
	 * Posts in the background after groups are confirmed; its string parameter is not read, and it
	 * takes text, photos and sound from the activity's fields.
	 */
	public class UploadDataTask extends AsyncTask<String, Void, Respond> {
		/**
		 * Set when the placeholder was broadcast, so onPostExecute follows it with post_success.
		 */
		private boolean insertFeed;
		private String group_ids = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			sendUploadNotification(R.drawable.icon_upload, "发送中...", false);

			// group_ids must be built before getPostFeedItem runs, because the placeholder copies
			// it; chosen groups 3 and 8 give "3,8".
			List<Group> selectedList = new ArrayList<Group>();
			for (int i = 0; i < list.size(); i++) {
				Group group = list.get(i);
				if (group.isSelect()) {
					selectedList.add(group);
				}
			}

			for (int i = 0; i < selectedList.size(); i++) {
				Group group = selectedList.get(i);
				if (i == selectedList.size() - 1) {
					group_ids += group.getGroup_id();
				} else {
					group_ids += group.getGroup_id() + ",";
				}
			}
			String group_id_feed = getIntent().getStringExtra("group_id");
			System.out.println(group_id_feed + "---" + group_ids);
			// The placeholder is added when the intent carries no group_id string, or when that
			// string appears in this post's joined ids.
			if (group_id_feed == null || group_id_feed.equals("") || group_ids.contains(group_id_feed)) {
				Intent intent = new Intent();
				intent.setAction("add_post_item");
				intent.putExtra("item", getPostFeedItem());
				sendBroadcast(intent);

				insertFeed = true;
			}
		}

		/**
		 * Uploads each photo, then the sound, through CDN.UploadFile, and posts the feed with the
		 * returned urls.
		 */
		@Override
		protected Respond doInBackground(String... params) {
			Respond respond = null;
			JSONArray pics = new JSONArray();
			for (int i = 0; i < picList.size(); i++) {
				PhotoInfo info = picList.get(i);
				String url = "";
				if (info != null) {
					url = info.getPath_absolute();
				}
				Bitmap bm = BitmapUtil.handleUploadBm(url);
				if (bm == null) {
					System.out.println("第" + i + "张：null;path:" + url);
				} else {
					System.out.println("第" + i + "张：w / h = " + bm.getWidth() + "/" + bm.getHeight());
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("service", "CDN.UploadFile");
				respond = UrlFormat.post(map, bm, null);

				// A failed or unparsable upload leaves an empty url and stops the post, which
				// onPostExecute then reports as failed.
				String picUrl = "";
				if (JsonUtil.isRespondSuccss(respond)) {
					try {
						JSONObject object = new JSONObject(respond.getData());
						object = object.getJSONObject("data");
						picUrl = object.getString("url");
						System.out.println("上传成功的url：" + object.getString("url"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (picUrl == null) {
					picUrl = "";
				}
				if (picUrl.equals("")) {
					// A successful response without a url returns null, giving the network-error
					// toast; a failed respond is returned so its state can pick the timeout
					// message.
					return JsonUtil.isRespondSuccss(respond) ? null : respond;
				}
				JSONObject picObject = new JSONObject();
				try {
					picObject.put("url", picUrl);
					// Width and height fall back to 480 when the bitmap reports zero or less.
					if (bm.getWidth() > 0) {
						picObject.put("width", bm.getWidth());
					} else {
						picObject.put("width", 480);
					}
					if (bm.getHeight() > 0) {
						picObject.put("height", bm.getHeight());
					} else {
						picObject.put("height", 480);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				pics.put(picObject);
				if (bm != null) {
					// Recycled once its size is copied, freeing pixels before the next photo is
					// prepared.
					bm.recycle();
				}
			}
			JSONArray sounds = new JSONArray();
			if (picList.size() > 0) {
				if (fileName != null && !fileName.equals("")) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("service", "CDN.UploadFile");
					// Sent as a float string, so 4500 ms becomes "4500.0".
					map.put("soundtime", (float) soundtime + "");
					respond = UrlFormat.post(map, null, FileUtil.SOUND_PATH + fileName);
					JSONObject soundObject = new JSONObject();
					if (JsonUtil.isRespondSuccss(respond)) {
						try {
							JSONObject object = new JSONObject(respond.getData());
							object = object.getJSONObject("data");
							String url = object.getString("url");
							System.out.println("上传声音的url：" + url);
							soundObject.put("url", url);
							soundObject.put("time", soundtime);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// A failed or unparsable sound upload stops the post, as a photo's does.
					if (!soundObject.has("url")) {
						return JsonUtil.isRespondSuccss(respond) ? null : respond;
					}
					sounds.put(soundObject);
				}
			}
			// Feed.PostFeed gets the text, type "photo", the group list and the pics and sounds
			// arrays as JSON text; any exception makes the result null.
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("service", "Feed.PostFeed");
				map.put("message", etContent.getEditableText().toString());
				map.put("type", "photo");
				map.put("group_ids", group_ids);
				map.put("pics", pics.toString());
				map.put("sounds", sounds.toString());

				respond = UrlFormat.post(map);
			} catch (Exception e) {
				e.printStackTrace();
				respond = null;
			}
			return respond;
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			boolean error = true;
			String errMsg = "网络错误";
			if (JsonUtil.isRespondSuccss(result)) {
				try {
					JSONObject object = new JSONObject(result.getData());
					object = object.getJSONObject("data");
					error = false;
					errMsg = "发布成功";
					// post_success carries the real feed_id after the placeholder went out with
					// feed_id -1.
					if (insertFeed) {
						int id = object.getInt("feed_id");
						Intent intent = new Intent();
						intent.setAction("post_success");
						intent.putExtra("feed_id", id);
						sendBroadcast(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (result != null && result.getState() == 1) {
				errMsg = "网络超时";
			}
			showToast(errMsg);
			if (error) {
				sendUploadNotification(R.drawable.icon_upload, "发布失败", true);
			} else {
				sendUploadNotification(R.drawable.icon_ok, "发布成功", true);
			}
		}

		/**
		 * Placeholder with feed_id -1, dateline in seconds, local paths as photo urls, the
		 * recording path as sound, and the login user's avatar, nickname and UUID.
		 */
		private FeedItem getPostFeedItem() {
			FeedItem item = new FeedItem();
			item.setFeed_id(-1);
			item.setDateline(System.currentTimeMillis() / 1000);
			item.setMessage(etContent.getEditableText().toString());
			item.setComments_num(0);
			item.setPics_num(picList.size());
			List<Photo> pic_list = new ArrayList<Photo>();
			for (int i = 0; i < picList.size(); i++) {
				PhotoInfo photoInfo = picList.get(i);
				Photo photo = new Photo();
				if (photoInfo != null) {
					photo.setUrl(photoInfo.getPath_file());
				}

				// Only the first photo gets a size, read by inJustDecodeBounds without decoding
				// pixels; a 90 or 270 degree rotation swaps it, so a 4000x3000 file rotated 90
				// gives width 3000, height 4000.
				if (i == 0 && photoInfo != null && photoInfo.getPath_absolute() != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(photoInfo.getPath_absolute(), options);
					int rotate = BitmapUtil.getPicRotate(photoInfo.getPath_absolute());
					if (rotate == 90 || rotate == 270) {
						photo.setWidth(options.outHeight);
						photo.setHeight(options.outWidth);
					} else {
						photo.setWidth(options.outWidth);
						photo.setHeight(options.outHeight);
					}
				}
				pic_list.add(photo);
			}
			item.setPic_list(pic_list);
			if (fileName != null && !fileName.equals("")) {
				List<Audio> sounds = new ArrayList<Audio>();
				Audio audio = new Audio();
				audio.setTotal_time(soundtime);
				audio.setUrl(FileUtil.SOUND_PATH + fileName);
				sounds.add(audio);
				item.setSounds_num(1);
				item.setSounds(sounds);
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
	}

	public static final int REQUESTCODE_ALBUM = 0x00;

	public static final int MODEL_RECORD = 0;
	public static final int MODEL_PLAY = 1;

	/**
	 * Six thumbnails per row after 20 px outer margin and five 10 px gaps; on a 1080 px screen,
	 * (1080 - 20 - 50) / 6 = 168 px.
	 */
	public static final int THUMBNAIL_WIDTH = (CONSTANTS.SCREEN_WIDTH - 2 * 10 - 5 * 10) / 6;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A non-OK result closes the screen only when no photo has been picked yet; later cancels
		// keep the current post.
		if (resultCode != RESULT_OK) {
			if (picList == null || picList.size() == 0) {
				finish();
			}
		} else {
			switch (requestCode) {
			case REQUESTCODE_ALBUM:
				if (data != null) {
					PhotoSelectedSerializable serializable = (PhotoSelectedSerializable) data.getSerializableExtra("list");
					if (serializable != null) {
						List<PhotoInfo> list = serializable.getList();
						if (list != null) {
							picList.addAll(list);
							setPicUI();
							screenShot(200, null);
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Syncs count, loads a visible slot for each photo through ImageLoader, hides the rest up to
	 * nine and places the add button.
	 */
	private void setPicUI() {
		if (picList != null) {
			count = picList.size();
		} else {
			return;
		}

		int i = 0;
		for (; i < picList.size(); i++) {
			ivPic[i].setVisibility(View.VISIBLE);
			PhotoInfo info = picList.get(i);
			if (info != null && info.getPath_file() != null) {
				ImageLoader.getInstance().displayImage(info.getPath_file(), ivPic[i]);
			}
		}
		for (i = picList.size(); i < 9; i++) {
			ivPic[i].setVisibility(View.GONE);
		}

		showAddBt();
	}

	/**
	 * Count 0 shows button 1 with the row margin, 1 to 5 show button 1 without it, 6 shows button
	 * 2 with the margin, 7 and 8 show button 2 without it, and 9 hides both.
	 */
	private void showAddBt() {
		if (count == 0) {
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) btAddimg_1.getLayoutParams();
			params1.leftMargin = 10;
			btAddimg_1.setLayoutParams(params1);
			btAddimg_1.setVisibility(View.VISIBLE);
			btAddimg_2.setVisibility(View.GONE);
		} else if (count == 6) {
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) btAddimg_2.getLayoutParams();
			params2.leftMargin = 10;
			btAddimg_2.setLayoutParams(params2);
			btAddimg_2.setVisibility(View.VISIBLE);
			btAddimg_1.setVisibility(View.GONE);
		} else if (count == 9) {
			btAddimg_1.setVisibility(View.GONE);
			btAddimg_2.setVisibility(View.GONE);
		} else if (count <= 5) {
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) btAddimg_1.getLayoutParams();
			params1.leftMargin = 0;
			btAddimg_1.setLayoutParams(params1);
			btAddimg_1.setVisibility(View.VISIBLE);
			btAddimg_2.setVisibility(View.GONE);
		} else {
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) btAddimg_2.getLayoutParams();
			params2.leftMargin = 0;
			btAddimg_2.setLayoutParams(params2);
			btAddimg_2.setVisibility(View.VISIBLE);
			btAddimg_1.setVisibility(View.GONE);
		}
	}

	/**
	 * isCancel is false for the sending notice and true for the final success or failure notice.
	 */
	public void sendUploadNotification(int id, String text, boolean isCancel) {
		UIUtil.sendUploadNotification(getContext(), id, text, isCancel);
	}

	/**
	 * updateRunnable picks an image with getlevel() % 6, so level 8 shows record_level2.
	 */
	public static final int[] levelID = { R.drawable.record_level0, R.drawable.record_level1, R.drawable.record_level2,
			R.drawable.record_level3, R.drawable.record_level4, R.drawable.record_level5 };

	/**
	 * Shows the level overlay and, while recording stays true, posts updateRunnable to the UI
	 * thread every 300 ms.
	 */
	private void updateLevel() {
		rlDraw.setVisibility(View.VISIBLE);
		ivDeleteIcon.setVisibility(View.GONE);
		ivLevel.setVisibility(View.VISIBLE);
		ivLevel.setImageResource(R.drawable.record_level0);

		executorService.submit(new Runnable() {
			public void run() {
				while (recording) {
					runOnUiThread(updateRunnable);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private Runnable updateRunnable = new Runnable() {
		public void run() {
			if (recorder != null) {
				ivLevel.setImageResource(levelID[recorder.getlevel() % 6]);
			}
		}
	};

	/**
	 * Press on the icon starts recording, sliding up arms cancel, and release stops and discards
	 * or keeps the clip. Returning true keeps the move and up events arriving.
	 */
	@SuppressLint("SimpleDateFormat")
	private View.OnTouchListener recorderListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			v.performClick();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The icon's screen position is read only once, on the first touch, and compared
				// with the touch's screen coordinates.
				if (iconLocation == null) {
					iconLocation = new int[2];
					tvIcon.getLocationOnScreen(iconLocation);
				}
				// A press outside tvIcon's screen rectangle leaves recording false, so later move
				// and up events do nothing.
				if (event.getRawX() <= iconLocation[0] + tvIcon.getWidth() && event.getRawX() >= iconLocation[0] && event.getRawY() <= iconLocation[1] + tvIcon.getHeight()
						&& event.getRawY() >= iconLocation[1]) {
					System.out.println("开始录音");
					tvIcon.setSelected(true);
					tvTips.setText("松开 结束");
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
					// A 14-digit timestamp plus ".amr", later joined to FileUtil.SOUND_PATH for
					// playback and upload.
					fileName = format.format(new Date(System.currentTimeMillis())) + ".amr";
					recorder.start(fileName);
					recording = true;
					// This loop and the one in updateLevel both end once ACTION_UP clears
					// recording.
					executorService.submit(new Runnable() {
						public void run() {
							while (recording) {
								System.out.println("噪音：" + recorder.getlevel());
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					});
					updateLevel();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (recording) {
					// Cancel is armed once the finger is 50 px or more above the icon's top, e.g.
					// y 1450 or less for a top at 1500; moving back clears it.
					if (event.getRawY() <= iconLocation[1] - 50) {
						tvTips.setText("松开 取消");
						ivDeleteIcon.setVisibility(View.VISIBLE);
						ivLevel.setVisibility(View.GONE);
						tvSlide.setText("松开手指取消录音");
						tvSlide.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corner_red_solid));
						cancelRecord = true;
					} else {
						ivDeleteIcon.setVisibility(View.GONE);
						ivLevel.setVisibility(View.VISIBLE);
						tvSlide.setText("手指上滑取消录音");
						tvSlide.setBackgroundDrawable(null);
						cancelRecord = false;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (recording) {
					recording = false;
					rlDraw.setVisibility(View.GONE);
					if (cancelRecord) {
						recorder.stop();
						recorder.delete(fileName);
						tvTips.setText("按住 说话");
					} else {
						recorder.stop();
						tvIcon.setVisibility(View.GONE);
						playOrPause.setVisibility(View.VISIBLE);
						try {
							MediaPlayer player = new MediaPlayer();
							player.setDataSource(FileUtil.SOUND_PATH + fileName);
							player.prepare();
							player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									soundtime = mp.getDuration();
									tvTips.setTextColor(getResources().getColor(R.color.red_txt));
									if (soundtime >= SoundRecorder.MAX_LENGTH) {
										// Milliseconds are shown as seconds, so 4500 gives 4.5",
										// with an extra note once SoundRecorder.MAX_LENGTH is
										// reached.
										tvTips.setText(soundtime / (double) 1000 + "\"" + "(最长为1分钟)");
									} else {
										tvTips.setText(soundtime / (double) 1000 + "\"");
									}
									mp.release();
								}
							});

						} catch (Exception e) {
							e.printStackTrace();
						}
						ibDelete.setVisibility(View.VISIBLE);
					}
					cancelRecord = false;
					tvIcon.setSelected(false);
				}
				break;
			}
			return true;
		}
	};

	/**
	 * Clip length in milliseconds, sent with the sound upload and set on the placeholder audio.
	 */
	private int soundtime;
	private RTPullListView listView;
	/**
	 * Shared with the adapter; selection is kept on each Group, where btOk and UploadDataTask read
	 * it.
	 */
	private List<Group> list = new ArrayList<Group>();
	private SelectGroupAdapter adapter;
	private List<Integer> selectedGroupIds = new ArrayList<Integer>();

	int progress = 0;

	/**
	 * The cached list is used if it parses to a non-empty list, else refresh loads it;
	 * pull-to-refresh reloads, and btOk starts in the state refreshBtOK computes.
	 */
	@Override
	public void initWindowFun() {
		((TextView) windowView.findViewById(R.id.tvShareText)).setTypeface(getTypeface());

		listView = (RTPullListView) windowView.findViewById(R.id.listView);
		View header = View.inflate(getContext(), R.layout.foot_select_group, null);
		((TextView) header.findViewById(R.id.tvCreateGroup)).setTypeface(getTypeface());
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		List<Group> cache = new ArrayList<Group>();
		try {
			String strcache = FileUtil.getTxtFromSD(FileUtil.GROUP_PATH + "group_list_cache.txt");
			JSONObject data = new JSONObject(strcache).getJSONObject("data");
			Gson gson = new Gson();
			cache = gson.fromJson(data.optString("groups"), new TypeToken<List<Group>>() {
			}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cache != null && cache.size() > 0) {
			list.addAll(cache);
		} else {
			refresh();
		}
		adapter = new SelectGroupAdapter(getContext(), list, selectedGroupIds);
		adapter.setOnSelectListener(onSelectListener);
		listView.setAdapter(adapter);
		listView.setonRefreshListener(new RTPullListView.OnRefreshListener() {
			public void onRefresh() {
				refresh();
			}
		});
		windowView.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideView();
			}
		});
		btOk = (Button) windowView.findViewById(R.id.btOk);
		btOk.setOnClickListener(this);
		refreshBtOK();
	}

	private Button btOk;
	/**
	 * Toggles the tapped group, then refreshes btOk so its look tracks whether any group is
	 * chosen.
	 */
	private SelectGroupAdapter.OnSelectListener onSelectListener = new SelectGroupAdapter.OnSelectListener() {
		@Override
		public void listUIchange(Group group) {
			group.setSelect(!group.isSelect());
		}

		@Override
		public void activityUIchange() {
			refreshBtOK();
		}
	};

	public void refreshBtOK() {
		boolean selected = false;
		for (int i = 0; i < list.size(); i++) {
			Group group = list.get(i);
			if (group.isSelect()) {
				selected = true;
				break;
			}
		}
		btOk.setSelected(selected);
		if (selected) {
			btOk.setBackgroundResource(R.drawable.sel_white_ok);
		} else {
			btOk.setBackgroundResource(R.drawable.white_btn_ok_h);
		}
	}

	private void refresh() {
		runTask(new GetGroupListTask(new OnTaskImp2() {
			@Override
			public void preLoading() {
			}

			@Override
			public void doneLoading(Respond respond) {
				// The pull indicator closes whatever the result; a failed load leaves the list
				// unchanged.
				listView.onRefreshComplete();
				if (JsonUtil.isRespondSuccss(respond)) {

					// Selections are saved by group id and restored after the reload, so a chosen
					// group stays chosen if it is still returned.
					Map<Integer, Boolean> selectMap = new HashMap<Integer, Boolean>();
					for (int i = 0; i < list.size(); i++) {
						Group group = list.get(i);
						selectMap.put(group.getGroup_id(), group.isSelect());
					}

					list.clear();
					try {
						JSONObject data = new JSONObject(respond.getData()).getJSONObject("data");
						Gson gson = new Gson();
						List<Group> groups = gson.fromJson(data.optString("groups"), new TypeToken<List<Group>>() {
						}.getType());
						if (groups != null) {
							list.addAll(groups);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					for (int i = 0; i < list.size(); i++) {
						Group group = list.get(i);
						if (selectMap.containsKey(group.getGroup_id())) {
							group.setSelect(selectMap.get(group.getGroup_id()));
						}
					}

					adapter.notifyDataSetChanged();
				}
			}
		}), "");

	}

	@Override
	public void initWindowLayout() {
		// Inflated before initWindowFun looks up its views.
		windowView = View.inflate(PostActivity.this, R.layout.select_group_layout, null);
	}
}

/*
 * Shows the device's photos in a grid, with a camera tile first, and returns the user's pick to
 * the caller through setResult. initView builds the views and click handling, and initData reads
 * the earlier count and starts ImageTask. ImageTask queries MediaStore off the UI thread, groups
 * the images into albums by bucket name, then fills the grid and an album drop-down that has an
 * all-photos album at position 0. The grid list and the album lists hold the same PhotoInfo
 * objects, so isChoose marks follow a photo when the user switches albums. In avatar or single
 * mode one tap returns a path at once; otherwise selections collect in map until Complete is
 * pressed.
 */
package com.garmedex.scale;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.adapter.PhotoAdapter;
import com.garmedex.scale.adapter.PhotoFolderAdapter;
import com.garmedex.scale.bitmap.UniversalImageLoadTool;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.model.AlbumInfo;
import com.garmedex.scale.model.PhotoInfo;
import com.garmedex.scale.model.PhotoSelectedSerializable;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.tools.FontManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 逻辑说明 1 页面传来已选图片数量，用来确定之后还可选的图片数量 2 点击图片添加状态，同时刷新右下角完成按钮显示及可否点击
 * 
 */
public class AlbumActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Drop-down list of albums; it is INVISIBLE while closed, and the click handlers test that
	 * visibility to decide whether to slide it in or out.
	 */
	private ListView lvAlbum;
	private LinearLayout llChange;
	private TextView tvTitle;
	private ImageView ivArrow;
	private LinearLayout llAbove;
	private Button btComplete;

	private GridView gridView;
	private ContentResolver cr;
	/**
	 * Backs the grid adapter. It is mutated in place (clear/addAll) so photoAdapter keeps the same
	 * list reference, and index 0 is the camera tile only while the all-photos album is shown.
	 */
	private List<PhotoInfo> list = new ArrayList<PhotoInfo>();
	private PhotoAdapter photoAdapter;
	private Animation inAnimation, outAnimation;
	/**
	 * Albums in the order their first photo was met, sorted by newest first; after loading, index
	 * 0 is the all-photos album, so positions match the folder adapter's rows.
	 */
	private List<AlbumInfo> albumList = new ArrayList<AlbumInfo>();
	private PhotoFolderAdapter photoFolderAdapter;
	private Animation downAnimation, upAnimation;
	/**
	 * True while either slide animation runs; the llChange toggle is ignored then so a second tap
	 * cannot start a new slide mid-animation.
	 */
	private boolean animationRun;

	/**
	 * Holds one more than the number of pictures counted as chosen, so it starts at 1. Example:
	 * count 3 from the caller gives 4, shown as 3/9.
	 */
	private int hasSelect = 1;
	private int count = 0;
	private int ALLCOUNT = 9;
	/**
	 * New selections keyed by path_file, so the same file can't be added twice; only these are
	 * returned on Complete, not the earlier count.
	 */
	private Map<String, PhotoInfo> map = new HashMap<String, PhotoInfo>();
	private boolean isAvatar;
	public static final String SINGLE_SELECTION = "single_selection";
	private boolean single;  //单选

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
	}

	@Override
	public void changeFont() {
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_album);
		FontManager.changeFonts(FontManager.getContentView(this), this, getTypeface());
		// The caller turns on avatar mode by putting a boolean extra keyed by UserinfoActivity's
		// simple class name.
		isAvatar = getIntent().getBooleanExtra(UserinfoActivity.class.getSimpleName(), false);
		single = getIntent().getBooleanExtra(SINGLE_SELECTION, false);
		lvAlbum = (ListView) findViewById(R.id.lvAlbum);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lvAlbum.getLayoutParams();
		// Sizes the drop-down as screen height minus 90 dp, converted to pixels, minus a further
		// 150 px.
		layoutParams.height = CONSTANTS.SCREEN_HEIGHT - AndroidUtil.dpToPx(90.0, getContext()) - 150;
		lvAlbum.setLayoutParams(layoutParams);
		
		lvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					System.out.println(albumList.get(position).getName_album());
					// Tapping the album already shown only closes the drop-down. The initial title
					// text differs from the all-photos album's name, so the first tap on that
					// album reloads the grid.
					if (tvTitle.getText().toString().equals(albumList.get(position).getName_album())) {
						lvAlbum.startAnimation(outAnimation);
						return;
					}
					tvTitle.setText(albumList.get(position).getName_album());
					// Swaps the grid's contents for the chosen album. Only the all-photos album's
					// copy includes the camera tile, so other albums show real photos from
					// position 0.
					list.clear();
					list.addAll(albumList.get(position).getList());
					photoAdapter.notifyDataSetChanged();
					if (photoAdapter.getCount() > 0) {
						// Waits 400 ms, the same length as the slide-out, before scrolling the
						// grid back to its first item.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								gridView.setSelection(0);
							}
						}, 400);
					}
					photoFolderAdapter.setSelectedItem(position);
					photoFolderAdapter.notifyDataSetChanged();

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after a successful switch or after an exception, so the drop-down closes
				// in both cases.
				lvAlbum.startAnimation(outAnimation);

			}

		});
		btComplete = (Button) findViewById(R.id.btComplete);
		btComplete.setOnClickListener(this);
		llChange = (LinearLayout) findViewById(R.id.llChange);
		llChange.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("相机胶卷");
		ivArrow = (ImageView) findViewById(R.id.ivArrow);
		llAbove = (LinearLayout) findViewById(R.id.llAbove);
		llAbove.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.gridview);
		findViewById(R.id.btCancel).setOnClickListener(this);

		// 第一项为拍照入口
		PhotoInfo cameraEntry = new PhotoInfo();
		// Image id -1 and the "no_file" paths mark the camera tile; the click handler tells it
		// apart by position 0 plus path_file equal to "no_file".
		cameraEntry.setImage_id(-1);
		cameraEntry.setPath_absolute("no_file");
		cameraEntry.setPath_file("no_file");
		list.add(cameraEntry);

		photoAdapter = new PhotoAdapter(AlbumActivity.this, list, gridView);
		gridView.setAdapter(photoAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PhotoInfo photoInfo = list.get(position);
				if (photoInfo != null && photoInfo.getPath_file() != null) {
					// Both tests are needed because position 0 holds a real photo whenever an
					// album other than all-photos is shown.
					if (position == 0 && photoInfo.getPath_file() != null && photoInfo.getPath_file().equals("no_file")) {
						// 相机 照相
						// The photo taken is added to the earlier count, so the camera is refused
						// once that count is at ALLCOUNT.
						if (count >= ALLCOUNT) {
							showToast("最多选择" + ALLCOUNT + "图片");
							return;
						}
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
						File tempFile = new File(FileUtil.PUBLISH_PATH);
						if (!tempFile.exists()) {
							tempFile.mkdirs();
						}
						// Falls back to a fixed name if formatting fails; otherwise uses a
						// timestamp such as yyyyMMddHHmmss plus .jpg. The field keeps it for
						// onActivityResult.
						camera_photo_name = "publish_photo.jpg";
						long time = System.currentTimeMillis();
						try {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(time);
							camera_photo_name = sdf.format(cal.getTime()) + ".jpg";
						} catch (Exception e) {
							e.printStackTrace();
						}
						File file = new File(FileUtil.PUBLISH_PATH, camera_photo_name);
						if (!file.exists()) {
							try {
								File.createTempFile("publish_photo.jpg", camera_photo_name);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The camera app writes the full image to this file; request code 0 is
						// what onActivityResult checks.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtil.PUBLISH_PATH, camera_photo_name)));
						startActivityForResult(intent, 0);
					} else {
						// Avatar mode takes precedence over single mode, and neither changes
						// selection state; each returns the tapped photo's absolute path and
						// closes.
						if (isAvatar) {
							Intent intent = new Intent();
							intent.putExtra("avatar_url", photoInfo.getPath_absolute());
							setResult(RESULT_OK, intent);
							finishThisActivity();
						} else {
							if (single) {
								Intent intent = new Intent();
								intent.putExtra("url", photoInfo.getPath_absolute());
								setResult(RESULT_OK, intent);
								finishThisActivity();
							} else {
								// A chosen photo is unmarked only while hasSelect is above 1;
								// otherwise this falls through to the add branch.
								if (list.get(position).isChoose() && hasSelect > 1) {
									list.get(position).setChoose(false);
									hasSelect--;
									if (map.containsKey(photoInfo.getPath_file())) {
										map.remove(photoInfo.getPath_file());
									}
								} else {
									// Allows adding while hasSelect is at most ALLCOUNT. Example:
									// with 9 already counted, hasSelect is 10, so the toast shows
									// and nothing changes.
									if (hasSelect < ALLCOUNT + 1) {
										list.get(position).setChoose(true);
										hasSelect++;
										if (!map.containsKey(photoInfo.getPath_file())) {
											map.put(photoInfo.getPath_file(), photoInfo);
										}
									} else {
										showToast("最多选择" + ALLCOUNT + "图片");
									}
								}
								// Complete is enabled only when at least one picture is counted,
								// and its label shows hasSelect minus 1 against ALLCOUNT.
								if (hasSelect > 1) {
									btComplete.setText("完成(" + (hasSelect - 1) + "/" + ALLCOUNT + ")");
									btComplete.setTextColor(getResources().getColor(R.color.red_txt));
									btComplete.setClickable(true);
								} else {
									btComplete.setText("完成");
									btComplete.setTextColor(getResources().getColor(R.color.gray_70));
									btComplete.setClickable(false);
								}
								// Redraws only the tapped cell so its check mark follows isChoose.
								photoAdapter.refreshView(position);
							}
						}
					}
				}

			}

		});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading is paused during scrolling and flinging and resumed only once the
				// grid is idle.
				if (scrollState == SCROLL_STATE_IDLE) {
					UniversalImageLoadTool.resume();
				} else {
					UniversalImageLoadTool.pause();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	@Override
	public void initData() {
		//发布时传来上次选择过的图片数量，来判断当前限制选择图片数量
		count = getIntent().getIntExtra("count", 0);
		// Needs btComplete, which initView sets, so initView must run before this.
		hasSelect += count;
		if (hasSelect > 1) {
			btComplete.setText("完成(" + (hasSelect - 1) + "/" + ALLCOUNT + ")");
			btComplete.setTextColor(getResources().getColor(R.color.red_txt));
			btComplete.setClickable(true);
		} else {
			btComplete.setText("完成");
			btComplete.setTextColor(getResources().getColor(R.color.gray_70));
			btComplete.setClickable(false);
		}
		cr = getContentResolver();
		initAnimation();
		// Starts the MediaStore scan; onPostExecute later needs photoAdapter and lvAlbum, both set
		// up in initView.
		runTask(new ImageTask(), "");
	}

	private void initAnimation() {
		// Slides the drop-down from one full own-height above its place down to its place;
		// outAnimation does the reverse.
		inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		inAnimation.setDuration(400);
		inAnimation.setAnimationListener(animationListener);
		outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F);
		outAnimation.setDuration(400);
		outAnimation.setAnimationListener(animationListener);
		// Turns the arrow half a turn around its centre; fillAfter keeps the final angle after the
		// animation ends.
		downAnimation = new RotateAnimation(0f, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		downAnimation.setDuration(400);
		downAnimation.setFillAfter(true);
		upAnimation = new RotateAnimation(180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		upAnimation.setFillAfter(true);
		upAnimation.setDuration(400);

	}

	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			animationRun = true;
			// The llAbove overlay is made visible for both slides and hidden only after the
			// slide-out, so taps on it can close the open drop-down.
			llAbove.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Animations are told apart by identity, so the same listener serves both slides;
			// rotation animations are never given this listener.
			if (animation.equals(inAnimation)) {
				lvAlbum.setVisibility(View.VISIBLE);
			} else if (animation.equals(outAnimation)) {
				lvAlbum.setVisibility(View.INVISIBLE);
				llAbove.setVisibility(View.GONE);
			}
			animationRun = false;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btCancel:
			setResult(RESULT_CANCELED);
			finishThisActivity();
			break;
		case R.id.btComplete:
			// Builds the result only from map, so pictures counted through the caller's count are
			// not included.
			List<PhotoInfo> selectedList = new ArrayList<PhotoInfo>();
			for (Map.Entry<String, PhotoInfo> entry : map.entrySet()) {
				selectedList.add(entry.getValue());
			}
			PhotoSelectedSerializable photoSelected = new PhotoSelectedSerializable();
			photoSelected.setList(selectedList);
			Intent intent = getIntent().putExtra("list", photoSelected);
			setResult(RESULT_OK, intent);
			finishThisActivity();
			break;
		case R.id.llChange:
			// Opens when the drop-down is INVISIBLE and closes otherwise, turning the arrow to
			// match.
			if (!animationRun) {
				if (lvAlbum.getVisibility() == View.INVISIBLE) {
					lvAlbum.startAnimation(inAnimation);
					ivArrow.startAnimation(downAnimation);
				} else {
					lvAlbum.startAnimation(outAnimation);
					ivArrow.startAnimation(upAnimation);
				}
			}
			break;
		case R.id.llAbove:
			// Only closes; tapping the overlay never opens the drop-down.
			if (lvAlbum.getVisibility() == View.VISIBLE) {
				lvAlbum.startAnimation(outAnimation);
				ivArrow.startAnimation(upAnimation);
			}
			break;
		default:
			break;
		}
	};

	private String camera_photo_name;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				// Builds the path by joining strings, while the launch built it with the
				// two-argument File constructor.
				File file = new File(FileUtil.PUBLISH_PATH + camera_photo_name);
				if (!file.exists()) {
					showToast("相机拍照失败");
					return;
				}
				// Asks the media scanner to index the new picture so later MediaStore queries can
				// return it.
				Intent intent_insert = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri_insert = Uri.fromFile(file);
				intent_insert.setData(uri_insert);
				sendBroadcast(intent_insert);

				if (isAvatar) {
					Intent intent = new Intent();
					intent.putExtra("avatar_url", file.getAbsolutePath());
					setResult(RESULT_OK, intent);
					finishThisActivity();
				} else if (single) {
					Intent intent = new Intent();
					intent.putExtra("url", file.getAbsolutePath());
					setResult(RESULT_OK, intent);
					finishThisActivity();
				} else {
					// In multi mode the camera result goes back at once as a list holding only the
					// new photo, without the grid's current selections.
					PhotoInfo photoInfo = new PhotoInfo();
					photoInfo.setPath_absolute(file.getAbsolutePath());
					photoInfo.setPath_file("file://" + file.getAbsolutePath());
					List<PhotoInfo> selectedList = new ArrayList<PhotoInfo>();
					selectedList.add(photoInfo);
					PhotoSelectedSerializable photoSelected = new PhotoSelectedSerializable();
					photoSelected.setList(selectedList);
					Intent intent = getIntent().putExtra("list", photoSelected);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	/**
	 * Reads albumList while scanning, so it must be started only once per activity.
	 */
	private class ImageTask extends AsyncTask<String, Void, Respond> {
		// The photos found, added to the grid's list on the UI thread in onPostExecute.
		private List<PhotoInfo> photos = new ArrayList<PhotoInfo>();

		@Override
		protected Respond doInBackground(String... params) {
			// Passing null for the projection returns all columns; sorting by DATE_MODIFIED
			// descending puts the newest images first in every album.
			Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			String names_album = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
			String names_img = MediaStore.Images.Media.DATA;
			HashMap<String, AlbumInfo> albumsByName = new HashMap<String, AlbumInfo>();
			if (cur != null && cur.moveToFirst()) {
				int albumIndex = 0;
				do {
					albumIndex = 0;
					int img_id = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
					String img_path = cur.getString(cur.getColumnIndex(names_img));
					File file = new File(img_path);
					// Rows whose file no longer exists on disk are skipped, so they appear in
					// neither the grid nor any album.
					if (file.exists()) {
						String album_name = cur.getString(cur.getColumnIndex(names_album));
						List<PhotoInfo> albumPhotos = new ArrayList<PhotoInfo>();
						PhotoInfo photoInfo = new PhotoInfo();
						photos.add(photoInfo);
						// Known album: the photo is appended to its list, and removing then
						// re-putting the key leaves the map as it was.
						if (albumsByName.containsKey(album_name)) {
							AlbumInfo info = albumsByName.remove(album_name);
							if (albumList.contains(info)) {
								albumIndex = albumList.indexOf(info);
							}
							photoInfo.setImage_id(img_id);
							photoInfo.setPath_file("file://" + img_path);
							photoInfo.setPath_absolute(img_path);
							info.getList().add(photoInfo);

							// This writes the same album object back at its existing position in
							// albumList.
							albumList.set(albumIndex, info);
							albumsByName.put(album_name, info);
						} else {
							// The first photo seen for a bucket also becomes the album's cover
							// image.
							AlbumInfo info = new AlbumInfo();
							albumPhotos.clear();
							photoInfo.setImage_id(img_id);
							photoInfo.setPath_file("file://" + img_path);
							photoInfo.setPath_absolute(img_path);
							albumPhotos.add(photoInfo);
							info.setImage_id(img_id);
							info.setPath_file("file://" + img_path);
							info.setPath_absolute(img_path);
							info.setName_album(album_name);
							info.setList(albumPhotos);

							albumList.add(info);

							albumsByName.put(album_name, info);
						}
					}
				} while (cur.moveToNext());
			}
			if (cur != null) {
				cur.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			// Appended after the camera tile, so grid position n shows photos element n minus 1.
			list.addAll(photos);
			photoAdapter.notifyDataSetChanged();
			// The all-photos album copies the grid list, camera tile included, so selecting it
			// restores the camera entry at position 0.
			AlbumInfo albumInfo = new AlbumInfo();
			albumInfo.setName_album("相册胶卷");
			List<PhotoInfo> listAll = new ArrayList<PhotoInfo>();
			listAll.addAll(list);
			albumInfo.setList(listAll);
			// Index 1 is the first real photo; with only the camera tile the album has no cover
			// path.
			if (listAll.size() > 1) {
				try {
					albumInfo.setPath_absolute(listAll.get(1).getPath_absolute());
					albumInfo.setPath_file(listAll.get(1).getPath_file());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Inserted at the front only after the background scan, shifting every other album's
			// index up by one.
			albumList.add(0, albumInfo);
			photoFolderAdapter = new PhotoFolderAdapter(getContext(), albumList);
			lvAlbum.setAdapter(photoFolderAdapter);
		}
	}
}

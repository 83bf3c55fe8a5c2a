/*
 * Shows the signed-in user's avatar, nickname and username, and runs the avatar change flow.
 * Tapping the avatar row opens an album picker (request 5), whose chosen path goes to a crop
 * screen; camera and gallery results (requests 2 and 3) go to the system crop intent instead. Both
 * crop routes answer as request 4. A crop result is shown locally, then uploaded by an AsyncTask
 * that posts the image and then posts the returned URL to change the avatar; on success it stores
 * the URL in UserInfoMrg and broadcasts the change. Name and password edits open
 * ChangeInfoActivity, and a finished name edit (request 0) refreshes the nickname.
 */
package com.garmedex.scale;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garmedex.scale.avatar.CustomCropActivity;
import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.LoginInfo;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserinfoActivity extends BaseBottomMenuActivity implements
		View.OnClickListener {

	private static final String IMAGE_UNSPECIFIED = "image/*";

	private Button btAlbum;

	private Button btCamera;

	private CircleImageView ivAvatar;

	/**
	 * Fixed file that a request-2 result is cropped from; every photo reuses the same path.
	 */
	public static final String CAMERA_PIC_PATH = FileUtil.CROP_PATH
			+ "camera_pic.jpg";

	/**
	 * Fixed output file the crop intent writes to and the upload task reads from, so each new crop
	 * overwrites the last one.
	 */
	public static final String CROP_PIC_PATH = FileUtil.CROP_PATH
			+ "crop_avatar_pic.jpg";

	private TextView tvName;

	@Override
	public void initView() {
		setContentView(R.layout.activity_userinfo);

		findViewById(R.id.rlAvatar).setOnClickListener(this);
		findViewById(R.id.rlChangeName).setOnClickListener(this);
		findViewById(R.id.rlChangePw).setOnClickListener(this);
		findViewById(R.id.ibLeft).setOnClickListener(this);

		ivAvatar = (CircleImageView) findViewById(R.id.ivAvatar);
		ivAvatar.setOnClickListener(this);

		tvName = (TextView) findViewById(R.id.tvName);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initData() {
		LoginInfo loginInfo = UserInfoMrg.getInstance().getLoginInfo();
		ImageLoader.getInstance().displayImage(loginInfo.getAvatar(), ivAvatar);
		tvName.setText(loginInfo.getNickname());
		((TextView) findViewById(R.id.tvUsername)).setText(loginInfo
				.getUsername());
		// Only email-login accounts keep the password-change and account rows; any other login
		// type hides them together with their divider lines.
		if (!UserInfoMrg.getInstance().getLoginInfo().getLogin_type()
				.equals("email")) {
			findViewById(R.id.rlChangePw).setVisibility(View.GONE);
			findViewById(R.id.linePw).setVisibility(View.GONE);
			findViewById(R.id.rlAccount).setVisibility(View.GONE);
			findViewById(R.id.lineAccount).setVisibility(View.GONE);
		}
	}

	/**
	 * Launches the system crop action on the given image, asking for a square 240 by 240 JPEG
	 * written to CROP_PIC_PATH rather than returned inside the intent; the result arrives in
	 * onActivityResult as request 4.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// The crop app writes to the file itself, so the folder has to exist before it starts.
		FileUtil.createFolder(FileUtil.CROP_PATH);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(CROP_PIC_PATH)));
		startActivityForResult(intent, 4);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibLeft:
			finishThisActivity();
			break;
		case R.id.rlAvatar:
			avatarOnClick();
			break;
		case R.id.ivAvatar:

			String avatar = UserInfoMrg.getInstance().getLoginInfo().getAvatar();
			// With no avatar URL the tap does nothing; otherwise the viewer gets a one-item list
			// at index 0, with a 512 by 512 sizing query appended to the URL.
			if(null != avatar){
				Intent intent = new Intent(getContext(), ImagePagerActivity.class);
				ArrayList<String> urls = new ArrayList<String>();
				urls.add(avatar + "?imageView2/1/w/512/h/512");
		        intent.putExtra("image_big_urls", urls);
		        intent.putExtra("image_index", 0);
		        startNewActivity(intent);
			}
			break;
		case R.id.rlChangeName:
			Intent intent = new Intent(getContext(),
					ChangeInfoActivity.class);
			intent.putExtra("type", ChangeInfoActivity.TYPE_OF_NAME);
			// Request code 0 lets onActivityResult refresh the nickname on return; the password
			// branch below starts without asking for a result.
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.activity_enter,
					R.anim.activity_exit);
			break;
		case R.id.rlChangePw:
			Intent in = new Intent(getContext(),
					ChangeInfoActivity.class);
			in.putExtra("type", ChangeInfoActivity.TYPE_OF_PASSWORD);
			startNewActivity(in);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 2:
				startPhotoZoom(Uri.fromFile(new File(CAMERA_PIC_PATH)));
				break;
			case 3:
				// Resolves the picked content URI to a file path through the MediaStore DATA
				// column, because the crop intent is given a file URI; a null or empty cursor
				// yields no path, so the user is asked to pick again.
				Uri uri = data.getData();

				Cursor actualimagecursor = getContentResolver().query(uri,
						null, null, null, null);

				if (actualimagecursor != null && actualimagecursor.moveToFirst()) {
					int actual_image_column_index = actualimagecursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					String img_path = actualimagecursor
							.getString(actual_image_column_index);
					System.out.println("path--->" + img_path);
					startPhotoZoom(Uri.fromFile(new File(img_path)));
				} else {
					showToast("无法找到该图片，请您重新选择一张");
				}

				break;
			case 4:

				// 当得到裁剪图片时调用
				File file = new File(FileUtil.CROP_AVATAR_SAVE_PATH);
				if (!file.exists()) {
					showToast("裁图失败，请选择另外一张图片再试");
					return;
				} else {
					// The view is cleared and both caches are turned off because every crop lands
					// on the same file URI, so an entry cached for that URI would show the
					// previous crop.
					ivAvatar.setImageBitmap(null);
					String cropUri = "file://" + file.getAbsolutePath();
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.bitmapConfig(Bitmap.Config.RGB_565)
							.cacheOnDisk(false).cacheInMemory(false).build();
					ImageLoader.getInstance().displayImage(cropUri, ivAvatar,
							options);
				}

				// 上传图片
				runTask(new ChangeAvatatTask(), "");

				break;
			case 5:
				// Request 5 comes from the album picker; its avatar_url extra, treated as missing
				// when null or empty, is handed to CustomCropActivity, whose result comes back as
				// request 4 like the system crop.
				if (data == null) {
					ToastUtil.show("该图片不存在，请选择另一张图片");
					return;
				}
				String avatar_url = data.getStringExtra("avatar_url");
				if (avatar_url == null || "".equals(avatar_url)) {
					ToastUtil.show("该图片不存在，请选择另一张图片");
					return;
				}
				Intent intent = new Intent(this, CustomCropActivity.class);
				intent.putExtra("path", avatar_url);
				startActivityForResult(intent, 4);
				break;
			// The nickname is re-read from UserInfoMrg rather than taken from the result intent.
			case 0:
				tvName.setText(UserInfoMrg.getInstance().getLoginInfo().getNickname());
				break;
			}

		}
	}

	/**
	 * Applies the base activity's typeface to every label on the screen, including the nickname
	 * and username values.
	 */
	@Override
	public void changeFont() {
		// 为每一个TextView设置字体
		((TextView) findViewById(R.id.tvTitle)).setTypeface(getTypeface());
		((TextView) findViewById(R.id.avatar)).setTypeface(getTypeface());
		tvName.setTypeface(getTypeface());
		((TextView) findViewById(R.id.nickname)).setTypeface(getTypeface());
		((TextView) findViewById(R.id.account)).setTypeface(getTypeface());
		((TextView) findViewById(R.id.tvUsername)).setTypeface(getTypeface());
		((TextView) findViewById(R.id.changePw)).setTypeface(getTypeface());
	}

	/**
	 * The extra keyed by this class's simple name marks the caller for AlbumActivity; its result
	 * comes back as request 5.
	 */
	private void avatarOnClick() {
		Intent intent = new Intent(this, AlbumActivity.class);
		intent.putExtra(UserinfoActivity.class.getSimpleName(), true);
		startActivityForResult(intent, 5);
	}

	/**
	 * Uploads the cropped avatar in two posts: first the image, then the URL the first post
	 * returned. The loading dialog opened before the work is dismissed after it, whatever the
	 * outcome.
	 */
	private class ChangeAvatatTask extends AsyncTask<String, Void, Respond> {
		
		Bitmap bitmap;
		
		/**
		 * Set on the background thread once the upload URL is known and read in onPostExecute,
		 * which AsyncTask runs after doInBackground, so the value is visible there; it stays empty
		 * if the first post fails.
		 */
		private String avatar_url = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogMrg.getInstance().showLoadingDialog(getContext(), "正在上传头像");
		}

		@Override
		protected Respond doInBackground(String... params) {
			try {
				Map<String, String> paramMaps;
				paramMaps = new HashMap<String, String>();
				File file = new File(CROP_PIC_PATH);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				FileInputStream in = new FileInputStream(file);
				// The decoded bitmap is passed to the first post and recycled right after it,
				// before the second post.
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				paramMaps.put("service", "CDN.UploadFile");
				// handleRepond pulls the url field from the upload response; a failed upload
				// returns null without calling the avatar service.
				ImpData impData = JsonUtil.handleRepond(UrlFormat.post(paramMaps, bitmap, null), "url");
				BitmapUtil.recycle(bitmap);
				if (impData.isSuccess()) {
					paramMaps.clear();
					paramMaps.put("service", "User_Info.ChangeAvatar");
					paramMaps.put("avatar_url", impData.getData());
					avatar_url = impData.getData();
					return UrlFormat.post(paramMaps);
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			DialogMrg.getInstance().dismiss();
			// The result is null whenever either post was skipped or threw.
			ImpData impData = JsonUtil.handleRepond(result);
			showToast(impData.getMsg());
			// On success the new URL is shown with a 200 by 200 sizing query, saved under avatar,
			// copied into the in-memory login info and announced by the change_avatar_success
			// broadcast to any registered receiver.
			if (impData.isSuccess()) {
				ImageLoader.getInstance().displayImage(
						avatar_url + "?imageView2/1/w/200/h/200", ivAvatar);
				UserInfoMrg.getInstance().saveString("avatar", avatar_url);
				UserInfoMrg.getInstance().getLoginInfo().setAvatar(avatar_url);
				Intent intent = new Intent();
				intent.setAction("change_avatar_success");
				sendBroadcast(intent);
			}else{
				ToastUtil.show(impData.getMsg());
			}
		}
	}

}

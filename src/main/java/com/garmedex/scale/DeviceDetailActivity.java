/*
 * Shows one scale device's details: a QR code built from its UDID, its note name, and a bottom
 * menu for inviting family, viewing the bound group and unbinding. The device comes in as the
 * serializable "device" extra. initData uses the views found in initView, so initView must run
 * first. Inviting posts share info to the server to get a token, caches the resulting link in
 * shareUrl, and then opens a second menu of share channels. Renaming and unbinding post to the
 * server on executorService and tell other screens to refresh through broadcasts.
 */
package com.garmedex.scale;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Device;
import com.garmedex.scale.model.Group;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ShareInfoUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.CustomEditDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetailActivity extends BaseBottomMenuActivity implements OnClickListener {

	private Button btSetName;
	private ImageView ivQrCode;

	private String shareUrl;
	private Device device;
	private View vPhoneMsg;
	private View vShareToWxFriend;
	private View vShareToPhoneMsg;
	private Button btUnbindDevice;
	private Button btInviteMember;
	private Button btCheckOther;

	@Override
	public void initView() {
		setContentView(R.layout.activity_device_detail);
		findViewById(R.id.ibBack).setOnClickListener(this);
		findViewById(R.id.ibMore).setOnClickListener(this);
		// 调整子图标的位置
		TextView tvNote = ((TextView) findViewById(R.id.tvNote));
		tvNote.setTypeface(getTypeface());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvNote.getLayoutParams();
		// The QR view is half the screen width, and it is both wide and tall at that size.
		// Example: on a screen 1080 wide it is 540 by 540.
		int qrcode_w = CONSTANTS.SCREEN_WIDTH * 1 / 2;
		// The top margin is one third of the height left after the bar, the QR view and 150.5dp.
		// Example: height 1920, bar 60, QR 540 and 451px for the dp value give (1920-60-540-451)/3
		// = 289, with integer division.
		params.topMargin = (CONSTANTS.SCREEN_HEIGHT - CONSTANTS.BAR_HEIGHT - qrcode_w - AndroidUtil.dpToPx(150.5, this)) / 3;
		tvNote.setLayoutParams(params);

		btSetName = (Button) this.findViewById(R.id.btSetName);
		btSetName.setTypeface(getTypeface());
		btSetName.setOnClickListener(this);

		// 调整子图标的大小
		ivQrCode = (ImageView) findViewById(R.id.ivQrCode);
		RelativeLayout.LayoutParams qrParams = (RelativeLayout.LayoutParams) ivQrCode.getLayoutParams();
		qrParams.height = qrcode_w;
		qrParams.width = qrcode_w;
		ivQrCode.setLayoutParams(qrParams);
		ivQrCode.setOnClickListener(this);

		Button btPost = (Button) findViewById(R.id.btPost);
		btPost.setTypeface(getTypeface());
		btPost.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// 获取页面之间的数据交换
		device = (Device) getIntent().getSerializableExtra("device");
		if (device == null) {
			device = new Device();
		}

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setTypeface(getTypeface());
		tvTitle.setText("设备详情");

		// 在这里,刷新各种各样的数据
		System.out.println(device.getUDID());
		// The bitmap is drawn at 3/5 of the screen width, larger than the half-width view that
		// shows it. Example: 648px drawn into a 540px view.
		Bitmap bitmap = BitmapUtil.createQRImage(device.getUDID(), CONSTANTS.SCREEN_WIDTH * 3 / 5);
		ivQrCode.setImageBitmap(bitmap);
		// The bitmap is kept as the view's tag so that onDestroy can find it and recycle it.
		ivQrCode.setTag(bitmap);

		// An empty name shows a placeholder label instead of a blank button.
		if (device.getName().equals("")) {
			btSetName.setText("设置备注");
		} else {
			btSetName.setText(device.getName());
		}

	}

	@Override
	public void changeFont() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibBack:
			finishThisActivity();
			break;
		case R.id.ibMore:
			moreOperation();
			break;
		case R.id.ivQrCode:
			qrCodeOnclick(device.getUDID());
			break;

		case R.id.btSetName:
			setNameOnClick();
			break;
		case R.id.btPost:
			Intent intent = new Intent(this, WeightScaleActivity.class);
			startNewActivity(intent);
			break;
		default:
			break;
		}
	}

	private void moreOperation() {
		// The three menu buttons are created once and reused each time the menu is opened.
		if (btInviteMember == null) {
			btInviteMember = newGrayButton("邀请家人来关注您的体重信息");
			btInviteMember.setOnClickListener(buttonListener);
		}

		if (btUnbindDevice == null) {
			btUnbindDevice = newRedButton("解绑设备");
			btUnbindDevice.setOnClickListener(buttonListener);
		}

		if (btCheckOther == null) {
			btCheckOther = newGrayButton("查看绑定此秤的用户");
		}
		// This listener is set again on every opening. It sends the device's first bound group, so
		// the device must carry at least one group.
		setOnClick(btCheckOther, new OnClickImp() {

			@Override
			public void onClick() {
				Intent intent = new Intent(getContext(), GroupDetailActivity.class);
				intent.putExtra("group", device.getBinded_groups().get(0));
				String title;
				if(device.getName().equals("")){
					title = "悦禾母婴秤";
				}else{
					title = device.getName();
				}
				intent.putExtra("title", title);
				startNewActivity(intent);
			}
		});

		showMenu("请选择", new Button[] { btInviteMember, btCheckOther, btUnbindDevice });

	}

	/**
	 * One listener serves several menu entries and tells them apart by comparing the view object
	 * itself.
	 */
	private OnClickListener buttonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == vPhoneMsg) {
				hideBottomWindow();
				gotoSendMsgPage(shareUrl);
			} else if (v == btUnbindDevice) {
				unbindDevice(device);
			} else if (v == btInviteMember) {
				hideBottomWindow();
				// The first invite fetches a token from the server; later invites reuse the cached
				// link without another request.
				if (shareUrl == null || "".equals(shareUrl)) {
					setShareInfo();
				} else {
					gotoSendMsgPage(shareUrl);
				}
			}
		}

	};

	private void qrCodeOnclick(String UDID) {
		ArrayList<String> urls = new ArrayList<String>();
		urls.add("udid://" + UDID);
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_big_urls", urls);
		intent.putExtra("image_index", 0);
		intent.putExtra("isQrCode", true);
		startNewActivity(intent);
	}

	/**
	 * If put throws, the exception is only printed and whatever fields were already added are
	 * still sent. The group id is turned into a string by appending an empty string.
	 */
	private void setShareInfo() {
		JSONObject json = new JSONObject();
		try {
			json.put("nickname", UserInfoMrg.getInstance().getLoginInfo().getNickname());
			json.put("UUID", UserInfoMrg.getInstance().getLoginInfo().getUUID());
			json.put("UDID", device.getUDID());
			json.put("group_ids", device.getBinded_groups().get(0).getGroup_id()+"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		runTask(new SetShareInfoTask(), json.toString());
	}

	/**
	 * Shows a loading dialog, posts the JSON as type_struct to the Share.SetInfo service, and on
	 * the main thread turns the returned "token" into a link. Example: token "abc" gives
	 * UrlFormat.share_url + "abc".
	 */
	private class SetShareInfoTask extends AsyncTask<String, Void, Respond> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogMrg.getInstance().showLoadingDialog(getContext());
		}

		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("service", "Share.SetInfo");
			map.put("type", "scale_info");
			map.put("type_struct", params[0]);
			return UrlFormat.post(map, false, false);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			DialogMrg.getInstance().dismiss();
			ImpData data = JsonUtil.handleRepond(result, "token");
			if (data.isSuccess()) {
				String token = data.getData();
				// The link is stored in the field before the menu opens, because the channel
				// listeners read shareUrl.
				shareUrl = UrlFormat.share_url + token;
				gotoSendMsgPage(shareUrl);
			} else {
				ToastUtil.show(data.getMsg());
			}
		}
	}

	/**
	 * The two channel buttons are created once, but their listeners are set again on every call.
	 * The SMS listener captures msg, while the other channel reads the shareUrl field; every
	 * caller passes shareUrl, so both send the same link.
	 */
	private void gotoSendMsgPage(final String msg) {
		if (vShareToWxFriend == null) {
			vShareToWxFriend = newIconButton(R.drawable.add_wechat, "微信邀请");
		}
		setOnClick(vShareToWxFriend, new OnClickImp() {

			@Override
			public void onClick() {
				String description = UserInfoMrg.getInstance().getLoginInfo().getNickname() + " 邀请您绑定设备，共同关注体重信息";
				ShareInfoUtil.shareToWeixin(1, shareUrl, "悦禾母婴秤", description, null, getContext());
			}
		});
		if (vShareToPhoneMsg == null) {
			vShareToPhoneMsg = newIconButton(R.drawable.add_message, "短信邀请");
		}
		setOnClick(vShareToPhoneMsg, new OnClickImp() {

			@Override
			public void onClick() {
				String text = UserInfoMrg.getInstance().getLoginInfo().getNickname() + "邀请您加入悦禾家庭群， 点击链接查看相关信息：" + msg;
				// "smsto:" names no recipient, so the user picks one in the messaging app.
				Uri smsToUri = Uri.parse("smsto:");
				Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body", text);
				startNewActivity(intent);
			}
		});
		// The Handler is tied to the looper of the calling thread, here the main thread, and it
		// opens the channel menu 310 ms after the call.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showMenu("以何种方式邀请", new View[] { vShareToWxFriend, vShareToPhoneMsg });
			}
		}, 310);
	}

	private void checkOthers(Device device) {
		hideBottomWindow();
		Intent intent = new Intent(DeviceDetailActivity.this, GroupDetailActivity.class);
		Group group = device.getBinded_groups().get(0);
		intent.putExtra("group", group);
		startNewActivity(intent);
	}

	// 设置设备备注的方法
	private void setNameOnClick() {
		// The button label and the in-memory Device change at once, before the server answers. The
		// upload runs on executorService, and only a reply that JsonUtil counts as success sends
		// the refresh_device_list broadcast.
		DialogMrg.getInstance().showEditDialog(DeviceDetailActivity.this, device.getName(), "设置设备的备注", "确定", new CustomEditDialog.CustomClickListener() {

			@Override
			public void onClick(DialogInterface dialog, EditText editText) {
				btSetName.setText(editText.getEditableText());
				device.setName(editText.getEditableText().toString());

				// 还需要进行上传的。
				final Map<String, String> map = new HashMap<String, String>();
				map.put("service", "Device_User.SetDeviceInfo");
				map.put("UDID", device.getUDID());
				map.put("name", editText.getEditableText().toString());

				executorService.submit(new Runnable() {

					@Override
					public void run() {
						Respond respond = UrlFormat.post(map);
						if (JsonUtil.isRespondSuccss(respond)) {
							Intent intent = new Intent();
							intent.setAction("refresh_device_list");
							sendBroadcast(intent);
						}
					}
				});
			}
		});
	}

	// 解绑设备的方法
	private void unbindDevice(final Device device) {
		// The bottom menu is hidden first. The confirm text depends on whether the user created
		// the device's first bound group.
		hideBottomWindow();
		String msg;
		if (device.getBinded_groups().get(0).isIs_creator()) {
			msg = "解绑母婴秤，并重置该秤为未被任何人绑定时的状态？";
		} else {
			msg = "解绑母婴秤，并不再接收该秤的数据？";
		}
		DialogMrg.getInstance().showConfirmDialog(DeviceDetailActivity.this, msg, "解绑", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogMrg.getInstance().showLoadingDialog(getContext(), "正在解绑设备...");
				// The network call runs off the main thread. The broadcasts go out from that
				// background thread, before the UI update is queued.
				executorService.submit(new Runnable() {
					@Override
					public void run() {
						Map<String, String> map = new HashMap<String, String>();
						map.put("service", "Device_User.UnBindDeviceAndGroup");
						map.put("UDID", device.getUDID());
						// Only a successful reply sends both refresh broadcasts and closes the
						// screen; a failure shows its message and keeps the screen.
						final ImpData data = JsonUtil.handleRepond(UrlFormat.post(map));

						if (data.isSuccess()) {
							// 发送广播，刷新设置秤页面，删除该设备
							Intent intent = new Intent();
							intent.setAction("refresh_device_list");
							sendBroadcast(intent);

							// 通知首页刷新下群的动态
							Intent feedIntent = new Intent();
							feedIntent.setAction("refresh_feed_list");
							sendBroadcast(feedIntent);
						}

						// Dismissing the dialog, finishing the screen and showing a toast are all
						// handed to the UI thread, because this code runs on the executor thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								DialogMrg.getInstance().dismiss();
								if (data.isSuccess()) {
									finishThisActivity();
								} else {
									ToastUtil.show(data.getMsg());
								}
							}
						});
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The QR bitmap from the tag is recycled before the base class tears the activity down.
		BitmapUtil.recycle((Bitmap) ivQrCode.getTag());
		super.onDestroy();
	}

	/**
	 * Reads the groups bound to this device and builds share JSON from the first group's number
	 * and password plus the user's nickname, then passes that JSON to SetShareInfoTask. On success
	 * this task does not dismiss its loading dialog; SetShareInfoTask dismisses one in its own
	 * onPostExecute.
	 */
	private class GetDeviceDetailTask extends AsyncTask<String, Void, Respond> {

		@Override
		protected void onPreExecute() {
			DialogMrg.getInstance().showLoadingDialog(getContext(), "请稍候...");
			super.onPreExecute();
		}

		@Override
		protected Respond doInBackground(String... params) {

			Map<String, String> map = new HashMap<String, String>();
			map.put("service", "Device_User.GetDeviceBindedGroupInfo");
			map.put("UDID", device.getUDID());
			return UrlFormat.post(map);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			ImpData data = JsonUtil.handleRepond(result, "groups");
			// hasError stays true when the reply fails, when the list is null or empty, or when
			// building the JSON throws; in each of these cases the reply's message is shown.
			boolean hasError = true;
			JSONObject json = new JSONObject();
			if (data.isSuccess()) {
				Gson gson = new Gson();
				List<Group> groups = gson.fromJson(data.getData(), new TypeToken<List<Group>>() {
				}.getType());

				if (groups != null && groups.size() > 0) {
					Group group = groups.get(0);

					try {
						json.put("nickname", UserInfoMrg.getInstance().getLoginInfo().getNickname());
						json.put("password", group.getPassword());
						json.put("number", group.getNumber());
						hasError = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (hasError) {
				DialogMrg.getInstance().dismiss();
				ToastUtil.show(data.getMsg());
			} else {
				runTask(new SetShareInfoTask(), json.toString());
			}

		}
	}
}

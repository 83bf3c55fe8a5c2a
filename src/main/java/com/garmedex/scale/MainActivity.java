/*
 * Runs the app's main screen. It hosts the feed, settings and device tabs and binds a scale to a
 * family group through chained background tasks. The tab fragments share one container and switch
 * by show/hide. Startup goes initView, which builds the group-selection popup, then initData,
 * which builds the fragments and either checks the version or starts the heartbeat task directly.
 * Weibo share results arrive through onResponse, and the heartbeat can prompt a profile change or
 * end an expired login. The `udid` field links the device chain to the later bind calls.
 */
package com.garmedex.scale;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmedex.scale.adapter.SelectGroupAdapter;
import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.AppInfoMrg;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.fragment.DeviceFragment;
import com.garmedex.scale.fragment.FeedFragment;
import com.garmedex.scale.fragment.SettingFragment;
import com.garmedex.scale.imp.BindDeviceTask;
import com.garmedex.scale.imp.CreateGroupNumTask;
import com.garmedex.scale.imp.CreateGroupTask;
import com.garmedex.scale.imp.GetGroupListTask;
import com.garmedex.scale.imp.OnTaskImp2;
import com.garmedex.scale.model.Device;
import com.garmedex.scale.model.Group;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.model.Version;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.CustomThreeBtnDialog;
import com.garmedex.scale.widget.RTPullListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWeiboHandler.Response so the Weibo SDK can deliver share results to onResponse; both
 * initData and onNewIntent pass their intent to handleWeiboResponse for this.
 */
public class MainActivity extends BaseFeedActivity implements IWeiboHandler.Response{

	public static final String ACTION_POST_SUCCESS = "post_success";
	public static final String ACTION_ADD_POST_ITEM = "add_post_item";
	private Button btNowPostPhoto , btEditInfo;

	private boolean animationRun;
	private FragmentManager fragmentManager;
	private Fragment feedFragment , settingFragment;
	private Fragment deviceFragment;
	private ImageButton ibHome , ibMe , ibDevice;
	private TextView tvCount;
	/**
	 * Created in initView before init is called, because the popup's initOtherWidget reads
	 * `window.rlBg` through this field. onDestroy also reads its photo tag.
	 */
	public SelectGroupWindow window;
	/**
	 * Set only by handleDevice. Both bind paths read it later, so a bind started from the popup
	 * before any handleDevice call sends an empty string.
	 */
	private String udid = "";
	/**
	 * Created only when version checking is enabled; the update button of the version dialog is
	 * the only reader.
	 */
	private CheckVersion mCheckVersion;
    /**
     * 微博分享接口实例
     */
    private IWeiboShareAPI  weiboShareAPI;
    /**
     * Kept in a field so onDestroy can dismiss the update prompt. onPause deliberately leaves it
     * open.
     */
    private Dialog newVersionDialog;
    /**
     * Every button of the update prompt, and the same-version branch, starts the heartbeat, so it
     * normally runs once after the check. If the activity is finishing or building the dialog
     * throws, no heartbeat starts from here.
     */
    private CheckVersion.NewVersionListener versionListener = new CheckVersion.NewVersionListener(){
		@Override
		public void handleNewVersion(Version newVersion) {
			// A plain equals test: any difference from CONSTANTS.APP_VERSION, including an older
			// server version, shows the prompt.
			if(!newVersion.getVersion().equals(CONSTANTS.APP_VERSION)){//只有版本不一样才提示
				try {
					newVersionDialog = new CustomThreeBtnDialog.Builder(getContext()).setTitle("新版本：悦家母婴秤 " +newVersion.getVersion()).setMessage(newVersion.getUpdate_content()).setThirdButtonClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The third button only closes the prompt; checking stays enabled for
							// the next launch.
							runTask(new HeartbeatTask(), "");
						}
					}).setNegativeButton("不再提醒" ,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The flag is written both to stored app info and to the in-memory
							// copy. Stored, it makes the next initData skip the check; in memory,
							// it keeps the current session consistent.
							AppInfoMrg.put(getContext(), "check_version", false);
							UserInfoMrg.getInstance().getAppInfo().setCheckVersion(false);
							runTask(new HeartbeatTask(), "");


						}
					}).setPositiveButton("更新" ,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCheckVersion.downLoad();
							runTask(new HeartbeatTask(), "");

						}
					}).create();


					// Showing a dialog on a finishing activity would attach it to a window that is
					// going away, so the prompt is skipped then.
					if(!isFinishing()){
						newVersionDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}


			} else {//如果跟当前版本一样就直接运行
				runTask(new HeartbeatTask(), "");
			}

		}
	};

	/**
	 * Popup that forces the user to pick one family group and binds the device to it. It is an
	 * inner class so it can call the activity's runTask and bindDevice.
	 */
	public class SelectGroupWindow extends BlurPopupWindow{

		private SelectGroupAdapter adapter;

		private RTPullListView listView;

		/**
		 * The same list object is given to the adapter, so every change is made in place and must
		 * be followed by notifyDataSetChanged.
		 */
		private List<Group> list = new ArrayList<Group>(); 

		private Button btOk;

		private String code;

		public void setCode(String code) {
			this.code = code;
		}


		/**
		 * Lazily replaces a null code with an empty string, so callers never receive null.
		 */
		public String getCode() {
			if(this.code == null){
				code = "";
			}

			return code;
		}

		private OnTaskImp2 onTaskImp = new OnTaskImp2() {

			@Override
			public void preLoading() {
			}

			@Override
			public void doneLoading(Respond respond) {
				listView.onRefreshComplete();
				// The selected group id is saved before the list is replaced, because the
				// refreshed entries are new objects. Example: group 7 is selected; after the
				// refresh the new entry with id 7 is marked selected again. The value -1 means
				// nothing was selected.
				int selectedGroupId = -1;
				for(int i = 0; i < list.size();i++){
					if(list.get(i).isSelect()){
						selectedGroupId = list.get(i).getGroup_id();
						break;
					}
				}
				list.clear();
				list.addAll(JsonUtil.respond2List(respond));

				for(int i = 0; i < list.size();i++){
					if(list.get(i).getGroup_id() == selectedGroupId){
						list.get(i).setSelect(true);
					}                     		
				}

				// The previous selection may be absent from the new list, so the OK button state
				// is recomputed.
				refreshBtOk();
				adapter.notifyDataSetChanged();
			}
		};
		/**
		 * Reloads from the cache without restoring the selection or recomputing the OK button.
		 */
		public void updateCacheList(){
			list.clear();
			list.addAll(JsonUtil.getCacheGroupList());
			adapter.notifyDataSetChanged();
		}

		/**
		 * The selected flag of the OK button doubles as its enabled state; its click handler acts
		 * only when it is selected, and the background shows the difference.
		 */
		public void refreshBtOk(){
			boolean canClick = false;
			for(int i = 0; i < list.size();i++){
				if(list.get(i).isSelect()){
					canClick = true;
					break;
				}
			}

			btOk.setSelected(canClick);
			if(canClick){
				btOk.setBackgroundResource(R.drawable.sel_white_ok);
			}else{
				btOk.setBackgroundResource(R.drawable.white_btn_ok_h);;
			}
		}


		@Override
		public void initOtherWidget(BaseActivity activity) {
			TextView tvShareText = (TextView) windowView.findViewById(R.id.tvShareText);
			tvShareText.setTypeface(MainActivity.this.getTypeface());
			tvShareText.setText("请绑定一个群来使用母婴秤");
			windowView.findViewById(R.id.btClose).setVisibility(View.GONE);
			//点击背景也不收起
			window.rlBg.setOnClickListener(null);
			btOk = (Button) windowView.findViewById(R.id.btOk);
			btOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(v.isSelected()){
						String group_ids = "";
						// Keeps the id of the last selected group. onSelectListener allows at most
						// one selection, so this is that group.
						for(int i = 0; i < list.size();i++){
							if(list.get(i).isSelect()){
								group_ids = list.get(i).getGroup_id() + "";
							}
						}						
						// hide=true closes the popup once the bind result arrives, whether or not
						// the bind succeeded.
						bindDevice(true, true, group_ids);
					}
				}
			});

			listView = (RTPullListView) windowView.findViewById(R.id.listView);
			ImageButton ibAddGroup = (ImageButton) windowView.findViewById(R.id.ibAddGroup);
			ibAddGroup.setVisibility(View.VISIBLE);
			ibAddGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is hidden before leaving. AddGroupActivity reports back through
					// onActivityResult with request code 0, which binds with hide=false.
					hideView();
					gotoAddGroupPage(true);                    
				}
			});

			adapter = new SelectGroupAdapter(MainActivity.this.getContext(), list);
			adapter.setOnSelectListener(onSelectListener); 
			listView.setAdapter(adapter);
			listView.setonRefreshListener(new RTPullListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					updateListView();
				}
			});

			// The cached groups are shown first; the network is queried only when the cache is
			// null or empty. Pull-to-refresh always queries.
			List<Group> cacheList = JsonUtil.getCacheGroupList();

			if(cacheList != null && cacheList.size() > 0){
				list.addAll(cacheList);
				refreshBtOk();
				adapter.notifyDataSetChanged();
			}else{
				updateListView();
			}
		}

		public void updateListView(){
			MainActivity.this.runTask(new GetGroupListTask(onTaskImp), "");
		}

		public void gotoAddGroupPage(boolean need_bind){

			//以便添加群的活动获取到
			Bitmap bitmap = BitmapUtil.getActivityBackgroundBm(MainActivity.this);
			// The old entry is removed before saving under the same fixed key, so AddGroupActivity
			// reads the current screenshot. The bitmap is recycled only after it has been written.
			ImageLoader.getInstance().getDiskCache().remove("main_activity_blur_pic_name");
			try {
				ImageLoader.getInstance().getDiskCache().save("main_activity_blur_pic_name", bitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
			BitmapUtil.recycle(bitmap);

			Intent intent = new Intent(MainActivity.this.getContext(), AddGroupActivity.class);
			intent.putExtra(MainActivity.class.getSimpleName(), true);
			intent.putExtra("need_bind", need_bind);
			MainActivity.this.startActivityForResult(intent, 0);
			MainActivity.this.overridePendingTransition(R.anim.fadein, 0);
		}


		/**
		 * Gives single selection. Tapping a group toggles it and clears all others; tapping the
		 * selected group again leaves nothing selected, which disables OK.
		 */
		private SelectGroupAdapter.OnSelectListener onSelectListener = new SelectGroupAdapter.OnSelectListener(){

			@Override
			public void listUIchange(Group group) {
				group.setSelect(!group.isSelect());
				btOk.setTag(group.getGroup_id());

				for(int i = 0; i < list.size(); i++){
					Group g = list.get(i);
					if(!group.equals(g)){
						g.setSelect(false);
					}
				}
			}

			@Override
			public void activityUIchange() {
				refreshBtOk();

			}};
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {        
		super.onPause();

		// Open dialogs are dismissed when leaving so they do not outlive the window. The update
		// prompt stays until a button is tapped or the activity is destroyed, since its buttons
		// start the heartbeat.
		DialogMrg.getInstance().dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stop comes before release, because the player cannot be used after release.
		soundPlayer.stop();
		soundPlayer.release();

		FileUtil.deleteFolder(FileUtil.SOUND_PATH, false);

		DialogMrg.getInstance().dismiss();
		if(newVersionDialog != null){
			newVersionDialog.dismiss();
		}

		// The popup keeps a bitmap in its photo view's tag; it is recycled here so it does not
		// outlive the activity.
		BitmapUtil.recycle(((Bitmap)window.ivPhoto.getTag()));
	}




    @Override
    @SuppressLint("CutPasteId")
    public void initView() {
        setContentView(R.layout.activity_main);


        ibHome = (ImageButton) findViewById(R.id.ibHome);
        ibHome.setOnClickListener(this);

        ibMe = (ImageButton) findViewById(R.id.ibMe);
        ibMe.setOnClickListener(this);
        ibDevice = (ImageButton) findViewById(R.id.ibDevice);
        ibDevice.setOnClickListener(this);
        findViewById(R.id.ibScale).setOnClickListener(this);
        tvCount = (TextView) findViewById(R.id.tvCount);

        window = new SelectGroupWindow();
        window.init(this, R.layout.select_group_layout);
        findViewById(R.id.btGotoTest).setOnClickListener(this);
    }

    public FeedFragment getFeedFragment() {
        return (FeedFragment) feedFragment;
    }

    @Override
    public void initData() {
        weiboShareAPI = WeiboShareSDK.createWeiboAPI(getContext(), "YOUR_WEIBO_APP_KEY");
        weiboShareAPI.registerApp();
        // Handles the launch intent too, since a share result can arrive as the intent that
        // started this activity.
        weiboShareAPI.handleWeiboResponse(getIntent(), this);

        ibHome.setSelected(true);

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The three fragments (feed, setting, device) are added once to the same container, all but
        // the feed hidden. Tabs switch by show/hide, so each fragment keeps its state.
        feedFragment = new FeedFragment();
        fragmentTransaction.add(R.id.flFragment, feedFragment, "feed");


        settingFragment = new SettingFragment();
        fragmentTransaction.add(R.id.flFragment, settingFragment, "setting");

        // The device tab's fragment is added the same way, hidden too.
        deviceFragment = new DeviceFragment();
        fragmentTransaction.add(R.id.flFragment, deviceFragment, "device");

        fragmentTransaction.hide(settingFragment);
        fragmentTransaction.hide(deviceFragment);
        fragmentTransaction.commit();

        //首次进入应用的处理
        if(UserInfoMrg.getInstance().getAppInfo().isFirstEnterApp()){

            // The flag is cleared in storage and in memory before opening the QR scanner, so the
            // first-launch flow runs only once. The mask stays until tapped (the rlMask case in
            // onClick).
            AppInfoMrg.put(this, "first_enter_app", false);
            UserInfoMrg.getInstance().getAppInfo().setFirstEnterApp(false);
            UIUtil.gotoScanQrCode(getContext());
            View rlMask = findViewById(R.id.rlMask);
            rlMask.setVisibility(View.VISIBLE);
            rlMask.setOnClickListener(this);
        }

        //找服务器再远程检测版本号
        if(UserInfoMrg.getInstance().getAppInfo().isCheckVersion()){//如果允许检测，就检测，否则不检测
            // With checking on, the heartbeat starts from versionListener after the check; with it
            // off, it starts right away.
            mCheckVersion = new CheckVersion(this);
            mCheckVersion.setmType(CheckVersion.TYPE_MAIN_ACTIVITY);
            mCheckVersion.check(versionListener);
        } else {//不检测就直接执行心跳任务
            runTask(new HeartbeatTask(), "");
        }


    }

	@Override
	public void onClick(View v) {
		// Each tab branch acts only when its button is not already selected. Tapping Home while on
		// Home refreshes the feed instead.
		switch (v.getId()) {
		// The device tab shows the device fragment and hides the other two.
		case R.id.ibDevice:
			if(!ibDevice.isSelected()){
				ibDevice.setSelected(true);
				ibMe.setSelected(false);
				ibHome.setSelected(false);

				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

				fragmentTransaction.show(deviceFragment);
				fragmentTransaction.hide(settingFragment);
				fragmentTransaction.hide(feedFragment);
				fragmentTransaction.commit();
			}

			break;   

		case R.id.ibHome:
			if(!ibHome.isSelected()){
				ibHome.setSelected(true);
				ibMe.setSelected(false);
				ibDevice.setSelected(false);

				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.show(feedFragment);
				fragmentTransaction.hide(settingFragment);
				fragmentTransaction.hide(deviceFragment);
				fragmentTransaction.commit();
			}else{
				if(feedFragment != null){
					((FeedFragment)feedFragment).refreshListView();                    
				}
			}
			break;

		case R.id.ibScale:

			//如果没有绑定秤
			int scale_num = UserInfoMrg.getInstance().getLoginInfo().getScaleNum();
			// A count of zero or below means no scale is bound, so the bind prompt replaces the
			// weighing screen.
			if(scale_num <= 0){
				showBindDialog();
			}else{
				gotoWeight();
			}

			break;

		case R.id.ibMe:
			if(!ibMe.isSelected()){
				ibMe.setSelected(true);
				ibHome.setSelected(false);
				ibDevice.setSelected(false);
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.show(settingFragment);
				fragmentTransaction.hide(feedFragment);
				fragmentTransaction.hide(deviceFragment);

				fragmentTransaction.commit();
			}

			break;   

		case R.id.btGotoTest:
			startNewActivity(new Intent(this, TestActivity.class));
			break;

		case R.id.rlMask:
			v.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	public void showBindDialog(){

		DialogMrg.getInstance().showConfirmDialog(getContext(),"你还没有绑定悦家母婴秤哦", true, "去绑定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UIUtil.gotoScanQrCode(getContext());
			}
		});

	}

	private void gotoWeight(){
		// Scale type -1 means the profile must be completed first, 1 opens WeighActivity, and any
		// other value opens WeightScaleActivity. The menu button is created once and reused on
		// later taps.
		if(UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType() == -1){
			if(btEditInfo == null){
				btEditInfo = newGrayButton("完善资料");
				setOnClick(btEditInfo, new BaseBottomMenuActivity.OnClickImp() {

					@Override
					public void onClick() {
						startNewActivity(new Intent(getContext(), EditScaleInfoActivity.class));
					}
				});
			}

			showMenu("请您先完善资料！再使用母婴秤", new Button[]{btEditInfo});
		}else if(UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType() == 1){
			startNewActivity(new Intent(getContext(),WeighActivity.class));
		} else {
			Intent intent = new Intent(getContext(), WeightScaleActivity.class);
			startNewActivity(intent);
		}
	}

	/**
	 * Builds the post-photo button lazily on first use, then reuses it each time the menu is
	 * shown.
	 */
	public void dispalyBottomMenu(){
		if(btNowPostPhoto == null){
			btNowPostPhoto = newGrayButton("现在去发照片");
			setOnClick(btNowPostPhoto, new BaseBottomMenuActivity.OnClickImp() {

				@Override
				public void onClick() {
					Intent intent = new Intent(getContext(), PostActivity.class);
					startNewActivity(intent);
				}
			});

		}

		showMenu("绑定相框成功", new Button[]{btNowPostPhoto});
	}

	@Override
	public void changeFont() {

	}
	/**
	 * 再按退出程序
	 */
	private long exitTime = 0;

	/**
	 * Back key presses are always consumed. The first matching case wins: bottom menu, comment
	 * view, group popup (its confirm only hides the popup), then double-press exit. Example: a
	 * press at 10000 ms stores the time; a second at 11500 ms is within 2000 ms and finishes; one
	 * at 12500 ms shows the toast again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(!animationRun){
				if(isShowing()){
					hideBottomWindow();
				}else if(isCommentShowing()){
					hideCommentView();
				}else if(window.isShowing()){
					DialogMrg.getInstance().showConfirmDialog(getContext(), "您还没绑定家庭群，现在退出无法使用母婴秤！", "退出", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							window.hideView();
						}
					});

				}else if((System.currentTimeMillis() - exitTime) > 2000){  
					showToast("再按一次退出程序");
					exitTime = System.currentTimeMillis();     
				}else{
					finish();                
				} 
			}       
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;


	}

	/**
	 * Zero or negative hides the badge; 1 to 99 shows the number; 100 or more shows "99+".
	 */
	public void refreshCountView(){

		int not_read = UserInfoMrg.getInstance().getLoginInfo().getNot_read_notice_num();

		if(not_read > 0){        
			tvCount.setVisibility(View.VISIBLE);
			if(not_read <= 99){
				tvCount.setText(not_read + "");
			}else{
				tvCount.setText("99+");
			}
		}else{
			tvCount.setVisibility(View.GONE);
		}
	}
    
    /**
     * Type 0 posts to the WeChat timeline and any other value to a chat. The WeChat API is created
     * and registered on each call.
     */
    public void shareToWeixin(int type){
    	
    	WXWebpageObject webpage = new WXWebpageObject();
        
		webpage.webpageUrl = "www.baidu.com";

		String wxTitle = "测试";
    	String wxText = "测试";

		if(wxTitle.length() > 15){
			wxTitle.substring(0, 14);
		}

		// Measured in bytes of the default charset, cut in characters. Example: 400 three-byte
		// characters make 1200 bytes; half of 400 is 200, below 500, so 201 characters remain. A
		// 1200-character text keeps 499.
		if(wxText.getBytes().length > 1000){
			wxText = wxText.substring(0, wxText.length() / 2 < 500 ? wxText.length()/2 + 1 : 499);
		} 

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "";
		msg.description = "";
		// 写自己要分享的内容
		msg.title += wxText;
		msg.description += wxText;

		Bitmap defaultBmp = BitmapFactory.decodeResource(getResources(), R.drawable.famille_icon);
		msg.thumbData = BitmapUtil.bmpToByteArray(defaultBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in the transaction keeps each request's id distinct.
		req.transaction = "webpage" + String.valueOf(System.currentTimeMillis());
		req.message = msg;

		if(type == 0){//表示分享到朋友圈
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else {//分享到对话
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		
		IWXAPI  wxAPI = WXAPIFactory.createWXAPI(getContext(), "YOUR_WX_APP_ID", false);
		wxAPI.registerApp("YOUR_WX_APP_ID");//注册到微信
		wxAPI.sendReq(req);

    	
    }

    @Override
    public void onResponse(BaseResponse baseResp) {

       System.out.println("能回调吗？");
       // Codes other than 0, 1 and 2 show nothing.
       switch (baseResp.errCode) {
            case 0://分享成功
                showToast("分享成功");
                break;
            case 1://取消分享
                showToast("取消分享");
                break;
            case 2://分享失败
                if(baseResp.errMsg != null) {
                      showToast("分享失败：" + baseResp.errMsg);
                } else {
                      showToast("分享失败");
                }
              
                break;
            default:
                 break;
            }

    }
    
  
   @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When this activity is already running, the Weibo result arrives as a new intent instead
        // of through onCreate.
        weiboShareAPI.handleWeiboResponse(intent, this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Only RESULT_OK results are handled. `data` is read without a null check on both
    	// branches.
    	super.onActivityResult(requestCode, resultCode, data);
    	//获得结果

    	if(resultCode == RESULT_OK){
    		switch (requestCode) {
			case 0:
				String group_ids = data.getStringExtra("group_ids");
				// isCreate defaults to true when the extra is missing, which picks the "group
				// created" success text.
				boolean isCreate = data.getBooleanExtra("isCreate", true);
				bindDevice(false, isCreate,group_ids);
				break;
				
			case 1://设备的咨询

				Device device = (Device) data.getSerializableExtra("device");
				if(settingFragment != null){
					((SettingFragment)settingFragment).handleDevice(device);
				}
				
				break;
			default:
				break;
			}
    		
    	}


    }
    
    /**
     * Starts a three-step chain: get a group number, create the group, bind the device. The
     * loading dialog shown here is dismissed either by bindFailed or when the bind result arrives.
     */
    public void handleDevice(Device device){
    	udid = device.getUDID();
    	DialogMrg.getInstance().showLoadingDialog(this);
    	runCreateGroupNumTask();
    	
    }

	private void runCreateGroupNumTask(){
		runTask(new CreateGroupNumTask(new CreateGroupNumTask.ResultStringImp(){

			@Override
			public void handleString(String group_num) {

				// An empty result is the failure signal at each step and ends the chain through
				// bindFailed.
				if(group_num.equals("")){
					bindFailed();
				}else{
					runCreateGroupTask(group_num);
				}
			}

		}), "");
	}

	private void runCreateGroupTask(String group_num){
		runTask(new CreateGroupTask(new CreateGroupNumTask.ResultStringImp(){

			@Override
			public void handleString(String result) {

				//成功返回的是group_id

				if(result.equals("")){
					bindFailed();
				}else{
					// Uses the udid saved by handleDevice, together with the new group id.
					runBindDeviceTask(udid, result);
				}
			}

		}), group_num);
	}
	
	/**
	 * On success the device lists are refreshed, and the scale count is raised in memory and in
	 * storage. Example: 0 becomes 1, so the next scale-button tap goes to gotoWeight instead of
	 * the bind prompt.
	 */
	public void runBindDeviceTask(String udid ,String group_id){
		runTask(new BindDeviceTask(new OnTaskImp2(){

			@Override
			public void preLoading() {

			}

			@Override
			public void doneLoading(Respond respond) {

				DialogMrg.getInstance().dismiss();
				ImpData data = JsonUtil.handleRepond(respond);
				if(data.isSuccess()){
					//需要更新秤列表
					if(settingFragment != null){
						((SettingFragment)settingFragment).updateDeviceList(true);
						((DeviceFragment)deviceFragment).updateDeviceList();
					}

					int scale_num = UserInfoMrg.getInstance().getLoginInfo().getScaleNum();
					UserInfoMrg.getInstance().getLoginInfo().setScaleNum(scale_num + 1);
					UserInfoMrg.getInstance().saveInt("scale_num", scale_num + 1);

					showBindSuccessDialog();
				}else{
					showToast(data.getMsg());
				}

			}

		}), udid, group_id);
	}
	
	/**
	 * For type -1 it goes straight to profile editing with no dialog. Otherwise it broadcasts
	 * refresh_feed_list and shows a dialog whose button opens the weighing screen for that type.
	 * scale_type is final so the listener can capture it.
	 */
	public void showBindSuccessDialog(){
		
		final int scale_type = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType();
		if(scale_type == -1){
			Intent intent = new Intent(MainActivity.this, EditScaleInfoActivity.class);
			startNewActivity(intent);
		}else{
			Intent intent = new Intent();
			intent.setAction("refresh_feed_list");
			sendBroadcast(intent);
		
			DialogMrg.getInstance().showMessageDialog(MainActivity.this, "绑定母婴秤成功，马上开始使用母婴秤吧", "确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = null;
					if(scale_type == 1){
						intent = new Intent(getContext(), WeighActivity.class);
					}else{
						intent = new Intent(getContext(), WeightScaleActivity.class);
					}
					startNewActivity(intent);
				}
			});
		}
	}
	
	private void bindFailed(){
		
		DialogMrg.getInstance().dismiss();
		ToastUtil.show("绑定悦家母婴秤失败，请检查网络后重试！");
	}
	
	/**
	 * hide=true comes from the popup's OK button, hide=false from AddGroupActivity's result. The
	 * success title depends on that, and for hide=false also on isCreate. The scale type is read
	 * when the button is tapped, not when the bind finishes.
	 */
	private void bindDevice(final boolean hide , final boolean isCreate,String group_ids){
		runTask(new BindDeviceTask(new OnTaskImp2(){

			@Override
			public void preLoading() {
				DialogMrg.getInstance().showLoadingDialog(getContext(), "正在绑定...");
			}

			@Override
			public void doneLoading(Respond respond) {

				if(hide){
					window.hideView();
				}

				DialogMrg.getInstance().dismiss();
				if(JsonUtil.isRespondSuccss(respond)){
					//需要更新秤列表
					if(settingFragment != null){
						((SettingFragment)settingFragment).updateDeviceList(true);
						((DeviceFragment)deviceFragment).updateDeviceList();
					}

					String title = "";
					if(hide){
						title = "绑定成功，马上开始使用母婴秤吧~";
					}else{
						title = isCreate ?"创建家庭群成功，并且将该母婴秤与之绑定，马上开始使用母婴秤吧~":"加入家庭群成功，并且将该母婴秤与之绑定，马上开始使用母婴秤吧~";
					}

					DialogMrg.getInstance().showMessageDialog(getContext(), title, "确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = null;
							if(UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType() == -1){
								intent = new Intent(getContext(), EditScaleInfoActivity.class);
							}else if(UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType() == 1){
								intent = new Intent(getContext(), WeighActivity.class);
							}else{
								intent = new Intent(getContext(), WeightScaleActivity.class);
							}
							startNewActivity(intent);
						}
					});
				}else{
					showToast("绑定失败了");
				}
			}

		}), udid, group_ids);
	}
	public interface OnShareWindowListener{
		public void onDelete();
		public void onShareToWx(int type);//0分享到朋友圈，1分享到微信好友
		public void onShareToWeibo(IWeiboShareAPI api);
	}

	OnShareWindowListener shareWindowListener;

	/**
	 * Posts the heartbeat service call off the main thread, then reads the "info" data on the main
	 * thread. It may prompt a profile change or, on ret 401, end the session.
	 */
	private class HeartbeatTask extends AsyncTask<String, Void, Respond>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Respond doInBackground(String... params) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("service", "User_Enter.Heartbeat");
            return UrlFormat.post(map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            ImpData impData = JsonUtil.handleRepond(result, "info");
            if(impData.isSuccess()){
                try {
                    JSONObject jo = new JSONObject(impData.getData());
                    int type = JsonUtil.getInt(jo,"type");
                    //判断是否到达了预产期
                    int is_get_to_expect_born_date = JsonUtil.getInt(jo,"is_get_to_expect_born_date");
                    // Stays 0 when baby_birth_info is missing or empty, so the type 2 prompt
                    // cannot fire then; only the first entry is read.
                    int is_get_to_one_year = 0; //宝宝是否到了一岁
                    if(!jo.isNull("baby_birth_info")){
                        JSONArray ja = jo.getJSONArray("baby_birth_info");
                        if(ja != null && ja.length() > 0){
                            JSONObject infoObj = ja.getJSONObject(0);
                            is_get_to_one_year = JsonUtil.getInt(infoObj,"is_get_to_one_year");
                        }
                    }
                    boolean needDialog = false;
                    String message = "";

                    // At most one prompt: type 1 with the due date reached, or type 2 with the
                    // baby a year old. The isFinishing check below keeps it off a closing window.
                    if(type == 1 && is_get_to_expect_born_date == 1){
                        needDialog = true;
                        message = "您的预产期已经到达，需要将资料更改为产后模式吗？";
                    }else if(type == 2 && is_get_to_one_year == 1){
                        needDialog = true;
                        message = "宝宝已经满一周岁了，需要将资料更改为普通用户模式吗？";
                    }

                    if(!isFinishing()){
                        if(needDialog){
                            DialogMrg.getInstance().showConfirmDialog(getContext(), message,true, "去更改", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startNewActivity(new Intent(getContext(), EditScaleInfoActivity.class));
                                }
                            });
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                //登录信息过期
                if(impData.getRet() == 401){
                    ToastUtil.show("登录信息已过期，请重新登录！");

                    UserInfoMrg.getInstance().clear();
                    FileUtil.deleteFolder(FileUtil.ROOT_PATH, false);
                    startNewActivity(new Intent(getContext(), LoginActivity.class));
                    finish();
                }
            }
        }
    }

}

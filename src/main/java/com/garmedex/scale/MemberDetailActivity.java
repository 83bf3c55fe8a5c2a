/*
 * Shows one member's profile and lets the viewer apply to, agree with, ignore or delete that
 * member as family. The header is first filled from the Member passed in the Intent, then
 * UserInfoDetailTask refreshes nickname, alias, account and a row of photo thumbnails from the
 * server. The type field decides, through setupUI, which header buttons appear and whether the
 * bottom menu deletes or ignores; confirmed actions and a successful AgreeTask change type, call
 * setupUI and send a broadcast carrying the member's uid. The bottom menu and its overlay open and
 * close through paired animations whose shared listener sets animationRun, which blocks menu taps
 * until an animation ends. A blurred, shrunken screenshot is kept in ivBgBlur's tag, recycled when
 * replaced and in onDestroy.
 */
package com.garmedex.scale;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.BaseInfo;
import com.garmedex.scale.model.Member;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.HttpUtil;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.CustomEditDialog;
import com.garmedex.scale.widget.RTPullListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @ClassName: MemberDetailActivity
 * @Description: 展示家人资料；申请家人；同意申请
 */
public class MemberDetailActivity extends BaseActivity implements View.OnClickListener {

    /** 当前查看的成员 **/
    private Member               member;
    /** 查看的成员是否已经是家人 **/
    public static final int      TYPE_IS_FRIEND          = 0;
    /**
     * With TYPE_NOT_FRIEND, setupUI shows only the apply button and hides the menu opener, so the
     * bottom menu cannot be reached.
     */
    public static final int      TYPE_NOT_FRIEND         = 1;
    /** 对方申请成为家人，待同意 **/
    public static final int      TYPE_APPLY              = 2;

    /**
     * Holds one of the TYPE_ constants and starts at 0, which is TYPE_IS_FRIEND. It changes when a
     * delete or ignore is confirmed or an agree succeeds, and onClick reads it to choose what
     * btPositive does.
     */
    private int                  type;

    private TextView             tvNickname, tvAlias, tvUsername;
    /**
     * Both are cast to Button inside the tasks, so the layout must declare them as buttons.
     */
    private View                 btApply, btAgree;

    private LinearLayout         llPhotos;
    private ImageView            ivAvatar;

    /**
     * ibRight opens the bottom menu, rlBlur is the overlay behind it that closes the menu when
     * tapped, and llFriend is shown only while type is TYPE_IS_FRIEND.
     */
    private View                 ibRight, rlBlur, llFriend;
    private View                 llMenus;
    /**
     * setupUI sets its label to match the action onClick will run for the current type.
     */
    private Button               btPositive;

    private RTPullListView       listView;
    /**
     * Set in UserInfoDetailTask.onPreExecute and cleared at the end of its onPostExecute, so a
     * pull-to-refresh during a load does not start a second task.
     */
    private boolean              isLoading;
    /** 图片加载成功后累加计算图片的个数，错误时不进行统计 **/
    private int                  loadedPicCount          = 0;

    // blur background
    private ImageView            ivBgBlur;
    /**
     * All four share animationListener, which tells them apart by identity in onAnimationEnd to
     * decide which view becomes visible or invisible.
     */
    private Animation            fadeinAnimation, fadeoutAnimation, upAnimation, downAnimation;
    /**
     * True from an animation's start to its end; onClick ignores menu open, cancel and confirm
     * taps while it is set.
     */
    private boolean              animationRun;
    /**
     * Length in milliseconds of each fade and slide.
     */
    private static final int     DURATION                = 200;

    @Override
    public void initView() {
        // The layout must be set before any findViewById below, or every lookup would return null.
        setContentView(R.layout.activity_member_detail);

        findViewById(R.id.ibLeft).setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setTypeface(getTypeface());

        this.ibRight = findViewById(R.id.ibRight);
        ibRight.setOnClickListener(this);
        // Hidden until setupUI shows it for the friend or apply case.
        ibRight.setVisibility(View.GONE);

        // List View
        listView = (RTPullListView) findViewById(R.id.listView);

        // 底部滑出菜单
        this.llMenus = findViewById(R.id.llMenus);
        this.btPositive = (Button) findViewById(R.id.btPositive);
        btPositive.setOnClickListener(this);
        btPositive.setTypeface(getTypeface());
        Button btNegative = (Button) findViewById(R.id.btNegative);
        btNegative.setOnClickListener(this);
        btNegative.setTypeface(getTypeface());
        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        tvMessage.setTypeface(getTypeface());

        // List View 的 Header
        View headerView = listView.getHeaderView();
        headerView.findViewById(R.id.rlNote).setOnClickListener(this);
        headerView.findViewById(R.id.rlPhoto).setOnClickListener(this);
        llPhotos = (LinearLayout) findViewById(R.id.llPhotos);
        ivAvatar = (ImageView) headerView.findViewById(R.id.ivAvatar);

        tvNickname = (TextView) headerView.findViewById(R.id.tvNickname);
        tvNickname.setTypeface(getTypeface());

        tvAlias = (TextView) headerView.findViewById(R.id.tvAlias);
        tvAlias.setTypeface(getTypeface());

        tvUsername = (TextView) headerView.findViewById(R.id.tvUsername);
        tvUsername.setTypeface(getTypeface());

        TextView tvText = (TextView) headerView.findViewById(R.id.tvText);
        tvText.setTypeface(getTypeface());
        TextView tvPhoto = (TextView) headerView.findViewById(R.id.tvPhoto);
        tvPhoto.setTypeface(getTypeface());

        this.llFriend = headerView.findViewById(R.id.llFriend);
        this.btApply = headerView.findViewById(R.id.btApply);
        this.btAgree = headerView.findViewById(R.id.btAgree);

        // blur
        ivBgBlur = (ImageView) findViewById(R.id.ivBgBlur);
        rlBlur = findViewById(R.id.rlBlur);
        rlBlur.setOnClickListener(this);

        btApply.setOnClickListener(this);
        btAgree.setOnClickListener(this);
        ivAvatar.setOnClickListener(this);

        // The list gets no adapter; the profile content lives in its header, and the list supplies
        // pull-to-refresh.
        listView.setAdapter(null);
        listView.setonRefreshListener(new RTPullListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Skips the refresh while a load is still running; RTPullListView's indicator is
                // then left to the running task, which calls onRefreshComplete.
                if (!isLoading) {
                    runTask(new UserInfoDetailTask(), "");
                }
            }
        });
    }

    @Override
    public void initData() {
        initAnim();

        Intent intent = getIntent();
        // A missing extra falls back to an empty Member so the code below can still run; getUUID
        // must then return non-null for the comparison that follows.
        member = (Member) intent.getSerializableExtra("member");

        if (member == null) {
            // 防止崩溃
            member = new Member();
        }

        // 首先展示Intent中带来的数据
        tvNickname.setText(member.getNickname());

        // Viewing one's own profile hides the alias row, because tapping it would open the alias
        // editor for this UUID.
        if (member.getUUID().equals(UserInfoMrg.getInstance().getLoginInfo().getUUID())) {
            // 查看本人
            findViewById(R.id.rlNote).setVisibility(View.GONE);
        } else {
            tvAlias.setText(member.getAlias());
        }
        tvUsername.setText("账号：" + member.getUsername());
        UIUtil.setMiddleAvatar(member.getAvatar(), ivAvatar, true);

        // 加载该成员的资料和图片，图片加载完成后做背景模糊
        runTask(new UserInfoDetailTask(), "");

        // 如果下载的图片不够，也能全屏模糊
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // One second after start, if no blurred bitmap has been stored in the tag yet, for
                // example because the thumbnails have not all loaded, the screen is blurred as it
                // currently looks.
                if (ivBgBlur.getTag() == null) {
                    setScreenBlurBg();
                }
            }
        }, 1000);

    }

    /**
     * Builds the four menu animations once; initData calls it before any click can start them.
     */
    private void initAnim() {
        fadeinAnimation = new AlphaAnimation(0.f, 1.f);
        fadeinAnimation.setDuration(DURATION);
        fadeinAnimation.setAnimationListener(animationListener);

        fadeoutAnimation = new AlphaAnimation(1.f, 0.f);
        fadeoutAnimation.setDuration(DURATION);
        fadeoutAnimation.setAnimationListener(animationListener);

        // Offsets are fractions of the view's own size: the menu starts one full height below its
        // place (1.0) and slides up to rest (0.0); downAnimation below runs the reverse.
        upAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        upAnimation.setDuration(DURATION);
        upAnimation.setAnimationListener(animationListener);

        downAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        downAnimation.setDuration(DURATION);
        downAnimation.setAnimationListener(animationListener);
    }

    @Override
    public void onClick(View view) {
        // Menu clicks check animationRun; the other buttons act at once.
        switch (view.getId()) {
            case R.id.ibLeft:
                // 返回
                finishThisActivity();
                break;
            case R.id.ibRight:
                // 显示删除等菜单按钮
                if (!animationRun) {
                    // The overlay fades in while the menu slides up; their VISIBLE state is set
                    // only when the animations end, by animationListener.
                    rlBlur.startAnimation(fadeinAnimation);
                    llMenus.startAnimation(upAnimation);
                }
                break;
            case R.id.ivAvatar:
                // 浏览大头像
                String avatar = member.getAvatar();
                // An empty avatar string means there is no picture, so nothing opens; getAvatar
                // must not return null here.
                if (avatar.equals("")) {
                    // 没有头像，不能查看大图
                } else {
                    Intent intent = new Intent(getContext(), ImagePagerActivity.class);
                    ArrayList<String> urls = new ArrayList<String>();
                    // Appends a resize query with 512 for both width and height to the avatar URL
                    // before handing it to the pager.
                    urls.add(avatar + "?imageView2/1/w/" + 512 + "/h/" + 512);
                    intent.putExtra("image_big_urls", urls);
                    // Index 0 selects the single URL in the list.
                    intent.putExtra("image_index", 0);
                    startNewActivity(intent);
                }
                break;
            case R.id.rlBlur:
            case R.id.btNegative:
                // 底部弹出菜单：取消
                if (!animationRun) {
                    rlBlur.startAnimation(fadeoutAnimation);
                    llMenus.startAnimation(downAnimation);
                }
                break;
            case R.id.btPositive:
                // 底部弹出菜单：确定
                if (!animationRun) {
                    // The menu closes first, then the action depends on type; TYPE_NOT_FRIEND
                    // triggers nothing, since the menu is hidden for it anyway.
                    rlBlur.startAnimation(fadeoutAnimation);
                    llMenus.startAnimation(downAnimation);
                    // 分类讨论
                    if (type == TYPE_IS_FRIEND) {
                        deleteMember();
                    } else if (type == TYPE_APPLY) {
                        ignoreMember();
                    }
                }
                break;
            case R.id.rlNote:
                // 修改备注名
                Intent intent = new Intent(getContext(), ChangeInfoActivity.class);
                intent.putExtra("alias", tvAlias.getText());
                intent.putExtra("type", ChangeInfoActivity.TYPE_OF_ALIAS);
                intent.putExtra("UUID", member.getUUID());
                // Request code 0 is the one onActivityResult matches to take the edited alias
                // back.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                break;
            case R.id.rlPhoto:
                // 显示所有的包括Ta的笔记
                Intent i = new Intent(getContext(), FeedListActivity.class);
                // Passes a boolean extra keyed by this class's simple name along with the member
                // being viewed.
                i.putExtra(MemberDetailActivity.class.getSimpleName(), true);
                i.putExtra("member", member);
                startNewActivity(i);
                break;
            case R.id.btApply:
                // Opens a custom edit dialog that does not close when touched outside.
                CustomEditDialog.Builder builder = new CustomEditDialog.Builder(getContext());
                CustomEditDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;
            case R.id.btAgree:
                // The member's uid becomes params[0] of AgreeTask, which sends a null uid as an
                // empty string.
                runTask(new AgreeTask(), member.getUid());
                break;
        }
    }

    /**
     * After the user confirms, the screen switches to TYPE_NOT_FRIEND before the request is sent;
     * the request runs on executorService, and only a respond with state 0 and a JSON error of 0
     * leads to the delete_member_from_user_detail broadcast with the uid. Other outcomes are only
     * logged.
     */
    private void deleteMember() {
        DialogMrg.getInstance().showConfirmDialog(getContext(), "是否删除家人？", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                type = TYPE_NOT_FRIEND;
                setupUI();
                executorService.submit(new Runnable() {

                    @Override
                    public void run() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("uid", member.getUid());
                        map.put("friendsubmit", "1");
                        Respond respond = HttpUtil.post(getResources().getString(R.string.http_ignore_friend), map);
                        if (respond != null && respond.getState() == 0) {
                            try {
                                JSONObject object = new JSONObject(respond.getData());
                                // Requires the error field to be present and equal to 0; any parse
                                // error lands in the catch and sends no broadcast.
                                if (!object.isNull("error") && object.getInt("error") == 0) {
                                    BaseInfo baseInfo = new BaseInfo();
                                    baseInfo.setFmembers(baseInfo.getFmembers() - 1);
                                    Intent intent = new Intent();
                                    intent.putExtra("uid", member.getUid());
                                    intent.setAction("delete_member_from_user_detail");
                                    sendBroadcast(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Works like deleteMember: confirm, switch the screen to TYPE_NOT_FRIEND, post in the
     * background, and on success broadcast ignore_member_apply_from_user_detail with the uid so
     * the apply list can drop that record.
     */
    private void ignoreMember() {
        DialogMrg.getInstance().showConfirmDialog(getContext(), "是否忽略该请求？", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                type = TYPE_NOT_FRIEND;
                setupUI();
                executorService.submit(new Runnable() {

                    @Override
                    public void run() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("uid", member.getUid());
                        map.put("friendsubmit", "1");
                        Respond respond = HttpUtil.post(getResources().getString(R.string.http_ignore_friend), map);
                        if (respond != null && respond.getState() == 0) {
                            try {
                                JSONObject object = new JSONObject(respond.getData());
                                // Unlike deleteMember there is no isNull check; a missing error
                                // field makes getInt throw, which the catch logs, and no broadcast
                                // is sent.
                                if (object.getInt("error") == 0) {
                                    // 通知从被申请列表中删除这条记录
                                    Intent intent = new Intent();
                                    intent.setAction("ignore_member_apply_from_user_detail");
                                    intent.putExtra("uid", member.getUid());
                                    sendBroadcast(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the alias editor, request code 0, updates the shown alias;
        // other results are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                String alias = data.getStringExtra("alias");
                tvAlias.setText(alias);
            }
        }
    }

    // 截取当前画面，模糊后设为背景
    private void setScreenBlurBg() {
        // Work runs on executorService so screenshot, scaling and blurring stay off the main
        // thread; only the view update is posted back with runOnUiThread.
        executorService.submit(new Runnable() {

            @Override
            public void run() {
                // 对Activity当前画面进行模糊化处理
                final Bitmap bitmap = BitmapUtil.myShot(MemberDetailActivity.this);
                if (bitmap != null) {
                    // Each side is cut to a third by integer division, e.g. 1080×1920 becomes
                    // 360×640, which makes the blur cheaper.
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // 先进行一次“松弛”压缩
                    final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w / 3, h / 3, false);
                    // createScaledBitmap may return the same object when the size does not change,
                    // so the source is recycled only when a new bitmap was made.
                    if (!scaledBitmap.equals(bitmap)) {
                        bitmap.recycle();
                    }
                    // 对原始画面进行局部模糊，Radius越大越模糊
                    final Bitmap blurBitmap = BitmapUtil.doBlur(scaledBitmap, 20);
                    if (!bitmap.equals(blurBitmap)) {
                        bitmap.recycle();
                    }
                    // ImageView changes must happen on the main thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // 修改背景视图
                            ivBgBlur.setImageBitmap(blurBitmap);
                            // 回收之前的Bitmap
                            Bitmap tagBitmap = (Bitmap) ivBgBlur.getTag();
                            // The tag holds the last blurred bitmap; it is recycled on replacement
                            // unless it is the one just set, and onDestroy recycles the final one.
                            if (tagBitmap != null && !blurBitmap.equals(tagBitmap)) {
                                tagBitmap.recycle();
                            }
                            ivBgBlur.setTag(blurBitmap);
                        }
                    });
                }
            }
        });
    }

    /**
     * No font change here; initView sets typefaces once on each text view.
     */
    @Override
    public void changeFont() {
    }

    /**
     * Agrees to a pending request: the button is disabled and relabelled while posting the
     * applicant's uid with empty gid and notename. Success requires state 0 and a JSON error of 0;
     * then type becomes TYPE_IS_FRIEND, setupUI runs and agree_to_be_member_from_user_detail is
     * broadcast. The button is re-enabled and its label restored either way.
     */
    private class AgreeTask extends AsyncTask<String, Void, Respond> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btAgree.setClickable(false);
            ((Button) btAgree).setText("请稍候...");
        }

        @Override
        protected Respond doInBackground(String... params) {
            Map<String, String> map = new HashMap<String, String>();
            // A null uid is posted as an empty string.
            if (params[0] == null) {
                map.put("applyuid", "");
            } else {
                map.put("applyuid", params[0]);
            }
            map.put("gid", "");
            map.put("notename", "");
            map.put("agreesubmit", "1"); // 提交申请：1，同意申请：1
            return HttpUtil.post(getResources().getString(R.string.http_apply_and_agree_friend), map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            boolean isAgreed = false;
            if (result != null && result.getState() == 0) {
                try {
                    JSONObject object = new JSONObject(result.getData());
                    // A missing or non-zero error field, or unparsable data, counts as failure and
                    // brings the retry toast.
                    if (!object.isNull("error") && object.getInt("error") == 0) {
                        isAgreed = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!isAgreed) {
                // 申请失败
                showToast("添加家人失败了，请重新同意");
            } else {
                showToast("添加家人成功");
                type = TYPE_IS_FRIEND;
                setupUI();
                // 广播接收做UI刷新
                Intent intent = new Intent();
                intent.putExtra("uid", member.getUid());
                intent.setAction("agree_to_be_member_from_user_detail");
                BaseInfo baseInfo = new BaseInfo();
                baseInfo.setApplynum(baseInfo.getApplynum() - 1);
                baseInfo.setFmembers(baseInfo.getFmembers() + 1);
                sendBroadcast(intent);
            }
            // Runs after both outcomes, so the button is always usable again once the request
            // ends.
            btAgree.setClickable(true);
            ((Button) btAgree).setText("同意成为家人");
        }
    }

    /**
     * Sends a family request for its own Member with params[0] as the apply message. On success
     * the label changes and the button stays unclickable, so the request cannot be sent twice; on
     * failure only clickability returns and the waiting label stays.
     */
    private class ApplyTask extends AsyncTask<String, Void, Respond> {

        /**
         * Shadows the activity's member field; inside this task member means the one given to the
         * constructor.
         */
        private Member member;

        public ApplyTask(Member member) {
            this.member = member;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btApply.setClickable(false);
            ((Button) btApply).setText("请稍候");
        }

        @Override
        protected Respond doInBackground(String... params) {
            String uid = member.getUid();
            // A null uid is posted as an empty string.
            if (uid == null) {
                uid = "";
            }
            Map<String, String> map = new HashMap<String, String>();
            map.put("applyuid", uid);
            map.put("addsubmit", "1");
            map.put("note", "");// 备注名称
            // execute must receive the message as its first argument, or params[0] throws.
            map.put("applyMessage", params[0]);
            return HttpUtil.post(getResources().getString(R.string.http_apply_and_agree_friend), map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            boolean isApplied = false;
            if (result != null && result.getState() == 0) {
                try {
                    JSONObject object = new JSONObject(result.getData());
                    if (!object.isNull("error") && object.getInt("error") == 0) {
                        isApplied = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (isApplied) {
                ((Button) btApply).setText("已申请");
            } else {
                // 申请失败
                btApply.setClickable(true);
            }
        }
    }

    /**
     * Loads the member's profile and thumbnail URLs and fills the header; the blurred background
     * is rebuilt once every thumbnail has loaded.
     */
    private class UserInfoDetailTask extends AsyncTask<String, Void, Respond> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
        }

        @Override
        protected Respond doInBackground(String... params) {
            // 根据屏幕宽度计算一行能放下的图片个数
            int paddingH = AndroidUtil.dpToPx(100, getContext());
            int width = CONSTANTS.SCREEN_WIDTH - paddingH;
            int itemWidth = AndroidUtil.dpToPx(60, getContext());
            int picsPerRow = width / itemWidth;
            Map<String, String> map = new HashMap<String, String>();
            // The service name, the viewed member's UUID and the picture count go to
            // UrlFormat.post.
            map.put("service", "User_Info.GetUserInfo");
            map.put("other_UUID", member.getUUID());
            map.put("feed_pic_num", picsPerRow + "");
            return UrlFormat.post(map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            // The pull indicator is stopped before the result is checked, so it ends even on
            // failure.
            listView.onRefreshComplete();
            if (JsonUtil.isRespondSuccss(result)) {
                try {
                    JSONObject object = new JSONObject(result.getData());
                    if (!object.isNull("data")) {
                        // The fields sit under data.info; a missing object makes getJSONObject
                        // throw, the catch logs it and earlier text stays on screen.
                        object = object.getJSONObject("data");
                        object = object.getJSONObject("info");
                        if (!object.isNull("nickname")) {
                            tvNickname.setText(object.getString("nickname"));
                        }
                        if (!object.isNull("alias")) {
                            tvAlias.setText(object.getString("alias"));
                        }
                        if (!object.isNull("username")) {
                            tvUsername.setText("账号：" + object.getString("username"));
                        }
                        if (!object.isNull("pics")) {
                            // 快速刷新
                            llPhotos.removeAllViews();
                            final JSONArray images = object.getJSONArray("pics");
                            // Restarted at 0 for each load; only successful loads increase it, so
                            // a single failed image keeps this path from triggering the blur.
                            loadedPicCount = 0;
                            int width = AndroidUtil.dpToPx(50, getContext());
                            int rightMargin = AndroidUtil.dpToPx(10, getContext());
                            int imageSize = images == null ? 0 : images.length();
                            for (int i = 0; i < imageSize; i++) {
                                ImageView im = new ImageView(getContext());
                                // Each thumbnail is a 50 dp square with a 10 dp right margin, 60
                                // dp in all, which matches itemWidth used to size the request.
                                LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(width, width);
                                pp.rightMargin = rightMargin;
                                im.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                im.setLayoutParams(pp);
                                llPhotos.addView(im);
                                // Appends a resize query with width 200 to each picture URL.
                                ImageLoader.getInstance().displayImage(images.getString(i) + "?imageView2/2/w/" + 200, im, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        loadedPicCount++;
                                        // When every picture in this response has loaded, the
                                        // screen is blurred again so the background includes the
                                        // thumbnails.
                                        if (loadedPicCount == images.length()) {
                                            setScreenBlurBg();
                                        }
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showToast("网络出错，请检查你的网络");
            }
            // Reached on success, failure and caught exceptions, so refreshing is always allowed
            // again.
            isLoading = false;
        }
    }

    /**
     * Maps type to header and menu state; the default branch covers TYPE_IS_FRIEND and any other
     * unlisted value. TYPE_NOT_FRIEND leaves btPositive's label unchanged, since ibRight is hidden
     * and the menu cannot open.
     */
    private void setupUI() {
        switch (type) {
            default:
                llFriend.setVisibility(View.VISIBLE);
                btApply.setVisibility(View.GONE);
                btAgree.setVisibility(View.GONE);
                ibRight.setVisibility(View.VISIBLE);
                btPositive.setText("删除家人");
                break;
            case TYPE_NOT_FRIEND:
                btApply.setVisibility(View.VISIBLE);
                btAgree.setVisibility(View.GONE);
                llFriend.setVisibility(View.GONE);
                ibRight.setVisibility(View.GONE);
                break;
            case TYPE_APPLY:
                btAgree.setVisibility(View.VISIBLE);
                btApply.setVisibility(View.GONE);
                llFriend.setVisibility(View.GONE);
                ibRight.setVisibility(View.VISIBLE);
                btPositive.setText("忽略该请求");
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key's down event is handled here, and it is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 注意只限于弹出菜单对返回键的监听
            if (llMenus.getVisibility() == View.VISIBLE) {
                // With the menu visible, back closes it the same way the cancel button does,
                // without checking animationRun.
                rlBlur.startAnimation(fadeoutAnimation);
                llMenus.startAnimation(downAnimation);
            } else {
                // Otherwise back leaves the screen through finishThisActivity, as the back button
                // does.
                finishThisActivity();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Animation 监听器
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            animationRun = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Visibility is set when each animation ends; hiding uses INVISIBLE, not GONE, so the
            // views keep their layout space.
            if (animation.equals(fadeinAnimation)) {
                rlBlur.setVisibility(View.VISIBLE);
            }
            if (animation.equals(fadeoutAnimation)) {
                rlBlur.setVisibility(View.INVISIBLE);
            }

            if (animation.equals(upAnimation)) {
                llMenus.setVisibility(View.VISIBLE);
            }
            if (animation.equals(downAnimation)) {
                llMenus.setVisibility(View.INVISIBLE);
            }

            // Cleared after every animation, allowing the next menu tap.
            animationRun = false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics session for this screen; onPause ends it.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Closes any dialog DialogMrg is showing when the screen pauses.
        DialogMrg.getInstance().dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the last blurred bitmap kept in the tag; nothing else holds a reference to it once
        // the screen is gone.
        if (ivBgBlur.getTag() != null) {
            Bitmap b = (Bitmap) ivBgBlur.getTag();
            b.recycle();
        }
    }
}

/*
 * Runs a popup panel where the user either creates a family group or joins one, drawn over a
 * blurred background chosen from the caller's intent extras. Taps on the create and join entries
 * slide the chooser out and a sub-page in. The pageState field records which page is showing, and
 * the shared animation listener reads it when an animation ends to set the final visibilities. The
 * create path first fetches a group number from the server, shows it as four digits, and then
 * posts it with a password. The join path collects four one-character boxes and a password. Either
 * request, on success, returns a result to the caller and closes the activity.
 */
package com.garmedex.scale;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 该类功能：创建群组和加入群组
 */
public class AddGroupActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The chooser is made invisible when a sub-page has finished animating in, and visible again
     * when the user has gone back.
     */
    private View llCreateOrJoin;//创建群和加入群的包裹层
    private View rlViewHolder;
    /**
     * onAnimationEnd reads this value to decide which views stay visible. The back button reads it
     * too: 0 or 2 returns to the chooser, and any other value closes the activity.
     */
    private int pageState = -1;//-1：初始状态,0：显示创建群页面，1：隐藏创建群页面，2：显示加入群页面，3：隐藏加入群页面
    /**
     * The four page-switch animations share animationListener. The forward and backward pair is
     * used when entering a sub-page, and the anti pair when returning.
     */
    private Animation forwardAnim, backwardAnim, antiForwardAnim, antiBackwardAnim;
    private Animation scaleInAnimation, alphaInAnimation, alphaOutAnimation;
    private View rlHolderCreate;//创建群的view
    private View rlHolderJoin;//加入群的view
    private View btSkipOrBack;
    /**
     * Digit views of the generated group number. tvNums[0] also carries the whole number string as
     * its tag, which createGroup checks and CreateGroupTask sends.
     */
    private TextView[] tvNums = new TextView[4];
    /**
     * Four single-character boxes that together form the group number to join.
     */
    private EditText[] etNums = new EditText[4];
    public int[] tvNumIds = {R.id.tvNum0, R.id.tvNum1, R.id.tvNum2, R.id.tvNum3};
    private int positionOfEdit;
    private EditText etPw;
    private TextView tvInputNum;
    private EditText etJoinPw;
    /**
     * Set while any listened animation runs. Page-switch clicks are ignored until it clears, so
     * two transitions never overlap.
     */
    private boolean animationIsRun;
    /**
     * Blocks a second refresh request while one is still waiting for the server.
     */
    private boolean createGroupNumTaskRun;

    /**
     * Inflates the layout, picks the background image, sizes the panel, and wires the click,
     * focus, key, text and touch listeners for both sub-pages.
     */
    @Override
    public void initView() {
        setContentView(R.layout.activity_add_group);
        ImageView iv = (ImageView) findViewById(R.id.ivPhoto);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(false)
                .build();
        // Each caller sets a boolean extra named after its own class. When this activity is opened
        // from MainActivity, the tips text is shown as well.
        if (getIntent().getBooleanExtra(MainActivity.class.getSimpleName(), false)) {
            TextView tvTips = (TextView) findViewById(R.id.tvTips);
            tvTips.setTypeface(getTypeface());
            tvTips.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("main_activity_blur_pic_name", iv, options);
        } else if (getIntent().getBooleanExtra(MyGroupActivity.class.getSimpleName(), false)) {
            ImageLoader.getInstance().displayImage("my_group_blur", iv, options);
        } else {
            ImageLoader.getInstance().displayImage("setting_fragment_blur", iv, options);
        }

        findViewById(R.id.view).setOnClickListener(this);
        rlViewHolder = findViewById(R.id.rlViewHolder);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlViewHolder.getLayoutParams();
        // The panel is square and 90% of the screen width. For example, a 1080-pixel-wide screen
        // gives 1080 * 9 / 10 = 972, so the panel is 972 x 972.
        params.width = CONSTANTS.SCREEN_WIDTH * 9 / 10;
        params.height = params.width;
        rlViewHolder.setLayoutParams(params);

        llCreateOrJoin = findViewById(R.id.llCreateOrJoin);
        findViewById(R.id.llCreate).setOnClickListener(this);
        findViewById(R.id.llJoin).setOnClickListener(this);

        //创建群组页面
        rlHolderCreate = findViewById(R.id.rlHolderCreate);
        ((TextView) findViewById(R.id.tvText)).setTypeface(getTypeface());
        Button btCreate = (Button) findViewById(R.id.btCreate);
        btCreate.setTypeface(getTypeface());
        btCreate.setOnClickListener(this);
        ((TextView) findViewById(R.id.tvNumGroup)).setTypeface(getTypeface());
        // Binds the four digit views in the same order as tvNumIds. That order matters because
        // CreateGroupNumTask writes digit i into tvNums[i].
        for (int i = 0; i < tvNumIds.length; i++) {
            tvNums[i] = (TextView) findViewById(tvNumIds[i]);
            tvNums[i].setTypeface(getTypeface());
        }
        etPw = (EditText) findViewById(R.id.etPw);
        etPw.setTypeface(getTypeface());
        ((TextView) findViewById(R.id.tvPwGroup)).setTypeface(getTypeface());
        findViewById(R.id.ibGroupRefresh).setOnClickListener(this);

        //加入群组页面
        rlHolderJoin = findViewById(R.id.rlHolderJoin);
        ((TextView) findViewById(R.id.tvJoinText)).setTypeface(getTypeface());
        tvInputNum = (TextView) findViewById(R.id.tvInputNum);
        tvInputNum.setVisibility(View.INVISIBLE);
        tvInputNum.setTypeface(getTypeface());
        ((TextView) findViewById(R.id.tvJoinPw)).setTypeface(getTypeface());
        etJoinPw = (EditText) findViewById(R.id.etJoinPw);
        etJoinPw.setTypeface(getTypeface());
        // The password box and the number hint share space. Focusing the password fades the hint
        // out, and losing focus fades it back in. The alpha animations are set to fill after, so
        // the hint keeps its faded state between animations.
        etJoinPw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tvInputNum.startAnimation(alphaOutAnimation);
                } else {
                    tvInputNum.startAnimation(alphaInAnimation);
                }
            }
        });
        Button btJoin = (Button) findViewById(R.id.btJoin);
        btJoin.setOnClickListener(this);
        btJoin.setTypeface(getTypeface());
        // Every box gets three listeners. The key listener handles delete, the watcher moves input
        // on to the next box, and the touch listener lets a filled box be edited again.
        int[] etNumIds = {R.id.etNum0, R.id.etNum1, R.id.etNum2, R.id.etNum3};
        for (int i = 0; i < etNumIds.length; i++) {
            etNums[i] = (EditText) findViewById(etNumIds[i]);
            etNums[i].setTypeface(getTypeface());
            etNums[i].setOnKeyListener(onKeyListener);
            etNums[i].addTextChangedListener(new NextBoxWatcher(etNums[i]));
            etNums[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Tapping a box makes it focusable again and empties it, so the next key typed
                    // replaces the old digit. Returning false lets normal touch handling still
                    // give the box focus.
                    v.performClick();
                    ((EditText) v).setFocusable(true);
                    ((EditText) v).setFocusableInTouchMode(true);
                    ((EditText) v).setText("");
                    return false;
                }
            });
        }

        btSkipOrBack = findViewById(R.id.btSkipOrBack);
        btSkipOrBack.setOnClickListener(this);
        ((TextView) findViewById(R.id.tvCreate)).setTypeface(getTypeface());
        ((TextView) findViewById(R.id.tvJoin)).setTypeface(getTypeface());

    }

    /**
     * Loads the animations and attaches the shared listener to the page and scale ones. The fade
     * animations have no listener, so they never change animationIsRun.
     */
    @Override
    public void initData() {
        forwardAnim = AnimationUtils.loadAnimation(this, R.anim.page_index);
        forwardAnim.setAnimationListener(animationListener);
        backwardAnim = AnimationUtils.loadAnimation(this, R.anim.page_dismiss);
        backwardAnim.setAnimationListener(animationListener);
        antiForwardAnim = AnimationUtils.loadAnimation(this, R.anim.page_index_anti);
        antiForwardAnim.setAnimationListener(animationListener);
        antiBackwardAnim = AnimationUtils.loadAnimation(this, R.anim.page_dismiss_anti);
        antiBackwardAnim.setAnimationListener(animationListener);
        scaleInAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_in);
        scaleInAnimation.setAnimationListener(animationListener);
        alphaInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        alphaInAnimation.setFillAfter(true);
        alphaOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        alphaOutAnimation.setFillAfter(true);
        // The panel stays hidden until the scale-in animation ends. It is made visible in the
        // scale-in branch of onAnimationEnd, which is only reached while pageState is still -1.
        rlViewHolder.setVisibility(View.INVISIBLE);
        //延时展示大的viewHolder
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rlViewHolder.startAnimation(scaleInAnimation);
            }
        }, 200);
    }

    /**
     * Empties all four number boxes and makes every box and the password focusable. This gives a
     * fresh start each time the join page opens, even after a previous visit locked some boxes.
     */
    private void resetFocus() {
        for (int i = 0; i < 4; i++) {
            etNums[i].setText("");
            etNums[i].setFocusable(true);
            etNums[i].setFocusableInTouchMode(true);
        }
        etJoinPw.setFocusable(true);
        etJoinPw.setFocusableInTouchMode(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llCreate:
                //创建群组
                if (!animationIsRun) {
                    // Asks for a group number as soon as the create page opens, so digits can
                    // appear while the page slides in.
                    runTask(new CreateGroupNumTask(), "");
                    pageState = 0;
                    btSkipOrBack.setBackgroundResource(R.drawable.selector_group_back);
                    llCreateOrJoin.startAnimation(backwardAnim);
                    rlHolderCreate.startAnimation(forwardAnim);
                }
                break;
            case R.id.llJoin:
                //加入群组
                if (!animationIsRun) {
                    // Both the chooser and the join holder get an animation, so the listener will
                    // see two ends for this one transition.
                    resetFocus();
                    pageState = 2;
                    btSkipOrBack.setBackgroundResource(R.drawable.selector_group_back);
                    llCreateOrJoin.startAnimation(backwardAnim);
                    rlHolderJoin.startAnimation(forwardAnim);
                    UIUtil.showKeyboard(this, etNums[0], 300);
                    // Clears any fill-after fade left on the hint and hides it, then fades it in
                    // 300 ms later, once the page has had time to appear.
                    tvInputNum.clearAnimation();
                    tvInputNum.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvInputNum.startAnimation(alphaInAnimation);
                        }
                    }, 300);
                }
                break;
            case R.id.btSkipOrBack:
                //群组的后退或者跳过
                if (!animationIsRun) {
                    // On a sub-page, the button acts as back and plays the reverse animations. In
                    // the initial state, or after returning to the chooser, it closes the
                    // activity.
                    if (pageState == 0) {
                        pageState = 1;
                        btSkipOrBack.setBackgroundResource(R.drawable.selector_skip);
                        llCreateOrJoin.startAnimation(antiBackwardAnim);
                        rlHolderCreate.startAnimation(antiForwardAnim);
                    } else if (pageState == 2) {
                        pageState = 3;
                        btSkipOrBack.setBackgroundResource(R.drawable.selector_skip);
                        llCreateOrJoin.startAnimation(antiBackwardAnim);
                        rlHolderJoin.startAnimation(antiForwardAnim);
                    } else {
                        finish();
                    }
                }
                break;
            case R.id.ibGroupRefresh:
                //刷新群号
                if (!createGroupNumTaskRun) {
                    runTask(new CreateGroupNumTask(), "");
                }
                break;
            case R.id.btCreate:
                createGroup();
                break;
            case R.id.btJoin:
                joinGroup();
                break;
        }
    }

    /**
     * Creating needs a number already fetched, meaning the tag is set, and a password of at least
     * four characters. For example, "123" is rejected with a toast and "1234" goes on to the
     * request.
     */
    private void createGroup() {
        if (tvNums[0].getTag() == null) {
            ToastUtil.show(R.string.please_create_group_num);
        }else if (etPw.getEditableText().toString().length() < 4) {
            ToastUtil.show(R.string.password_can_not_less_4);
        } else {
            runTask(new CreateGroupTask(), "");
        }

    }

    /**
     * Stops at the first empty number box. The password length is checked only after all four
     * boxes hold a character.
     */
    private void joinGroup() {
        for (int i = 0; i < etNums.length; i++) {
            if (etNums[i].getEditableText().toString().equals("")) {
                ToastUtil.show(R.string.please_input_group_num);
                return;
            }
        }
        if (etJoinPw.getEditableText().toString().length() < 4) {
            ToastUtil.show(R.string.password_can_not_less_4);
        } else {
            runTask(new JoinGroupTask(), "");
        }
    }

    @Override
    public void changeFont() {

    }

    /**
     * Each transition starts two listened animations, so onAnimationEnd runs twice for it. Both
     * runs set the same visibilities for the current pageState.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            animationIsRun = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (pageState == 0) {
                llCreateOrJoin.setVisibility(View.INVISIBLE);
                rlHolderCreate.setVisibility(View.VISIBLE);
            } else if (pageState == 1) {
                llCreateOrJoin.setVisibility(View.VISIBLE);
                rlHolderCreate.setVisibility(View.INVISIBLE);
            } else if (pageState == 2) {
                llCreateOrJoin.setVisibility(View.INVISIBLE);
                rlHolderJoin.setVisibility(View.VISIBLE);
            } else if (pageState == 3) {
                llCreateOrJoin.setVisibility(View.VISIBLE);
                rlHolderJoin.setVisibility(View.INVISIBLE);
            } else if (animation.equals(scaleInAnimation)) {
                rlViewHolder.setVisibility(View.VISIBLE);
            }
            // Cleared after every listened animation ends, which re-enables page-switch clicks.
            animationIsRun = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Pressing delete in box 1, 2 or 3 empties the box before it and makes that earlier box
     * focusable. The current box then has focusable switched off and on again: switching it off
     * drops its focus, and switching it back on keeps it tappable. Box 0 has no earlier box, so it
     * gets no special handling.
     */
    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            //删除键：清空前一格并让其可获得焦点
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                if (v.equals(etNums[1])) {
                    etNums[0].setText("");
                    etNums[0].setFocusable(true);
                    etNums[0].setFocusableInTouchMode(true);
                    ((EditText) v).setFocusable(false);
                    ((EditText) v).setFocusableInTouchMode(false);
                    ((EditText) v).setFocusable(true);
                    ((EditText) v).setFocusableInTouchMode(true);
                } else if (v.equals(etNums[2])) {
                    etNums[1].setText("");
                    etNums[1].setFocusable(true);
                    etNums[1].setFocusableInTouchMode(true);
                    ((EditText) v).setFocusable(false);
                    ((EditText) v).setFocusableInTouchMode(false);
                    ((EditText) v).setFocusable(true);
                    ((EditText) v).setFocusableInTouchMode(true);
                } else if (v.equals(etNums[3])) {
                    etNums[2].setText("");
                    etNums[2].setFocusable(true);
                    etNums[2].setFocusableInTouchMode(true);
                    ((EditText) v).setFocusable(false);
                    ((EditText) v).setFocusableInTouchMode(false);
                    ((EditText) v).setFocusable(true);
                    ((EditText) v).setFocusableInTouchMode(true);
                }
            }
            // Returning false passes the key on to the EditText, so the delete is still applied to
            // its own text.
            return false;
        }
    };

    /**
     * Every exit uses a fade-out. The task callbacks and the back key call
     * overridePendingTransition again with the same animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fadeout);
    }

    /**
     * Asks the server for a new group number. The request runs on a background thread, and the
     * reply is handled on the UI thread.
     */
    private class CreateGroupNumTask extends AsyncTask<String, Void, Respond> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            createGroupNumTaskRun = true;
        }

        @Override
        protected Respond doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("service", "Group_Number.CreateGroupNum");
            return UrlFormat.post(map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            createGroupNumTaskRun = false;
            // The number is used only when the response state is 0, ret is 200, and data.group_num
            // exists. Any other reply, or a parse exception, leaves the previous tag and digits as
            // they were.
            if (result != null && result.getState() == 0) {
                try {
                    JSONObject object = new JSONObject(result.getData());
                    if (!object.isNull("ret") && object.getInt("ret") == 200 && !object.isNull("data")) {
                        object = object.getJSONObject("data");
                        if (!object.isNull("group_num")) {
                            String group_num = object.getString("group_num");
                            // Stores the full string as the tag and writes one character per view.
                            // For example, "5821" makes the views show 5, 8, 2 and 1, and the tag
                            // "5821".
                            tvNums[0].setTag(group_num);
                            for (int i = 0; i < group_num.length(); i++) {
                                tvNums[i].setText(group_num.substring(i, i + 1));
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a loading dialog and posts the fetched number and the password to create the group.
     * The result is then handed back to the caller.
     */
    private class CreateGroupTask extends AsyncTask<String, Void, Respond> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogMrg.getInstance().showLoadingDialog(getContext(),"请稍候...");
        }

        @Override
        protected Respond doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("group_num", (String) tvNums[0].getTag());
            map.put("group_pwd", etPw.getEditableText().toString());
            map.put("service", "Group.CreateGroup");
            // The group name is a fixed prefix followed by the value of getGroupNum() + 1, taken
            // from the stored login info.
            map.put("group_name", "家庭群" + (UserInfoMrg.getInstance().getLoginInfo().getGroupNum() + 1));
            return UrlFormat.post(map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            DialogMrg.getInstance().dismiss();
            // handleRepond reads the "group_id" field from the response, and its success flag
            // decides between returning a result and showing the server's message.
            ImpData impData = JsonUtil.handleRepond(result,"group_id");
            if (impData.isSuccess()){
                ToastUtil.show(R.string.create_group_successful);
                // need_bind defaults to true when the extra is absent. In that case the caller
                // receives the group id under "group_ids" with isCreate set to true. Otherwise
                // only RESULT_OK is returned.
                if (getIntent().getBooleanExtra("need_bind",true)){
                    Intent data = new Intent();
                    data.putExtra("group_ids",impData.getData());
                    data.putExtra("isCreate",true);
                    setResult(RESULT_OK,data);
                }else{
                    setResult(RESULT_OK);
                }
                finish();
                overridePendingTransition(0, R.anim.fadeout);
            }else{
                ToastUtil.show(impData.getMsg());
            }
        }
    }

    /**
     * Joins an existing group with the typed number and password. Its result handling matches
     * CreateGroupTask, except that isCreate is false and a different success text is shown.
     */
    private class JoinGroupTask extends AsyncTask<String, Void, Respond> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogMrg.getInstance().showLoadingDialog(getContext(),"请稍候...");
        }

        @Override
        protected Respond doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            String group_num = "";
            // Joins the boxes in order, so "5", "8", "2" and "1" become "5821".
            for (int i = 0; i < etNums.length; i++) {
                group_num += etNums[i].getEditableText().toString();
            }
            map.put("group_num", group_num);
            map.put("group_pwd", etJoinPw.getEditableText().toString());
            map.put("service", "Group_Member.JoinGroup");
            return UrlFormat.post(map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            DialogMrg.getInstance().dismiss();
            ImpData impData = JsonUtil.handleRepond(result,"group_id");
            if (impData.isSuccess()){
                ToastUtil.show(R.string.add_group_successful);
                if (getIntent().getBooleanExtra("need_bind",true)){
                    Intent data = new Intent();
                    data.putExtra("group_ids",impData.getData());
                    data.putExtra("isCreate",false);
                    setResult(RESULT_OK,data);
                }else{
                    setResult(RESULT_OK);
                }
                finish();
                overridePendingTransition(0, R.anim.fadeout);
            }else{
                ToastUtil.show(impData.getMsg());
            }
        }
    }

    /**
     * Moves input forward through the number boxes: a box that receives a character is locked, and
     * the next box is unlocked if it is empty. Together with the delete-key listener and the touch
     * listener, this makes the boxes fill one character at a time.
     */
    private class NextBoxWatcher implements TextWatcher {
        private EditText view;

        public NextBoxWatcher(EditText view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty result, such as after a delete or a touch-clear, changes nothing here. Only
            // a non-empty box locks itself.
            if (!s.toString().equals("")) {
                view.setFocusable(false);
                view.setFocusableInTouchMode(false);
                if (view.equals(etNums[0])) {
                    if (etNums[1].getEditableText().toString().equals("")) {
                        etNums[1].setFocusable(true);
                        etNums[1].setFocusableInTouchMode(true);
                    }
                } else if (view.equals(etNums[1])) {
                    if (etNums[2].getEditableText().toString().equals("")) {
                        etNums[2].setFocusable(true);
                        etNums[2].setFocusableInTouchMode(true);
                    }
                } else if (view.equals(etNums[2])) {
                    if (etNums[3].getEditableText().toString().equals("")) {
                        etNums[3].setFocusable(true);
                        etNums[3].setFocusableInTouchMode(true);
                    }
                } else if (view.equals(etNums[3])) {

                }
            }
        }
    }

    /**
     * Closes the loading dialog when the activity pauses, so it is not left showing over another
     * screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DialogMrg.getInstance().dismiss();
    }

    /**
     * The back key closes the activity with the fade-out at once, whatever page is showing. All
     * other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            finish();
            overridePendingTransition(0,R.anim.fadeout);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

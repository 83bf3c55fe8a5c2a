/*
 * Lets the user send free-text feedback through the Umeng feedback SDK, with app version, device
 * model, OS release and the current time shown on screen. initData fills those labels and syncs
 * the default conversation. Tapping the right button joins the entered text, each label's text and
 * the logged-in UUID with "___" separators, adds that as a user reply, syncs again and closes.
 */
package com.garmedex.scale;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.tools.FontManager;
import com.garmedex.scale.tools.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvAppVersion;
    private TextView tvDeviceVersion;
    private TextView tvOSVersion;
    private TextView tvTime;
    private EditText etContent;
    private FeedbackAgent fb;
    private Conversation mConversation;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_feedback);
        FontManager.changeFonts(FontManager.getContentView(this), this, getTypeface());
        findViewById(R.id.ibLeft).setOnClickListener(this);
        findViewById(R.id.btRight).setOnClickListener(this);
        tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
        tvDeviceVersion = (TextView) findViewById(R.id.tvDeviceVersion);
        tvOSVersion = (TextView) findViewById(R.id.tvOSVersion);
        tvTime = (TextView) findViewById(R.id.tvTime);
        etContent = (EditText) findViewById(R.id.etContent);
    }

    @Override
    public void initData() {
        // One try covers all the labels; a failure partway leaves the remaining ones at their
        // layout text, and the message later copies whatever they show.
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String curVersion = info.versionName;
            tvAppVersion.setText("应用版本：Famille " + curVersion);
            tvDeviceVersion.setText("设备型号：" + Build.MODEL);
            tvOSVersion.setText("系统型号：" + Build.VERSION.RELEASE);
            // Minute-level timestamp in the device's default time zone.
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date = new Date(System.currentTimeMillis());
            tvTime.setText("当前时间：" + sDateFormat.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        fb = new FeedbackAgent(this);
        mConversation = fb.getDefaultConversation();
        // sync is given no listener, so its outcome is not reported here.
        mConversation.sync(null);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibLeft:
                finishThisActivity();
                break;
            case R.id.btRight:
                // Only the exact empty string is rejected with a toast; whitespace-only text is
                // sent.
                if (etContent.getEditableText().toString().equals("")) {
                    ToastUtil.show(R.string.please_input_content);
                    return;
                }
                // The label texts are copied as displayed, prefixes included, and joined with the
                // UUID from the saved login info.
                String feedback_msg = etContent.getEditableText().toString() + "___" + tvAppVersion.getText() + "___" + tvDeviceVersion.getText() + "___" + tvOSVersion.getText() + "___" + tvTime.getText()
                        + "___UUID：" + UserInfoMrg.getInstance().getLoginInfo().getUUID();
                mConversation.addUserReply(feedback_msg);
                mConversation.sync(null);
                // The toast and finish follow the sync call at once, without waiting for its
                // result.
                ToastUtil.show(R.string.think_you_for_your_feedback);
                finishThisActivity();
                break;

        }
    }

    @Override
    public void changeFont() {

    }
}

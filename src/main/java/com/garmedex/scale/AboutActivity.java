/*
 * Shows the about screen: the logo text carries the app version, each row is wired to an action,
 * and a version check starts as soon as data is initialised. One shared CheckVersion and one
 * listener serve both the check started in initData and the one started by tapping the version
 * row. The listener reads the checker's current type to choose between quietly revealing a
 * new-version marker and answering the user with a toast or an update dialog. initData uses
 * tvLogo, which initView assigns, so initView has to run first.
 */
package com.garmedex.scale;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.model.Version;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.tools.FontManager;
import com.garmedex.scale.tools.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends BaseActivity implements View.OnClickListener {


    private TextView tvLogo;

    private View rlCheckVersion;

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume is reported to the analytics agent and matched by the pause call in onPause.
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
        setContentView(R.layout.activity_about);
        FontManager.changeFonts(FontManager.getContentView(this), this,
                getTypeface());
        findViewById(R.id.ibLeft).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTitle)).setText("关于Famille");
        tvLogo = (TextView) findViewById(R.id.tvLogo);
        tvLogo.setTypeface(getTypeface());
        rlCheckVersion = findViewById(R.id.rlCheckVersion);
        rlCheckVersion.setOnClickListener(this);
        // This marker is only ever made visible by the listener, after the initial check finds a
        // differing version.
        tvNewVersion = (TextView) findViewById(R.id.tvNewVersion);
        findViewById(R.id.rlFeedback).setOnClickListener(this);
        findViewById(R.id.rlToScore).setOnClickListener(this);
        findViewById(R.id.rllicense).setOnClickListener(this);
        findViewById(R.id.rlClearCache).setOnClickListener(this);

    }

    @Override
    public void initData() {
        tvLogo.setText("凡美母婴秤 " + CONSTANTS.APP_VERSION);
        // The row click reuses this same instance, so its type field is what tells the listener
        // which check produced a result.
        mCheckVersion = new CheckVersion(this);
        // 0: background check, 1: user-triggered check
        mCheckVersion.setmType(CheckVersion.TYPE_ABOUT_INIT);
        mCheckVersion.check(versionListener);
    }


    @Override
    public void changeFont() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlToScore:
                try {
                    // The market scheme opens this package's store page. If nothing can handle it,
                    // startActivity throws, and the catch below keeps the screen open.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.rlCheckVersion:
                // While a check is still loading, the tap is ignored. Otherwise the type is
                // switched first, so the result takes the toast-or-dialog branch.
                if (!mCheckVersion.isLoading()) {
                    mCheckVersion.setmType(CheckVersion.TYPE_ABOUT_CLICK);
                    mCheckVersion.check(versionListener);
                }
                break;
            case R.id.rlFeedback:
                startNewActivity(new Intent(getContext(), FeedbackActivity.class));
                break;

            case R.id.rllicense:
                Intent intent = new Intent(this, BrowserActivity.class);
                intent.putExtra("url", "http://www.babyscale.example/privacy-policy.html");
                startNewActivity(intent);
                break;
            case R.id.rlClearCache:
                ToastUtil.show("删除缓存成功");
                FileUtil.deleteFolder(FileUtil.PIC_CACHE, false);
                break;
            case R.id.ibLeft:
                finishThisActivity();
                break;
        }
    }


    private CheckVersion mCheckVersion;

    /**
     * Versions are compared by plain string equality with CONSTANTS.APP_VERSION, so any difference
     * counts as a new version, older or newer. For example, "1.2" and "1.2.0" count as different.
     */
    private CheckVersion.NewVersionListener versionListener = new CheckVersion.NewVersionListener() {
        @Override
        public void handleNewVersion(Version newVersion) {
            //背景判断更新
            if (mCheckVersion.getmType() == CheckVersion.TYPE_ABOUT_INIT) {
                // On the initial check, matching versions leave the marker as the layout set it,
                // and nothing else is shown.
                if (!newVersion.getVersion().equals(CONSTANTS.APP_VERSION))
                    tvNewVersion.setVisibility(View.VISIBLE);
            } else {
                if (newVersion.getVersion().equals(CONSTANTS.APP_VERSION)) {
                    // On a user-triggered check, an equal version only gets a toast, and no dialog
                    // is opened.
                    ToastUtil.show(R.string.is_newest_version);
                } else {
                    // 提示用户更新
                    DialogMrg.getInstance().showConfirmDialog(getContext(), "新版本：凡美母婴秤 " + newVersion.getVersion(), newVersion.getUpdate_content(), "马上更新",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The download starts only when the user confirms the update
                                    // dialog. Dismissing it does nothing.
                                    mCheckVersion.downLoad();
                                }
                            });
                }
            }
        }
    };

    private TextView tvNewVersion;
}

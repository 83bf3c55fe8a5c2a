/*
 * Settings screen with a toggle for the weigh-done sound tip and a slider bound to the media
 * stream volume. The toggle's state lives in the selected flag of rlSwitch. Each tap flips it,
 * writes it both to the in-memory app info and through AppInfoMrg, then moves the knob. The slider
 * sets the system music volume directly, so its range and start position come from AudioManager
 * when the data loads.
 */
package com.garmedex.scale;

import android.media.AudioManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmedex.scale.config.AppInfoMrg;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.tools.UIUtil;

/**
 * 称重结束后给用户一个声音提示</br>
 * 记录用户的选择到UserInfoMrg
 * */
public class WeighSoundTipActivity extends BaseActivity {

	// 系统声音管理器
	private AudioManager audioManager;

	private RelativeLayout rlSwitch;

	private TextView tvSwitch;

	private SeekBar sbSound;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibBack:
			finishThisActivity();
			break;
		case R.id.rlItem:
			switchOnClick();
			break;
		}
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_weigh_sound_tip);
		findViewById(R.id.ibBack).setOnClickListener(this);
		findViewById(R.id.ibMore).setVisibility(View.GONE);
		UIUtil.setText(this, R.id.tvTitle, "称重声音");
		rlSwitch = (RelativeLayout) findViewById(R.id.rlSwitch);
		tvSwitch = (TextView) findViewById(R.id.tvSwitch);
		findViewById(R.id.rlItem).setOnClickListener(this);
		sbSound = (SeekBar) findViewById(R.id.sbSound);
	}

	@Override
	public void initData() {
		// Restores the toggle from the saved setting before any tap can change it.
		switchSelected(UserInfoMrg.getInstance().getAppInfo()
				.isWeighDoneSoundTip());
		// 拿到系统声音管理器
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// 进度条对应媒体音量的范围和当前值
		sbSound.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// The listener is attached after this setProgress, so loading the current level does not
		// write the volume back; from then on every progress change, whether from the user or not,
		// sets the volume.
		sbSound.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		// 设置改变监听事件
		sbSound.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// 调整媒体音量,不播放提示音也不振动
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		});
	}

	@Override
	public void changeFont() {
		UIUtil.setTypeface(this, new int[]{R.id.tvWeighSound, R.id.tvAdjust, R.id.tvNote});
	}

	private void switchOnClick() {
		// The view's selected flag serves as the current state, so no separate field has to be
		// kept in step with the stored value.
		boolean isOpen = !rlSwitch.isSelected();
		UserInfoMrg.getInstance().getAppInfo().setWeighDoneSoundTip(isOpen);
		AppInfoMrg.put(this, "weigh_done_sound_tip", isOpen);
		switchSelected(isOpen);
	}

	/**
	 * Slides the knob by swapping alignment rules. The opposite rule is removed first because a
	 * view aligned to both parent edges would stretch across the track, and setLayoutParams
	 * applies the change. removeRule needs API level 17 or later.
	 */
	private void switchSelected(boolean selected) {
		rlSwitch.setSelected(selected);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvSwitch
				.getLayoutParams();
		if (selected) {
			lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		tvSwitch.setLayoutParams(lp);
	}

}

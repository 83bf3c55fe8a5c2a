/*
 * Shows and saves a square avatar. initData decodes the picture, cuts out its centre square,
 * scales it down, and keeps the result in cropped until onDestroy. Back, an unreadable picture and
 * a failed save all leave the result cancelled, so callers read the file only on RESULT_OK. Both
 * buttons close the screen with the reverse animation.
 */
package com.garmedex.scale.avatar;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.tools.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the picture at extra "path" to its centre square, scales it to 240x240 and writes it as
 * JPEG to FileUtil.CROP_AVATAR_SAVE_PATH. RESULT_OK only after the file was written.
 */
public class CustomCropActivity extends BaseActivity {
	private static final int SIZE = 240;
	private ImageView ivCropped;
	private Bitmap cropped;

	@Override
	public void initView() {
		setContentView(R.layout.activity_custom_crop);
		ivCropped = (ImageView) findViewById(R.id.croppedImageView);
		findViewById(R.id.btnback).setOnClickListener(this);
		findViewById(R.id.btnright).setOnClickListener(this);
	}

	@Override
	public void initData() {
		// Set first, so every early exit reports a cancel.
		setResult(RESULT_CANCELED);
		String path = getIntent().getStringExtra("path");
		// Downsampled and turned upright by its EXIF rotation; null when it cannot be read.
		Bitmap bm = path == null ? null : BitmapUtil.handleUploadBm(path);
		if (bm == null) {
			showToast("无法打开该图片，请选择另一张图片");
			finishThisActivity();
			return;
		}
		// Example: a 1280x960 picture gives side 960 and offsets (160, 0), which is the 960x960
		// middle.
		int side = Math.min(bm.getWidth(), bm.getHeight());
		Bitmap square = Bitmap.createBitmap(bm, (bm.getWidth() - side) / 2,
				(bm.getHeight() - side) / 2, side, side);
		cropped = Bitmap.createScaledBitmap(square, SIZE, SIZE, true);
		// createScaledBitmap can return its input when the square is already 240x240; only a
		// distinct bitmap is recycled, so cropped stays usable.
		if (square != cropped) {
			BitmapUtil.recycle(square);
		}
		// createBitmap can hand back bm itself when the square covers the whole picture, so bm is
		// recycled only when it is a separate bitmap.
		if (bm != square) {
			BitmapUtil.recycle(bm);
		}
		ivCropped.setImageBitmap(cropped);
	}

	@Override
	public void changeFont() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnback:
			finishThisActivity();
			break;
		case R.id.btnright:
			if (save()) {
				setResult(RESULT_OK);
			} else {
				showToast("裁图失败，请选择另外一张图片再试");
			}
			finishThisActivity();
			break;
		}
	}

	private boolean save() {
		FileUtil.createFolder(FileUtil.CROP_PATH);
		// try-with-resources closes the stream on every path, and the result is compress's own
		// success flag.
		try (FileOutputStream out = new FileOutputStream(FileUtil.CROP_AVATAR_SAVE_PATH)) {
			return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view is detached before recycling, so it never draws a recycled bitmap.
		ivCropped.setImageBitmap(null);
		BitmapUtil.recycle(cropped);
	}
}

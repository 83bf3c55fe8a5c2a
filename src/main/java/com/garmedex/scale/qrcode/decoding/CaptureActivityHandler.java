/*
 * Runs the live QR scan as a loop between the UI thread and a decode thread. The constructor
 * builds zxing hints, starts DecodeThread and asks the camera for one preview frame for the decode
 * thread's DecodeHandler. DecodeHandler answers this handler with decode_succeeded or
 * decode_failed. A miss asks for the next frame; a hit stops the loop and hands the result and a
 * thumbnail to the activity. The state field gates the loop: PREVIEW while a frame is in flight,
 * SUCCESS when idle after a hit, and DONE after quitSynchronously, when every message is ignored.
 */
package com.garmedex.scale.qrcode.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garmedex.scale.R;
import com.garmedex.scale.ScanQrcodeActivity;
import com.garmedex.scale.qrcode.camera.CameraManager;
import com.garmedex.scale.qrcode.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Drives the scan on the UI thread: starts the preview, hands frames to a decode thread, asks for
 * the next frame after a miss and gives a hit to the activity. Message codes are R.id values.
 */
public final class CaptureActivityHandler extends Handler {

	/**
	 * Bundle key shared by DecodeHandler, which stores the thumbnail, and handleMessage, which
	 * reads it back.
	 */
	private static final String BARCODE_BITMAP = "barcode_bitmap";

	/**
	 * restartPreviewAndDecode acts only in SUCCESS, which is also the state before the first
	 * frame; DONE is final.
	 */
	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final ScanQrcodeActivity activity;
	private final DecodeThread decodeThread;
	private State state;

	/**
	 * @param decodeFormats null: QR codes only
	 * @param characterSet  null: detected by zxing
	 */
	public CaptureActivityHandler(ScanQrcodeActivity activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		this.activity = activity;
		// MultiFormatReader reads these hints once, in DecodeHandler's constructor through
		// setHints.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Both null and an empty list fall back to QR only, so passing an empty Vector still
		// decodes QR codes.
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		final ViewfinderView viewfinderView = activity.getViewfinderView();
		// This callback runs on the decode thread during decoding, which is why
		// ViewfinderView.addPossibleResultPoint is synchronized.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
			@Override
			public void foundPossibleResultPoint(ResultPoint point) {
				viewfinderView.addPossibleResultPoint(point);
			}
		});
		// The thread must start before restartPreviewAndDecode, because getHandler blocks until
		// the thread has built its handler.
		decodeThread = new DecodeThread(this, hints);
		decodeThread.start();
		// Set to SUCCESS so that restartPreviewAndDecode passes its gate on this first call and
		// moves to PREVIEW.
		state = State.SUCCESS;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		// Camera and decode messages can still arrive after quitSynchronously; DONE drops them
		// all.
		if (state == State.DONE) {
			return;
		}
		switch (message.what) {
		case R.id.auto_focus:
			// Keeps focusing while scanning.
			if (state == State.PREVIEW) {
				// Focus is only re-requested in PREVIEW; in SUCCESS the message is dropped until
				// restartPreviewAndDecode asks again.
				CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			}
			break;
		case R.id.restart_preview:
			restartPreviewAndDecode();
			break;
		case R.id.decode_succeeded:
			// No new frame is requested here, so scanning stays paused until an
			// R.id.restart_preview message arrives.
			state = State.SUCCESS;
			Bundle bundle = message.getData();
			// The thumbnail is null if the message carries no data bundle.
			Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable(BARCODE_BITMAP);
			activity.handleDecode((Result) message.obj, barcode);
			break;
		case R.id.decode_failed:
			// Nothing found in this frame: try the next one.
			state = State.PREVIEW;
			// Asks for exactly one more frame, so the decode thread has at most one frame queued
			// at a time.
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			break;
		}
	}

	/**
	 * Stops the decode thread and the preview, and drops results still queued.
	 */
	public void quitSynchronously() {
		// Set first so that any message handled during shutdown is ignored.
		state = State.DONE;
		CameraManager.get().stopPreview();
		// The decode looper handles quit after the frame it is working on; join waits at most half
		// a second and then goes on regardless.
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		// Drops results the decode thread posted before it quit, so the activity gets no decode
		// after shutdown.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.auto_focus);
	}

	private void restartPreviewAndDecode() {
		// The guard keeps a restart during scanning from requesting a second frame in parallel.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			activity.drawViewfinder();
		}
	}

	/**
	 * Thread with its own looper that decodes preview frames.
	 */
	private static final class DecodeThread extends Thread {
		private final Handler resultHandler;
		private final Map<DecodeHintType, Object> hints;
		/**
		 * Lets UI-thread callers of getHandler wait until run has created the handler on this
		 * thread.
		 */
		private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
		private Handler handler;

		DecodeThread(Handler resultHandler, Map<DecodeHintType, Object> hints) {
			this.resultHandler = resultHandler;
			this.hints = hints;
		}

		Handler getHandler() {
			try {
				// Blocks until run has reached countDown; after an interrupt it returns whatever
				// handler is set, possibly null.
				handlerInitLatch.await();
			} catch (InterruptedException e) {
				// continue
			}
			return handler;
		}

		@Override
		public void run() {
			// The handler is created after Looper.prepare so it binds to this thread's looper, and
			// decoding stays off the UI thread.
			Looper.prepare();
			handler = new DecodeHandler(resultHandler, hints);
			handlerInitLatch.countDown();
			Looper.loop();
		}
	}

	private static final class DecodeHandler extends Handler {
		private final Handler resultHandler;
		/**
		 * Only the decode thread uses the reader, one frame at a time, so it needs no locking.
		 */
		private final MultiFormatReader multiFormatReader = new MultiFormatReader();

		DecodeHandler(Handler resultHandler, Map<DecodeHintType, Object> hints) {
			this.resultHandler = resultHandler;
			multiFormatReader.setHints(hints);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case R.id.decode:
				// obj is read as the frame bytes, arg1 as its width and arg2 as its height.
				decode((byte[]) message.obj, message.arg1, message.arg2);
				break;
			case R.id.quit:
				// Ends Looper.loop in DecodeThread.run, and with it the thread.
				Looper.myLooper().quit();
				break;
			}
		}

		private void decode(byte[] data, int width, int height) {
			PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
			Result rawResult = null;
			try {
				// A frame without a code throws ReaderException, which leaves rawResult null.
				rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException re) {
				// not found in this frame
			} finally {
				// Reset runs in finally, so reader state is cleared after every frame, hit or
				// miss.
				multiFormatReader.reset();
			}
			if (rawResult != null) {
				Message message = Message.obtain(resultHandler, R.id.decode_succeeded, rawResult);
				Bundle bundle = new Bundle();
				// ARGB thumbnail of the luminance source, used for the bitmap handed to the
				// activity.
				int[] pixels = source.renderThumbnail();
				int w = source.getThumbnailWidth();
				int h = source.getThumbnailHeight();
				bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(pixels, 0, w, w, h, Bitmap.Config.ARGB_8888));
				message.setData(bundle);
				message.sendToTarget();
			} else {
				// Every frame gets exactly one answer, which keeps the one-frame-at-a-time loop
				// going.
				Message.obtain(resultHandler, R.id.decode_failed).sendToTarget();
			}
		}
	}
}

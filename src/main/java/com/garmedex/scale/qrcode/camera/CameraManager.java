/*
 * Single shared instance, created by init and fetched with get, that owns the camera for scanning.
 * Calls must follow the order openDriver, then startPreview, then requestPreviewFrame or
 * requestAutoFocus as needed, ending with stopPreview and closeDriver. Requests made while no
 * preview is running are dropped. Each request is one-shot: its callback forwards once to the
 * stored handler and clears it, so the caller asks again for every frame or focus cycle.
 * openDriver records the screen and camera resolutions that getFramingRect and
 * buildLuminanceSource later use to map the on-screen square onto a rotated, cropped frame.
 */
package com.garmedex.scale.qrcode.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Process-wide owner of the back camera for QR scanning: opens it on the preview surface, runs the
 * preview, hands single preview frames and auto-focus results to handlers, and maps the on-screen
 * scan frame onto the camera frames.
 */
public final class CameraManager {

	/**
	 * Delay between a focus result and the message that triggers the next focus, giving a cycle of
	 * about 1.5 s plus the focus time.
	 */
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	/**
	 * Set once by init, so get returns null before that.
	 */
	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private Point screenResolution;
	/**
	 * The preview size as the sensor delivers it (landscape), not as shown on screen.
	 */
	private Point cameraResolution;
	private Rect framingRect;
	/**
	 * volatile because buildLuminanceSource and getFramingRectInPreview run without the lock, so a
	 * write on one thread is seen by readers on another.
	 */
	private volatile Rect framingRectInPreview;
	private boolean previewing;

	private Handler previewHandler;
	private int previewMessage;
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	/** 一帧预览数据交给解码线程 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// arg1 and arg2 carry the unrotated sensor size. The receiver passes them to
			// buildLuminanceSource, which does the rotation.
			if (previewHandler != null && cameraResolution != null) {
				previewHandler.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data)
						.sendToTarget();
				// Cleared so each request yields exactly one frame.
				previewHandler = null;
			}
		}
	};

	/** 对焦完成后隔一段时间再对焦 */
	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (autoFocusHandler != null) {
				// The boolean result rides in obj. The send is delayed so the receiver's follow-up
				// requestAutoFocus spaces focusing out.
				autoFocusHandler.sendMessageDelayed(autoFocusHandler.obtainMessage(autoFocusMessage, success),
						AUTO_FOCUS_INTERVAL_MS);
				autoFocusHandler = null;
			}
		}
	};

	public static void init(Context context) {
		// Keeps the first Context; later calls with another Context are ignored.
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * Opens the back camera on the given surface and sets its preview size and orientation.
	 *
	 * @throws IOException when there is no camera or the surface cannot be used
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		// Repeat calls while the camera is open do nothing, even with a different holder, so the
		// camera keeps the first surface.
		if (camera == null) {
			// With no argument, open picks the first back-facing camera and returns null when
			// there is none.
			Camera theCamera = Camera.open();
			if (theCamera == null) {
				throw new IOException("no back camera");
			}
			try {
				theCamera.setPreviewDisplay(holder);
				setParameters(theCamera);
			} catch (IOException e) {
				// Released before rethrowing, so a failed open does not keep the camera locked.
				theCamera.release();
				throw e;
			}
			camera = theCamera;
		}
	}

	private void setParameters(Camera theCamera) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Taken at each open and used for the preview choice, the portrait test and all framing
		// math.
		screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
		Camera.Parameters parameters = theCamera.getParameters();
		Camera.Size size = findPreviewSize(parameters);
		// When no size passes the filter, the camera keeps its default preview size.
		if (size != null) {
			parameters.setPreviewSize(size.width, size.height);
		}
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		theCamera.setParameters(parameters);
		// Read back after setParameters, so cameraResolution is the size actually in use, whether
		// or not one was chosen above.
		Camera.Size previewSize = theCamera.getParameters().getPreviewSize();
		cameraResolution = new Point(previewSize.width, previewSize.height);
		// The sensor is landscape; the scan screen is portrait.
		if (isPortrait()) {
			// Rotates only the on-screen preview. Frames still arrive landscape, which is why
			// buildLuminanceSource rotates them itself.
			theCamera.setDisplayOrientation(90);
		}
	}

	/**
	 * The supported preview size whose shape is closest to the screen's (taken in the sensor's
	 * landscape orientation), the larger one on a tie, up to full HD.
	 */
	private Camera.Size findPreviewSize(Camera.Parameters parameters) {
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes == null) {
			return null;
		}
		// The long side over the short side, so the ratio compares with the landscape sizes. A
		// 1080×1920 screen gives about 1.778.
		float screenRatio = (float) Math.max(screenResolution.x, screenResolution.y)
				/ Math.min(screenResolution.x, screenResolution.y);
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size size : sizes) {
			// Skips sizes above 1920×1080 in area and guards the division below against a zero
			// height.
			if (size.width * size.height > 1920 * 1080 || size.height == 0) {
				continue;
			}
			float diff = Math.abs((float) size.width / size.height - screenRatio);
			// A size wins if it is more than 0.01 closer, or within 0.01 and larger in area. On a
			// 1.778 screen, 1280×720 first sets diff 0. 1920×1080 then ties and wins on area, and
			// 1440×1080 (diff about 0.44) loses.
			if (best == null || diff < bestDiff - 0.01f
					|| (Math.abs(diff - bestDiff) <= 0.01f && size.width * size.height > best.width * best.height)) {
				best = size;
				// Keeps the smaller diff, so a tie winner that is slightly further off does not
				// raise the bar for later sizes.
				bestDiff = Math.min(diff, bestDiff);
			}
		}
		return best;
	}

	private boolean isPortrait() {
		// A square screen counts as landscape, so no rotation is applied.
		return screenResolution.x < screenResolution.y;
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			// Releasing also ends any preview. previewing is reset so a reopened camera needs
			// startPreview again.
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public synchronized Camera getCamera() {
		return camera;
	}

	/**
	 * 闪光灯: torch on or off, where the camera has one.
	 */
	public synchronized void opFlash(boolean on) {
		// Does nothing when the camera is closed or the mode is unsupported. Without a flash unit
		// the supported list is null.
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		List<String> modes = parameters.getSupportedFlashModes();
		if (modes != null && modes.contains(mode)) {
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			// Clears the pending one-shot callback before stopping, so no frame is delivered after
			// stop.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
		// Cleared even when no preview was running, so any earlier request is dropped.
		previewHandler = null;
		autoFocusHandler = null;
	}

	/**
	 * The next preview frame goes to handler as message what, with arg1/arg2 = frame width/height
	 * and obj = the YUV data.
	 */
	public synchronized void requestPreviewFrame(Handler handler, int what) {
		// Ignored when there is no preview, and the caller then never gets a message.
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = what;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * Focuses once; a while after focusing, handler gets message what.
	 */
	public synchronized void requestAutoFocus(Handler handler, int what) {
		if (camera != null && previewing) {
			autoFocusHandler = handler;
			autoFocusMessage = what;
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				// fixed-focus cameras: scan without focusing
				autoFocusHandler = null;
			}
		}
	}

	/**
	 * 扫描框 in screen (view) coordinates: a centred square, 5/8 of the screen's shorter side;
	 * null until the camera has been opened once.
	 */
	public synchronized Rect getFramingRect() {
		// Cached after the first call, so a later open with a different screen size keeps the
		// first rect.
		if (framingRect == null && screenResolution != null) {
			// On a 1080×1920 screen: size 1080*5/8 = 675, left (1080-675)/2 = 202, top
			// (1920-675)/2 = 622, giving the rect (202, 622, 877, 1297).
			int size = Math.min(screenResolution.x, screenResolution.y) * 5 / 8;
			int left = (screenResolution.x - size) / 2;
			int top = (screenResolution.y - size) / 2;
			framingRect = new Rect(left, top, left + size, top + size);
		}
		return framingRect;
	}

	/**
	 * The scan frame in the coordinates of the last frame handed to the decoder, or null before
	 * the first one.
	 */
	public Rect getFramingRectInPreview() {
		return framingRectInPreview;
	}

	/**
	 * Turns a preview frame upright for the screen and crops it to the scan frame.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// Rotates only when the screen is portrait and the frame is landscape, matching the 90°
		// display rotation.
		if (isPortrait() && width > height) {
			// Only the luminance plane is used, so only it is rotated (90° clockwise).
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Source pixel (x, y) lands at row x, column height-1-y of a height-wide
					// image. With width 4 and height 2, (0,0) goes to index 1 and (3,1) to index
					// 6.
					rotated[x * height + height - y - 1] = data[x + y * width];
				}
			}
			// Only width*height bytes are kept, so the chroma data after the Y plane is dropped.
			data = rotated;
			int tmp = width;
			width = height;
			height = tmp;
		}
		// Needs openDriver to have run, or the rect and screenResolution are null.
		Rect frame = getFramingRect();
		// Scales by frame size over screen size, multiplying before the integer division. With a
		// 720×1280 frame, (202, 622, 877, 1297) becomes (134, 414, 584, 864).
		Rect rect = new Rect(frame.left * width / screenResolution.x, frame.top * height / screenResolution.y,
				frame.right * width / screenResolution.x, frame.bottom * height / screenResolution.y);
		framingRectInPreview = rect;
		// false means no horizontal mirroring. The source reads only the cropped square, and it
		// throws IllegalArgumentException if the crop does not fit the data.
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(),
				rect.height(), false);
	}
}

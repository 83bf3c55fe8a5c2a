/*
 * Turns a scanned QR code into a Device that is handed back to the calling screen. A code can come
 * from the live camera preview, where CaptureActivityHandler decodes frames and calls
 * handleDecode, or from an album picture that onActivityResult decodes with QRCodeReader. Both
 * paths end in handleScanResult, which runs GetDeviceInfoTask against the server and finishes with
 * the first matching Device as this activity's result. The camera opens only once the preview
 * surface exists: hasSurface, kept by the SurfaceHolder callbacks, decides whether onResume opens
 * it at once or waits for surfaceCreated, and onPause stops the handler and closes the driver
 * again. The manual-entry screen (request code 0) can also supply a Device, which is passed
 * straight back.
 */
package com.garmedex.scale;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.imp.BindDeviceTask;
import com.garmedex.scale.imp.OnTaskImp2;
import com.garmedex.scale.model.Device;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.qrcode.camera.CameraManager;
import com.garmedex.scale.qrcode.decoding.CaptureActivityHandler;
import com.garmedex.scale.qrcode.decoding.InactivityTimer;
import com.garmedex.scale.qrcode.decoding.RGBLuminanceSource;
import com.garmedex.scale.qrcode.view.ViewfinderView;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 这个类是扫描的主要类，继承了activity，实现相关api的接口实现类，实现扫描过程的回调
 */
public class ScanQrcodeActivity extends BaseBottomMenuActivity implements SurfaceHolder.Callback {

    /**
     * The beep plays at 10% of the stream volume on both channels.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Vibration length in milliseconds for each accepted decode.
     */
    private static final long VIBRATE_DURATION = 200L;

    /**
     * Built by initCamera after the driver opens and cleared in onPause, so null means no decoding
     * loop is running.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * True from surfaceCreated until surfaceDestroyed; onResume reads it to choose between opening
     * the camera at once and waiting for the callback.
     */
    private boolean hasSurface;
    /**
     * Both this and characterSet are reset to null on every resume before being passed to a new
     * CaptureActivityHandler.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    /**
     * Recomputed from the ringer mode on each resume.
     */
    private boolean playBeep;
    private boolean vibrate;
    /**
     * While this dialog is showing, handleDecode ignores camera decodes.
     */
    private Dialog dialog;
    /**
     * Holds the layout-wait task from initView so onDestroy can cancel it.
     */
    private AsyncTask<String, Void, Respond> task;

    /**
     * Created on the first successful bind and reused after that.
     */
    private Button btPostPhotoNow;

    /**
     * 通过zxing图像识别接口，进行图像识别，获取结果集
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes act only on RESULT_OK; a cancelled pick or manual entry leaves the
        // scanner running.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                if (data != null) {
                    String result = "";
                    String url = data.getStringExtra("url");
                    // UTF-8 is requested so that non-ASCII code content decodes correctly.
                    final Map<DecodeHintType, String> hints = new HashMap<DecodeHintType, String>();
                    hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); // 设置二维码内容的编码
                    Bitmap scanBitmap = ImageLoader.getInstance().loadImageSync(
                            "file://" + url);
                    // A file the loader cannot decode gets the failure toast.
                    if (scanBitmap == null) {
                        handleScanResult(result);
                        return;
                    }
                    // Pictures 600 px wide or wider go through BitmapUtil.getScaleBitmap with
                    // argument 2 before decoding; narrower ones are decoded as loaded.
                    if (scanBitmap.getWidth() >= 600)
                        scanBitmap = BitmapUtil.getScaleBitmap(scanBitmap, 2);
                    QRCodeReader reader = new QRCodeReader();
                    RGBLuminanceSource source = new RGBLuminanceSource(scanBitmap);
                    BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                    // Any decode failure leaves result as "", which handleScanResult turns into
                    // the failure toast instead of a server lookup.
                    Result decodeResult;
                    try {
                        decodeResult = reader.decode(binaryBitmap, hints);
                        result = decodeResult.getText();
                    } catch (NotFoundException e) {
                        e.printStackTrace();
                    } catch (ChecksumException e) {
                        e.printStackTrace();
                    } catch (FormatException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handleScanResult(result);// 在方法里处理图像识别结果
                }
            } else if (requestCode == 0) {
                // Code 0 comes from BindDeviceActivity (started by btKey); its Device extra is
                // forwarded unchanged as this activity's result.
                Device device = (Device) data.getSerializableExtra("device");
                Intent intent = new Intent();
                intent.putExtra("device", device);
                setResult(RESULT_OK, intent);
                finishThisActivity();
            }
        }
    }

    /**
     * 处理扫描获得的结果
     *
     * @param result 结果值
     */
    private void handleScanResult(String result) {
        // Null and empty text both give the failure toast; any other text is treated as a UDID and
        // becomes the single parameter of GetDeviceInfoTask.
        if (result != null && !result.equals("")) {
            System.out.println("扫描结果：" + result);
            runTask(new GetDeviceInfoTask(), result);
        } else
            ToastUtil.show(R.string.scan_qrcode_failed);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // After a pause that kept the surface, the camera can reopen at once; otherwise
        // registering this callback makes surfaceCreated open it.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            // Push buffers is the surface type older platform versions need for a camera preview.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The beep is muted in silent and vibrate ringer modes, while vibration stays on in every
        // mode.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }

        vibrate = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The decoding handler is stopped and dropped before the driver closes, and the null lets
        // initCamera build a fresh handler on the next resume.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        // Cancelling keeps the layout-wait task from touching views after the activity is gone.
        if (task != null)
            task.cancel(true);
        super.onDestroy();
    }

    /**
     * Handler scan result
     *
     * @param result The contents of the barcode.
     * @param barcode A greyscale bitmap of the camera data which was decoded.
     */
    public void handleDecode(Result result, Bitmap barcode) {
        // Each accepted decode resets the inactivity timer, gives feedback, and starts one server
        // lookup.
        if (dialog == null || !dialog.isShowing()) {
            if (barcode != null)
                System.out.println(barcode.getWidth() + "---" + barcode.getHeight());
            inactivityTimer.onActivity();
            playBeepSoundAndVibrate();
            String resultString = result.getText();
            handleScanResult(resultString);
        }
    }

    /**
     * 开启相机
     *
     * @param surfaceHolder
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        // An open failure is swallowed and no handler is created; showTipsDialog later finds a
        // null camera and shows the permission hint.
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // An existing handler is kept, so repeated calls do not start a second decoding loop.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against opening the camera twice if the callback repeats.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Asks the viewfinder overlay to redraw its frame.
     */
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    private void initBeepSound() {
        // The player is prepared at most once, and only if playBeep is true when initData calls
        // this.
        if (playBeep && mediaPlayer == null) {
            // Hardware volume keys control the music stream, the one the beep uses, while this
            // screen is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
                // The asset descriptor is closed once the player has its data source.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // A failed prepare leaves mediaPlayer null, so playBeepSoundAndVibrate skips the
                // sound but still vibrates.
                mediaPlayer = null;
            }
        }
    }

    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinding after each play lets the next start() play the beep from the beginning.
            mediaPlayer.seekTo(0);
        }
    };

    @Override
    public void changeFont() {

    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_capture);
        // 初始化 CameraManager
        CameraManager.init(getApplication());
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        final TextView tvText = (TextView) findViewById(R.id.tvText);
        tvText.setTypeface(((FamilleApplication) getApplication()).typeface);
        final Button btKey = (Button) findViewById(R.id.btKey);
        btKey.setOnClickListener(this);
        btKey.setTypeface(getTypeface());
        // Waits for the viewfinder to report a non-zero frame bottom, checking up to 15 times 300
        // ms apart (about 4.5 s). Then it places tvText 10 dp below the frame, shows the hint and
        // btKey, and checks the camera. If the frame is still 0, the text lands 10 dp from the
        // top.
        task = new AsyncTask<String, Void, Respond>() {

            @Override
            protected Respond doInBackground(String... params) {
                // An interrupt only ends the current sleep; the loop keeps its own limit.
                // onPostExecute does not run once onDestroy has cancelled the task.
                for (int i = 0; viewfinderView.getFrameBottom() == 0f && i < 15; i++)
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                return null;
            }

            protected void onPostExecute(Respond result) {
                super.onPostExecute(result);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvText.getLayoutParams();
                params.topMargin = (int) viewfinderView.getFrameBottom()
                        + AndroidUtil.dpToPx(10, ScanQrcodeActivity.this);
                tvText.setLayoutParams(params);

                tvText.setVisibility(View.VISIBLE);
                btKey.setVisibility(View.VISIBLE);
                showTipsDialog();
            }
        };
        // Runs on the base class's executorService, so it does not queue behind other AsyncTasks.
        task.executeOnExecutor(executorService, "");

        View ibBack = findViewById(R.id.ibBack);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishThisActivity();
            }
        });
        View ibFlash = findViewById(R.id.ibFlash);
        ibFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's selected state mirrors the torch, so each tap flips both.
                v.setSelected(!v.isSelected());
                CameraManager.get().opFlash(v.isSelected());
            }
        });
        View ibAlbum = findViewById(R.id.ibAlbum);
        ibAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ScanQrcodeActivity.this, AlbumActivity.class);
                intent.putExtra("single_selection", true);
                startActivityForResult(intent, 2);
                overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
            }
        });
        // Stays false until surfaceCreated, so the first onResume waits for the callback.
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes through finishThisActivity before the event reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishThisActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initData() {
        initBeepSound();
    }

    private void showTipsDialog() {
        // A null camera means openDriver failed or has not run. The confirm button finishes the
        // screen; the other button opens a follow-up message suggesting a phone restart, whose
        // button also finishes.
        if (CameraManager.get().getCamera() == null)
            DialogMrg.getInstance().showConfirmDialog(this,
                    "开启摄像头失败！请前往设置->应用->凡美母婴秤->权限管理，开启摄像头", "确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishThisActivity();
                        }
                    }, "已经开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DialogMrg.getInstance().showMessageDialog(getContext(),
                                    "如果已经开启权限，依旧无法扫描二维码，请尝试重启手机", "( ⊙ _ ⊙ )",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            finishThisActivity();
                                        }
                                    });
                        }
                    });
    }

    /**
     * Creates a group, then binds the scanned UDID to it with BindDeviceTask. The outcome is
     * reported to bindListener.
     */
    private class QuickCreateGroupTask extends AsyncTask<String, Void, Respond> {
        private String udid;

        @Override
        protected Respond doInBackground(String... params) {
            // Kept so onPostExecute can bind this same UDID to the new group.
            udid = params[0];
            Map<String, String> map = new HashMap<String, String>();
            map.put("service", "Group.QuickCreateGroup");
            return UrlFormat.post(map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            // The "group_id" field of the response becomes the data passed to BindDeviceTask.
            ImpData impData = JsonUtil.handleRepond(result, "group_id");
            if (impData.isSuccess()) {
                String group_id = impData.getData();
                runTask(new BindDeviceTask(bindListener), udid, group_id);
            } else {
                // On failure the loading dialog is closed here, because bindListener never runs.
                DialogMrg.getInstance().dismiss();
                ToastUtil.show(impData.getMsg());
                finishThisActivity();
            }
        }
    }

    /**
     * Looks up the scanned text as a device UDID. The loading dialog from onPreExecute is closed
     * before parsing, and every outcome finishes the activity, either with a Device result or with
     * a toast.
     */
    private class GetDeviceInfoTask extends AsyncTask<String, Void, Respond> {
        private String udid;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogMrg.getInstance().showLoadingDialog(getContext(), "正在绑定，请稍候...");
        }

        @Override
        protected Respond doInBackground(String... params) {
            udid = params[0];
            Map<String, String> map = new HashMap<String, String>();
            map.put("UDIDs", udid);
            map.put("service", "Device_User.GetDeviceInfo");
            return UrlFormat.post(map);
        }

        private void scanFail() {
            ToastUtil.show("扫描的不是凡美母婴秤的二维码！");
            finishThisActivity();
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            DialogMrg.getInstance().dismiss();
            // The "devices" field is parsed as a JSON list of Device.
            ImpData impData = JsonUtil.handleRepond(result, "devices");
            if (impData.isSuccess()) {
                Gson gson = new Gson();
                List<Device> devices = gson.fromJson(impData.getData(),
                        new TypeToken<List<Device>>() {
                        }.getType());
                if (devices != null && devices.size() > 0) {
                    // Only the first match is used; the scanned UDID is stamped onto it so the
                    // caller receives it.
                    Device device = devices.get(0);
                    device.setUDID(udid);
                    Intent intent = new Intent();
                    intent.putExtra("device", device);
                    setResult(RESULT_OK, intent);
                    finishThisActivity();
                } else {
                    // A successful response with a null or empty list is treated like a failed
                    // lookup.
                    ToastUtil.show("扫描的不是凡美母婴秤的二维码！");
                    finishThisActivity();
                }
            } else {
                scanFail();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btKey:
                // Manual entry; its Device comes back through onActivityResult with request code
                // 0.
                Intent intent = new Intent(getContext(), BindDeviceActivity.class);
                startActivityForResult(intent, 0);
                break;
        }
    }

    /**
     * Receives BindDeviceTask's response and closes the loading dialog that GetDeviceInfoTask
     * opened.
     */
    private OnTaskImp2 bindListener = new OnTaskImp2() {
        @Override
        public void preLoading() {
        }

        @Override
        public void doneLoading(Respond respond) {
            ImpData impData = JsonUtil.handleRepond(respond);
            DialogMrg.getInstance().dismiss();
            if (impData.isSuccess()) {
                // 绑定成功，发送广播刷新设备列表
                Intent intent = new Intent();
                // Receivers listening for "refresh_device_list" reload their device lists after
                // the bind.
                intent.setAction("refresh_device_list");
                sendBroadcast(intent);

                if (btPostPhotoNow == null) {
                    btPostPhotoNow = newGrayButton("现在去发照片");
                    setOnClick(btPostPhotoNow, new OnClickImp() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent(getContext(), PostActivity.class);
                            startNewActivity(intent);
                            // finish() runs right after PostActivity starts, so back from there
                            // skips this screen.
                            finish();
                        }
                    });
                }
                // 点击取消，关闭当前页面
                reSetBtCancelOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideBottomWindow();
                        finishThisActivity();
                    }
                });
                reSetBgOnClick(null);
                showMenu("马上分享照片到相框？", new Button[]{btPostPhotoNow});
            } else {
                // A failed bind shows the server message and leaves the screen.
                showToast(impData.getMsg());
                finishThisActivity();
            }
        }
    };

}

/*
 * Shows the user's bound devices as swipeable pages, photo frames ("cube") first and then scales,
 * each page with a QR code of the device UDID and its own actions. updateDeviceList runs
 * GetDeviceListTask through the host activity. Its onPostExecute splits the server list into
 * cubeList and scaleList and rebuilds list from them. It then installs a fresh MyPagerAdapter,
 * syncs the cube/scale tab indicator and the empty-state views, and stores both counts in
 * UserInfoMrg. Renames and deletions change the local lists and views at once, then post the
 * server call on BaseActivity.executorService. That call broadcasts "refresh_device_list", and the
 * receiver answers by reloading from the server. onActivityCreated must set context and typeface
 * before initView and initData run; the receiver registered in initData is unregistered in
 * onDestroy.
 */
package com.garmedex.scale.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.BaseBottomMenuActivity;
import com.garmedex.scale.BaseFeedActivity;
import com.garmedex.scale.FeedListActivity;
import com.garmedex.scale.ImagePagerActivity;
import com.garmedex.scale.PostActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.ScaleAlarmActivity;
import com.garmedex.scale.ScanQrcodeActivity;
import com.garmedex.scale.WeightScaleActivity;
import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Device;
import com.garmedex.scale.model.Group;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.LoginInfo;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.CustomEditDialog;
import com.garmedex.scale.widget.PullToRefreshLayout;
import com.garmedex.scale.widget.PullableScrollView;
import com.garmedex.scale.widget.SubViewPage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Handles its own clicks and pull-to-refresh callbacks. The host activity is cast to
 * BaseFeedActivity, BaseActivity and BaseBottomMenuActivity in different places, so it must be all
 * three.
 */
public class DeviceFragment extends Fragment implements OnClickListener, PullToRefreshLayout.OnRefreshListener {
    /**
     * Single page source for MyPagerAdapter. Every rebuild adds cubeList followed by scaleList, so
     * cube pages take indices 0 to cubeList.size() - 1 and scale pages follow.
     */
    private List<Device> list = new ArrayList<Device>();
    private TextView tvCube, tvScale;
    private View lineCube, lineScale;
    private SubViewPage viewPager;
    private MyPagerAdapter adapter;
    private PullableScrollView scroll;
    /**
     * Assigned in onActivityCreated; null before that, so no method that reads it may run earlier.
     */
    private Context context;
    // 二维码图片较大时，生成图片、保存图片的时间可能较长，为防止重复生成相同二维码，就记录已生成的二维码图片
    private Map<String, Bitmap> bmMap = new HashMap<String, Bitmap>();
    private int lastPostionOfCube = 0;
    private RelativeLayout pagerContainer;
    private PullToRefreshLayout refresh;
    private View rlDeviceInfo, rlIndicator, rlNoDevice;
    private Typeface typeface;
    /**
     * Set by onRefresh; while true, onPostExecute tells the pull layout that the refresh finished.
     */
    private boolean isRefreshing;// 是否下拉刷新
    /**
     * Menu buttons are created on first use and reused; each opening replaces their click listener
     * so it acts on the page that opened the menu.
     */
    private Button btDelete, btNotice, btConfirm, btDeleteCube;
    /**
     * Scale devices from the last reload, or anything whose type is not "cube", minus any deleted
     * locally since.
     */
    private List<Device> scaleList = new ArrayList<Device>();
    /**
     * Cube devices from the last reload, minus any deleted locally since; their count decides
     * where scale pages start in list.
     */
    private List<Device> cubeList = new ArrayList<Device>();
    private LinearLayout llDevice;
    /**
     * Registered on the activity context in initData, so broadcasts sent from background threads
     * are still delivered on the main thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes the host activity on "finish_main_activity" and reloads the devices on
            // "refresh_device_list". The receiver is registered in initData.
            if (intent.getAction().equals("finish_main_activity")) {
                ((BaseActivity) DeviceFragment.this.context).finish();
            } else if (intent.getAction().equals("refresh_device_list")) {
                updateDeviceList();
            }
        }
    };

    /**
     * Sizes the pager area from screen constants, applies the host typeface, and wires the tab,
     * scan and pager listeners. It must run after onActivityCreated has set context.
     */
    private void initView() {
        // 去掉页面高度和导航栏高度，不然页面会很长
        FrameLayout flLayout = (FrameLayout) getView().findViewById(R.id.flLayout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) flLayout.getLayoutParams();
        // Example: with SCREEN_HEIGHT 1920, dpToPx returning 266 and BAR_HEIGHT 75, the frame
        // height becomes 1920 - 266 - 75 = 1579.
        int viewPagerHeight = CONSTANTS.SCREEN_HEIGHT - AndroidUtil.dpToPx(88.5, context)
                - CONSTANTS.BAR_HEIGHT;
        params.height = viewPagerHeight;
        flLayout.setLayoutParams(params);

        refresh = (PullToRefreshLayout) getView().findViewById(R.id.refresh);
        refresh.setOnRefreshListener(this);
        refresh.setNoLoadMore(false);

        rlDeviceInfo = getView().findViewById(R.id.rlDeviceInfo);
        rlNoDevice = getView().findViewById(R.id.rlNoDevice);
        // 设置字体
        Typeface typeface = ((BaseActivity) context).getTypeface();
        TextView tvTitle = (TextView) getView().findViewById(R.id.tvTitle);
        tvTitle.setTypeface(typeface);
        TextView tv1 = (TextView) getView().findViewById(R.id.tv1);
        tv1.setTypeface(typeface);
        TextView tv2 = (TextView) getView().findViewById(R.id.tv2);
        tv2.setTypeface(typeface);
        TextView tvAbout = (TextView) getView().findViewById(R.id.tvAbout);
        tvAbout.setTypeface(typeface);
        getView().findViewById(R.id.rlAbout).setOnClickListener(this);
        getView().findViewById(R.id.ibScan).setOnClickListener(this);
        getView().findViewById(R.id.btDvDefaultScan).setOnClickListener(this);

        rlIndicator = getView().findViewById(R.id.rlIndicator);
        tvCube = (TextView) getView().findViewById(R.id.tvCube);
        tvCube.setTypeface(typeface);
        getView().findViewById(R.id.llCube).setOnClickListener(this);
        // The cube tab starts selected because cube pages come first in list.
        tvCube.setSelected(true);
        tvScale = (TextView) getView().findViewById(R.id.tvScale);
        tvScale.setTypeface(typeface);
        getView().findViewById(R.id.llScale).setOnClickListener(this);
        lineCube = getView().findViewById(R.id.lineCube);
        lineScale = getView().findViewById(R.id.lineScale);

        pagerContainer = (RelativeLayout) getView().findViewById(R.id.pagerContainer);
        RelativeLayout.LayoutParams cParams = (RelativeLayout.LayoutParams) pagerContainer.getLayoutParams();
        // With a 1579 px frame the container is 1579 * 2 / 3 = 1052 px tall, with a top margin of
        // 1579 / 10 = 157 px.
        cParams.height = viewPagerHeight * 2 / 3;
        cParams.topMargin = viewPagerHeight / 10;
        pagerContainer.setLayoutParams(cParams);
        viewPager = (SubViewPage) getView().findViewById(R.id.viewPager);
        // 初始化适配器
        adapter = new MyPagerAdapter();
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side inflated, so their QR bitmaps and listeners are
        // built before they scroll into view.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageMargin(AndroidUtil.dpToPx(10.0, context));
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // 容器的触摸事件交给ViewPager处理
        pagerContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return viewPager.dispatchTouchEvent(event);
            }
        });
        refresh.setHasViewPager(true);
        scroll = (PullableScrollView) getView().findViewById(R.id.scroll);
    }

    /**
     * Starts the first fetch, then listens for finish and reload broadcasts. The registration is
     * matched by unregisterReceiver in onDestroy.
     */
    private void initData() {
        updateDeviceList();
        IntentFilter filter = new IntentFilter();
        filter.addAction("finish_main_activity");
        filter.addAction("refresh_device_list");
        context.registerReceiver(receiver, filter);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
        case R.id.ibScan:
        case R.id.btDvDefaultScan:
            intent = new Intent(context, ScanQrcodeActivity.class);
            ((BaseActivity) context).startActivityForResult(intent, 1);
            ((BaseActivity) context).overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
            break;
        case R.id.llCube:
            if (!tvCube.isSelected()) {
                tvCube.setSelected(true);
                tvScale.setSelected(false);
                lineCube.setVisibility(View.VISIBLE);
                lineScale.setVisibility(View.GONE);
                // Index 0 is the first cube page because list puts cubes first.
                viewPager.setCurrentItem(0, true);
            }
            break;
        case R.id.llScale:
            if (!tvScale.isSelected()) {
                tvCube.setSelected(false);
                tvScale.setSelected(true);
                lineCube.setVisibility(View.GONE);
                lineScale.setVisibility(View.VISIBLE);
                // Jumps to the first scale page. For example, with 2 cubes and 1 scale, list is
                // [cube, cube, scale] and the target index is 2.
                viewPager.setCurrentItem(cubeList.size(), true);
            }
            break;
        case R.id.rlAbout:
            ((BaseActivity) context).showToast("这里添加跳转链接");
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cast to BaseFeedActivity; a host of any other type fails here with ClassCastException.
        context = (BaseFeedActivity) getActivity();
        typeface = ((BaseActivity) context).getTypeface();
        // context and typeface must be set before initView and before the adapter inflates pages,
        // which read both.
        initView();
        initData();
    }

    /**
     * Toggles between the device pages and the empty-state view by whether list holds any device.
     */
    private void setDeviceUI() {
        if (list.size() == 0) {
            rlDeviceInfo.setVisibility(View.GONE);
            rlNoDevice.setVisibility(View.VISIBLE);
        } else {
            rlDeviceInfo.setVisibility(View.VISIBLE);
            rlNoDevice.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the tab bar only when both kinds are present; INVISIBLE still keeps its layout space.
     * The selected tab and its colour then follow the type of the current page, and with an empty
     * list the tabs are left as they are.
     */
    private void setIndicator() {
        if (cubeList.size() > 0 && scaleList.size() > 0) {
            rlIndicator.setVisibility(View.VISIBLE);
        } else {
            rlIndicator.setVisibility(View.INVISIBLE);
        }
        if (list.size() > 0) {
            int current = viewPager.getCurrentItem();
            if (list.get(current).getType().equals("cube")) {
                tvCube.setSelected(true);
                tvScale.setSelected(false);
                lineCube.setVisibility(View.VISIBLE);
                lineScale.setVisibility(View.GONE);
                tvCube.setTextColor(context.getResources().getColor(R.color.red_txt));
                tvScale.setTextColor(context.getResources().getColor(R.color.gray_30));
            } else {
                tvCube.setSelected(false);
                tvScale.setSelected(true);
                lineCube.setVisibility(View.GONE);
                lineScale.setVisibility(View.VISIBLE);
                tvCube.setTextColor(context.getResources().getColor(R.color.gray_30));
                tvScale.setTextColor(context.getResources().getColor(R.color.red_txt));
            }
        }
    }

    // 生成二维码图片
    public Bitmap createQRImage(String url) {
        try {
            if (url == null || "".equals(url) || url.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // UTF-8 is passed as the character set, so non-ASCII text is encoded as UTF-8 bytes.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Example: with SCREEN_WIDTH 1080 the code is 540 x 540 px and the pixel array holds
            // 291,600 ints.
            final int QR_WIDTH = CONSTANTS.SCREEN_WIDTH / 2, QR_HEIGHT = CONSTANTS.SCREEN_WIDTH / 2;
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            // 二维矩阵转为一维像素数组
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            for (int y = 0; y < QR_HEIGHT; y++) {// 纵坐标
                for (int x = 0; x < QR_WIDTH; x++) {// 横坐标
                    if (matrix.get(x, y)) {
                        // Row-major layout: with width 540, module (x=3, y=2) lands at 2 * 540 + 3
                        // = 1083. Set modules become opaque black and the rest opaque white.
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            // The stride equals QR_WIDTH because each row in pixels is exactly one bitmap row.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            return bitmap;
        } catch (WriterException e) {
            // On WriterException the trace is printed and control falls through to the null
            // return.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Recycles every cached QR bitmap, then drops the receiver registered in initData.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Iterator<Entry<String, Bitmap>> iterator = bmMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, Bitmap> entry = iterator.next();
            if (entry.getValue() != null) {
                entry.getValue().recycle();
            }
        }
        context.unregisterReceiver(receiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any DialogMrg dialog, such as the rename dialog, so it is not left showing
        // once the fragment leaves the foreground.
        DialogMrg.getInstance().dismiss();
    }

    // 设备页面的适配器
    class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = View.inflate(context, R.layout.page_device, null);
            final Device device = list.get(position);
            final String type = device.getType();
            TextView tvLeft = (TextView) view.findViewById(R.id.tvLeft);
            tvLeft.setTypeface(typeface);
            TextView tvRight = (TextView) view.findViewById(R.id.tvRight);
            tvRight.setTypeface(typeface);
            final Button btDeviceNote = (Button) view.findViewById(R.id.btDeviceNote);
            btDeviceNote.setTypeface(typeface);
            // An empty name shows a prompt to set a note instead of a blank button.
            if (device.getName().equals("")) {
                btDeviceNote.setText("设置备注");
            } else {
                btDeviceNote.setText(device.getName());
            }
            btDeviceNote.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Button button = (Button) v;
                    DialogMrg.getInstance().showEditDialog(context, device.getName(), "设置设备的名称", "确定",
                            new CustomEditDialog.CustomClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, EditText editText) {
                                    // The button and the model are updated immediately. The rename
                                    // request is then posted on the shared executor, off the UI
                                    // thread, and its response is not checked before the device
                                    // lists are told to refresh.
                                    button.setText(editText.getEditableText());
                                    device.setName(editText.getEditableText().toString());
                                    final Map<String, String> map = new HashMap<String, String>();
                                    map.put("service", "Device_User.SetDeviceInfo");
                                    map.put("UDID", device.getUDID());
                                    map.put("name", editText.getEditableText().toString());
                                    BaseActivity.executorService.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            UrlFormat.post(map);
                                            context.sendBroadcast(new Intent("refresh_device_list"));
                                        }
                                    });
                                }
                            });
                }
            });

            // Only "cube" gets the frame layout; any other type is laid out as a scale.
            if (type.equals("cube")) {
                view.findViewById(R.id.ivCubeCamera).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivCubePhoto).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivScaleScale).setVisibility(View.GONE);
                view.findViewById(R.id.ivScaleHistory).setVisibility(View.GONE);
                tvLeft.setText("发照片");
                tvRight.setText("看照片");
            } else {
                view.findViewById(R.id.ivCubeCamera).setVisibility(View.GONE);
                view.findViewById(R.id.ivCubePhoto).setVisibility(View.GONE);
                view.findViewById(R.id.ivScaleScale).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivScaleHistory).setVisibility(View.VISIBLE);
                tvLeft.setText("去秤重");
                tvRight.setText("历史记录");
            }
            // 只有相框才能删除，体重秤只能更多设置
            ImageButton ibDelete = (ImageButton) view.findViewById(R.id.ibDelete);
            ImageButton ibMore = (ImageButton) view.findViewById(R.id.ibMore);
            // Only frames can be deleted straight from the page; scales reach deletion through the
            // more menu.
            if (type.equals("cube")) {
                ibDelete.setVisibility(View.VISIBLE);
                ibMore.setVisibility(View.INVISIBLE);
            } else {
                ibDelete.setVisibility(View.INVISIBLE);
                ibMore.setVisibility(View.VISIBLE);
            }
            ibDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the index into list when this page was built. Every list rebuild
                    // installs a new adapter, which rebuilds the pages with fresh positions.
                    deleteCube(position);
                }
            });
            ibMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreOperation(position);
                }
            });
            View llLeft = view.findViewById(R.id.llDvLeft);
            llLeft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (device.getType().equals("cube")) {
                        // 跳转到发相片的页面
                        ((BaseActivity) context).startNewActivity(new Intent(context, PostActivity.class));
                    } else {
                        // 体重秤
                        ((BaseActivity) context).startNewActivity(new Intent(context, WeightScaleActivity.class));
                    }
                }
            });
            View llRight = view.findViewById(R.id.llDvRight);
            llRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A scale opens WeightScaleActivity with scaleFlag false. A frame opens the
                    // feed of its first bound group, or of an empty Group when it has none.
                    if (!type.equals("cube")) {
                        // 体重秤
                        Intent intent = new Intent(context, WeightScaleActivity.class);
                        intent.putExtra("scaleFlag", false);
                        ((BaseActivity) context).startNewActivity(intent);
                    } else {
                        Group group = new Group();
                        if (device.getBinded_groups().size() > 0) {
                            group = device.getBinded_groups().get(0);
                        }
                        Intent intent = new Intent(context, FeedListActivity.class);
                        intent.putExtra("type", FeedListActivity.TYPE_FROM_GROUP);
                        intent.putExtra("group", group);
                        ((BaseActivity) context).startNewActivity(intent);
                    }
                }
            });
            ImageView ivPic = (ImageView) view.findViewById(R.id.ivPic);
            // 先搜索是否有保存过的二维码，如果没有就新建一个
            Bitmap bitmap = null;
            // Reuses the cached bitmap for this UDID so paging back and forth does not encode the
            // code again.
            if (bmMap.containsKey(device.getUDID())) {
                bitmap = bmMap.get(device.getUDID());
            } else {
                // Uses BitmapUtil's generator with an explicit size, half the screen width, not
                // this fragment's createQRImage.
                bitmap = BitmapUtil.createQRImage(device.getUDID(), CONSTANTS.SCREEN_WIDTH / 2);
                bmMap.put(device.getUDID(), bitmap);
            }
            ivPic.setImageBitmap(bitmap);
            // 点击放大二维码
            ivPic.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> urls = new ArrayList<String>();
                    urls.add("udid://" + device.getUDID());
                    Intent intent = new Intent(context, ImagePagerActivity.class);
                    intent.putExtra("image_big_urls", urls);
                    intent.putExtra("image_index", 0);
                    intent.putExtra("isQrCode", true);
                    ((BaseActivity) context).startNewActivity(intent);
                }
            });
            // The page must be added to the container and returned as its own key to match
            // isViewFromObject.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is removed; the QR bitmap stays in bmMap until onDestroy.
            container.removeView((View) object);
        }

        // 删除或解绑设备
        private void unbindDevice(final String UDID) {
            BaseActivity.executorService.submit(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("service", "Device_User.UnBindDeviceAndGroup");
                    map.put("UDID", UDID);
                    UrlFormat.post(map);
                    context.sendBroadcast(new Intent("refresh_device_list"));
                }
            });
        }

        /**
         * Builds the confirm message from is_owner (1 means owner) and the first bound group's
         * name, or an empty Group's name when there is none. It shows a one-button bottom menu
         * whose click removes the frame locally and unbinds it.
         */
        private void deleteCube(final int position) {
            final Device device = list.get(position);
            List<Group> binded_groups = device.getBinded_groups();
            Group group = new Group();
            if (binded_groups.size() > 0) {
                group = binded_groups.get(0);
            }
            String message;
            if (device.getIs_owner() == 1) {
                message = "删除相框" + device.getName() + "， 并让它不在接收家庭群“" + group.getGroupname() + "”里的照片？";
            } else {
                message = "删除相框" + device.getName() + "，并退出家庭群“" + group.getGroupname() + "”？";
            }
            final BaseBottomMenuActivity activity = (BaseBottomMenuActivity) context;
            if (btDeleteCube == null) {
                btDeleteCube = activity.newRedButton("删除");
            }
            btDeleteCube.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.hideBottomWindow();
                    // Removes only the first cubeList entry with a matching UDID.
                    for (int i = 0; i < cubeList.size(); i++) {
                        Device indexDevice = cubeList.get(i);
                        if (indexDevice.getUDID().equals(device.getUDID())) {
                            cubeList.remove(i);
                            break;
                        }
                    }
                    setIndicator();
                    // 更新相框list
                    list.clear();
                    list.addAll(cubeList);
                    list.addAll(scaleList);
                    // A new adapter is installed instead of notifying the old one, so every page,
                    // and every captured position, is rebuilt from the new list.
                    adapter = new MyPagerAdapter();
                    viewPager.setAdapter(adapter);
                    // 刷新UI
                    if (list.size() == 0) {
                        rlDeviceInfo.setVisibility(View.GONE);
                        rlNoDevice.setVisibility(View.VISIBLE);
                    } else {
                        rlDeviceInfo.setVisibility(View.VISIBLE);
                        rlNoDevice.setVisibility(View.GONE);
                    }
                    // Keeps the same index when it still exists. Example: deleting index 2 of 3
                    // leaves 2 pages, so the call is skipped.
                    if (position < list.size()) {
                        viewPager.setCurrentItem(position, false);
                    }
                    // 记录相框数量
                    int cube_num = UserInfoMrg.getInstance().getLoginInfo().getCubeNum();
                    UserInfoMrg.getInstance().getLoginInfo().setCubeNum(cube_num - 1);
                    UserInfoMrg.getInstance().saveInt("cube_num", cube_num - 1);
                    unbindDevice(device.getUDID());
                }
            });
            activity.showMenu(message, new Button[] { btDeleteCube });
        }

        /**
         * Reached from the more menu's delete button. It closes that menu, then shows the confirm
         * menu 300 ms later instead of in the same frame. Its confirm click removes the scale
         * locally, decrements the stored scale count and unbinds it.
         */
        private void deleteScale(final int position) {
            final BaseBottomMenuActivity activity = (BaseBottomMenuActivity) context;
            activity.hideBottomWindow();
            final Device device = list.get(position);
            if (btConfirm == null) {
                btConfirm = activity.newRedButton("删除");
            }
            btConfirm.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.hideBottomWindow();
                    // Removes only the first scaleList entry with a matching UDID.
                    for (int i = 0; i < scaleList.size(); i++) {
                        Device indexDevice = scaleList.get(i);
                        if (indexDevice.getUDID().equals(device.getUDID())) {
                            scaleList.remove(i);
                            break;
                        }
                    }
                    setIndicator();
                    // 重新给viewPager设置数据
                    list.clear();
                    list.addAll(cubeList);
                    list.addAll(scaleList);
                    System.out.println("list:" + list.size());
                    adapter = new MyPagerAdapter();
                    viewPager.setAdapter(adapter);
                    // 刷新UI
                    if (list.size() == 0) {
                        rlDeviceInfo.setVisibility(View.GONE);
                        rlNoDevice.setVisibility(View.VISIBLE);
                    } else {
                        rlDeviceInfo.setVisibility(View.VISIBLE);
                        rlNoDevice.setVisibility(View.GONE);
                    }
                    // Keeps the same index when it is still within the rebuilt list.
                    if (position < list.size()) {
                        viewPager.setCurrentItem(position, false);
                    }
                    // 记录秤数量
                    int scale_num = UserInfoMrg.getInstance().getLoginInfo().getScaleNum();
                    UserInfoMrg.getInstance().getLoginInfo().setScaleNum(scale_num - 1);
                    UserInfoMrg.getInstance().saveInt("scale_num", scale_num - 1);
                    unbindDevice(device.getUDID());
                }
            });
            // The Handler is created on the thread handling the click, the main thread, so the
            // menu is shown there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String message = "删除母婴秤" + device.getName() + "，并不再接收来自秤的数据？";
                    activity.showMenu(message, new Button[] { btConfirm });
                }
            }, 300);
        }

        /**
         * Scale-only menu offering alarm settings and deletion. Each opening points both reused
         * buttons at the current position.
         */
        private void moreOperation(final int position) {
            final BaseBottomMenuActivity activity = (BaseBottomMenuActivity) context;

            if (btDelete == null) {
                btDelete = activity.newRedButton("删除设备");
            }
            btDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteScale(position);
                }
            });
            if (btNotice == null) {
                btNotice = activity.newGrayButton("设置提醒");
            }
            btNotice.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.hideBottomWindow();
                    activity.startNewActivity(new Intent(context, ScaleAlarmActivity.class));
                }
            });
            ((BaseBottomMenuActivity) context).showMenu("请选择", new Button[] { btNotice, btDelete });
        }
    }

    /**
     * Keeps the cube/scale tabs in step with the page reached by swiping or by a setCurrentItem
     * call.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // position is a page that exists in the current adapter, so it is within list.
            Device device = list.get(position);
            if (device.getType().equals("cube")) {
                tvCube.setSelected(true);
                tvScale.setSelected(false);
                tvCube.setTextColor(getResources().getColor(R.color.red_txt));
                lineCube.setVisibility(View.VISIBLE);
                tvScale.setTextColor(getResources().getColor(R.color.gray_30));
                lineScale.setVisibility(View.GONE);
            } else {
                tvCube.setSelected(false);
                tvScale.setSelected(true);
                tvCube.setTextColor(getResources().getColor(R.color.gray_30));
                lineCube.setVisibility(View.GONE);
                tvScale.setTextColor(getResources().getColor(R.color.red_txt));
                lineScale.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // 滑动时重绘容器
            if (pagerContainer != null) {
                pagerContainer.invalidate();
            }
        }
    }

    /**
     * Fetches all bound devices and, on success, rebuilds the lists, pages, indicator, empty-state
     * view and stored counts on the main thread.
     */
    private class GetDeviceListTask extends AsyncTask<String, Void, Respond> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Respond doInBackground(String... params) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("deviceType", "all");
            // The service name is read from a string resource, unlike the literal service names
            // used for renaming and unbinding.
            map.put("service", context.getResources().getString(R.string.get_device_list));
            return UrlFormat.post(map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            // The pull layout is told the refresh finished whether or not the response succeeded.
            if (isRefreshing) {
                refresh.refreshFinish(PullToRefreshLayout.SUCCEED);
            }
            // Only a successful response replaces the lists; on failure the previous devices stay
            // on screen.
            ImpData impData = JsonUtil.handleRepond(result, "devices");
            if (impData.isSuccess()) {
                Gson gson = new Gson();
                List<Device> pageList = gson.fromJson(impData.getData(), new TypeToken<List<Device>>() {
                }.getType());
                // A missing device array is treated as an empty list, which clears both lists and
                // shows the no-device view.
                if (pageList == null) {
                    pageList = new ArrayList<Device>();
                }
                cubeList.clear();
                scaleList.clear();
                for (int i = 0; i < pageList.size(); i++) {
                    Device device = pageList.get(i);
                    // Any type other than "cube" is counted as a scale.
                    if (device.getType().equals("cube")) {
                        cubeList.add(device);
                    } else {
                        scaleList.add(device);
                    }
                }
                // 相框在前，秤在后
                list.clear();
                list.addAll(cubeList);
                list.addAll(scaleList);
                // The page index is read before the adapter is replaced and restored only if still
                // in range. Example: at index 3 with a new list of 3 devices, it is not restored.
                int current = viewPager.getCurrentItem();
                adapter = new MyPagerAdapter();
                viewPager.setAdapter(adapter);
                if (current < adapter.getCount()) {
                    viewPager.setCurrentItem(current);
                }
                setIndicator();
                // 设置界面displayer
                if (list.size() == 0) {
                    rlNoDevice.setVisibility(View.VISIBLE);
                    rlDeviceInfo.setVisibility(View.GONE);
                } else {
                    rlNoDevice.setVisibility(View.GONE);
                    rlDeviceInfo.setVisibility(View.VISIBLE);
                }
                // 保存绑定的设备数量
                LoginInfo loginInfo = UserInfoMrg.getInstance().getLoginInfo();
                loginInfo.setScaleNum(scaleList.size());
                UserInfoMrg.getInstance().saveInt("scale_num", scaleList.size());
                loginInfo.setCubeNum(cubeList.size());
                UserInfoMrg.getInstance().saveInt("cube_num", cubeList.size());
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        isRefreshing = true;
        updateDeviceList();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        refresh.loadmoreFinish(PullToRefreshLayout.SUCCEED);
    }

    // 更新绑定的设备列表
    public void updateDeviceList() {
        ((BaseActivity) context).runTask(new GetDeviceListTask(), "");
    }
}

/*
 * Fragment that shows a pull-to-refresh settings list: a header with the logged-in user's avatar
 * and names, then rows held as SetItem objects in mList. onActivityCreated first builds the rows
 * from device and plugin JSON cached on storage, with no network. initData then starts a user-info
 * request and a device-list request through the host activity's runTask. The device task, when not
 * in update mode, chains a plugin request that rebuilds mList from deviceItems, otherItems and
 * plugin rows. A broadcast receiver registered in initData and unregistered in onDestroy reacts to
 * name, avatar, count and device-list changes.
 */
package com.garmedex.scale.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmedex.scale.ImagePagerActivity;
import com.garmedex.scale.MainActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.UserinfoActivity;
import com.garmedex.scale.adapter.SettingAdapter;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Device;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.LoginInfo;
import com.garmedex.scale.model.Plugin;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.model.SetItem;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.tools.FontManager;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.RTPullListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingFragment extends Fragment implements View.OnClickListener {
    /**
     * Devices from the last cache read or server reply; each load clears it and refills it rather
     * than merging.
     */
    private List<Device> deviceList = new ArrayList<>();
    /**
     * Row list passed to SettingAdapter. The code only changes it in place and then calls
     * notifyDataSetChanged, so the adapter and this field keep pointing at the same list.
     */
    private List<SetItem> mList = new ArrayList<>();
    /**
     * Rows of the device section. Index 0 is the bind-device row created in initItemList;
     * setDeviceItems takes that row from index 0 and rebuilds everything after it, so the list
     * must never be empty when it runs.
     */
    private List<SetItem> deviceItems = new ArrayList<>();
    /**
     * Fixed rows (health data, favourites, mall, about, logout), built once in initItemList. They
     * are copied into a fresh list before plugin rows are inserted, so plugins never end up inside
     * this list.
     */
    private List<SetItem> otherItems = new ArrayList<>();

    private RTPullListView root;

    private ImageView ivAvatar;
    private Button btExit;
    private TextView tvName;
    private TextView tvName2;
    private TextView tvUsername;

    private SettingAdapter mAdapter;

    /**
     * Host activity cast from getActivity(); the fragment calls MainActivity-only methods such as
     * runTask and refreshCountView, so it can only live in MainActivity.
     */
    private MainActivity context;
    /**
     * Set by the pull-to-refresh listener and cleared in GetUserInfoTask.onPostExecute, so only a
     * refresh started by the user closes the list's refresh header.
     */
    private boolean isRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_setting, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initView needs getView(), which exists only after onCreateView, and
        // initData fills the header views that initView looks up.
        context = (MainActivity) getActivity();
        initView();
        initData();
    }

    /**
     * Builds the first row set from cache only: a device section (bind row plus cached devices),
     * the fixed groups, and cached plugin rows. A missing or empty cache file leaves just the bind
     * row and the fixed rows.
     */
    private void initItemList(){
        List<String[]> textGroups = new ArrayList<>();
        // The bind row starts without a divider; setDeviceItems switches the divider on when
        // device rows follow it.
        SetItem setItem = new SetItem();
        setItem.setShow(true);
        setItem.setText(ITEM_TEXT.BIND_DEVICE);
        setItem.setSection(ITEM_TEXT.SCALE);
        setItem.setIconId(R.drawable.scan);
        setItem.setLine(false);
        deviceItems.add(setItem);

        String json = FileUtil.getTxtFromSD(FileUtil.SETTING_CACHE+"device.txt");
        if (json != null && !json.equals("")) {
            Gson gson = new Gson();
            List<Device> datas = gson.fromJson(json,
                    new TypeToken<List<Device>>() {
                    }.getType());
            // Guards against Gson returning null, for example when the file holds the JSON literal
            // null.
            if (datas == null) datas = new ArrayList<>(0);
            deviceList.clear();
            deviceList.addAll(datas);
            // Rebuilds deviceItems from deviceList, keeping the bind row at index 0.
            setDeviceItems();
        }

        // deviceItems is now either the bind row alone or the bind row followed by the cached
        // devices.
        mList.addAll(deviceItems);

        List<Integer[]> iconGroups = new ArrayList<>();
        Integer[] resId1 = {R.drawable.info, R.drawable.like_setting};
        iconGroups.add(resId1);
        Integer[] resId2 = {R.drawable.mall, R.drawable.about};
        iconGroups.add(resId2);
        // Logout has no icon, so its group holds the single id 0.
        Integer[] resId3 = {0};
        iconGroups.add(resId3);

        String[] arr1 = {ITEM_TEXT.HEALTH_DATA, ITEM_TEXT.MY_LIKE};
        textGroups.add(arr1);
        String[] arr2 = {ITEM_TEXT.FAMI_MALL, ITEM_TEXT.ABOUT_FAMILLE};
        textGroups.add(arr2);
        String[] arr3 = {ITEM_TEXT.LOGOUT};
        textGroups.add(arr3);
        // Only the first group gets header text; the other two groups get empty section strings.
        String[] sections = {ITEM_TEXT.CHECK, "", ""};
        // sections, textGroups and iconGroups are indexed together, so all three need the same group count
        // and each text array needs an icon array at least as long. The first row of a group shows
        // the section header and the last row has no divider. Only the final group (logout) gets
        // type 1, and its icon id 0 means no drawable.
        for (int i = 0; i < sections.length; i++) {
            String[] arr = textGroups.get(i);
            Integer[] resIds = iconGroups.get(i);
            for (int j = 0; j < arr.length; j++) {
                SetItem set = new SetItem();
                set.setSection(sections[i]);
                if (j == 0) {
                    set.setShow(true);
                }
                if(j == arr.length - 1){
                    set.setLine(false);
                }
                if (i == sections.length - 1) {
                    set.setType(SettingAdapter.LOGOUT);
                }
                set.setText(arr[j]);
                set.setIconId(resIds[j]);
                otherItems.add(set);
            }

        }

        // Works on a copy so that inserting plugins leaves otherItems untouched; GetAllPluginTask
        // copies otherItems again later.
        List<SetItem> lastItems = new ArrayList<>();
        lastItems.addAll(otherItems);

        json = FileUtil.getTxtFromSD(FileUtil.SETTING_CACHE
                + "plugin.txt");
        if (json != null && !json.equals("")) {
            Gson gson = new Gson();
            List<Plugin> datas = gson.fromJson(json,
                    new TypeToken<List<Plugin>>() {
                    }.getType());

            if (datas == null) datas = new ArrayList<>(0);

            // Worked case with two plugins A and B and otherItems [health, like, mall, about,
            // logout]: A is inserted at index 2 and B at index 3. The result is [health, like, A,
            // B, mall, about, logout], so plugins sit between the first and second groups. Index i
            // + 2 stays valid because each insert makes the list one longer.
            for (int i = 0; i < datas.size(); i++) {
                Plugin plugin = datas.get(i);
                SetItem set = new SetItem();
                set.setData(plugin);
                set.setSection(ITEM_TEXT.PLUG_IN);
                set.setText(plugin.getName());
                set.setPic_url(plugin.getPic_url());
                if (i == 0) {
                    set.setShow(true);
                }
                if (i == datas.size() - 1) {
                    set.setLine(false);
                }
                // plugin items go right after the first two entries
                if (lastItems.size() >= 2) lastItems.add(i + 2, set);
            }
        }

        // Final order: device section first, then the fixed groups with plugins inserted.
        mList.addAll(lastItems);
    }

    /**
     * initItemList runs before the adapter is created, so the list first shows the cached rows and
     * the network tasks replace them later.
     */
    private void initView() {
        UIUtil.setTypeface(R.id.tvTitle, context, getView());
        root = (RTPullListView) getView().findViewById(R.id.root);
        initItemList();
        mAdapter = new SettingAdapter(context, mList);
        root.setAdapter(mAdapter);
        // A pull runs the same two requests as startup, and flags isRefresh so the user-info reply
        // closes the refresh header.
        root.setonRefreshListener(new RTPullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isRefresh = true;
                refreshSetting();
            }
        });
        // The user header belongs to RTPullListView. Fonts are applied to the whole header group
        // before its child views are looked up.
        View headerView = root.getHeaderView();
        FontManager.changeFonts((ViewGroup) headerView, context,
                context.getTypeface());
        headerView.findViewById(R.id.rlUser).setOnClickListener(this);
        ivAvatar = (ImageView) headerView.findViewById(R.id.ivAvatar);
        ivAvatar.setOnClickListener(this);
        tvName = (TextView) headerView.findViewById(R.id.tvName);
        tvUsername = (TextView) headerView.findViewById(R.id.tvUsername);
        tvName2 = (TextView) headerView.findViewById(R.id.tvName2);

    }

    /**
     * Shows the stored avatar with a width and height of 200 in the URL suffix, fills the names,
     * refreshes the unread count, starts both requests and only then registers the receiver.
     */
    private void initData() {
        String avatar = UserInfoMrg.getInstance().getLoginInfo()
                .getAvatar();
        ImageLoader.getInstance().displayImage(
                avatar + "?imageView2/1/w/200/h/200", ivAvatar);
        setUsername();
        refreshMessageNum();
        refreshSetting();
        register();
    }

    /**
     * Email logins show the nickname in tvName and a labelled account line in tvUsername. Every
     * other login type shows only the nickname, in tvName2. Each branch sets the visibility of all
     * three views, so calling it again after a change leaves a consistent header.
     */
    private void setUsername() {
        if (UserInfoMrg.getInstance().getLoginInfo().getLogin_type()
                .equals("email")) {
            tvUsername
                    .setText("账号："
                            + UserInfoMrg.getInstance().getLoginInfo()
                            .getUsername());
            tvName.setText(UserInfoMrg.getInstance().getLoginInfo()
                    .getNickname());
            tvName2.setVisibility(View.GONE);
            tvUsername.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.VISIBLE);
        } else {
            tvName2.setVisibility(View.VISIBLE);
            tvName2.setText(UserInfoMrg.getInstance().getLoginInfo()
                    .getNickname());
            tvUsername.setVisibility(View.GONE);
            tvName.setVisibility(View.GONE);
        }
    }

    /**
     * Delegates to the host activity, which owns the count badge.
     */
    public void refreshMessageNum() {
        context.refreshCountView();
    }

    /**
     * Listens for seven actions. The registration lives on the activity context and must be
     * matched by the unregisterReceiver call in onDestroy.
     */
    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("change_name_success");
        filter.addAction("refresh_apply_count");
        filter.addAction("change_avatar_success");
        filter.addAction("delete_member_from_user_detail");
        filter.addAction("agree_to_be_member_from_user_detail");
        filter.addAction("refresh_nor_read_message_num");
        filter.addAction("refresh_device_list");
        context.registerReceiver(receiver, filter);
    }

    /**
     * Runs the handler for the received action. The parameter named context shadows the field,
     * which is why the device branch reaches the activity through SettingFragment.this.context.
     * The device branch uses update mode, so only the device rows are rebuilt and plugins are not
     * fetched again.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("change_name_success")) {
                setUsername();
            } else if (action.equals("refresh_apply_count")) {
                refreshView();
            } else if (action.equals("change_avatar_success")) {
                ImageLoader.getInstance().displayImage(
                        UserInfoMrg.getInstance().getLoginInfo().getAvatar(),
                        ivAvatar);
            } else if (action.equals("delete_member_from_user_detail")) {
            } else if (action.equals("agree_to_be_member_from_user_detail")) {
                refreshView();
            } else if (action.equals("refresh_nor_read_message_num")) {
                refreshMessageNum();
            } else if (action.equals("refresh_device_list")) {
                SettingFragment.this.context.runTask(new GetDeviceListTask(true), "");
            }
        }
    };

    /**
     * A null device is ignored. A type other than "scale" shows a toast and stops. An empty
     * group_ids string hands the device to the activity. Otherwise a loading dialog is shown and
     * the activity's bind task runs with the device UDID; onPause dismisses that dialog.
     */
    public void handleDevice(Device device) {
        if (device != null) {
            if (!device.getType().equals("scale")) {
                ToastUtil.show("您扫描的设备不是凡美母婴秤");
                return;
            }
            if (device.getGroup_ids().equals("")) {
                context.handleDevice(device);
            }else{
                DialogMrg.getInstance().showLoadingDialog(context);
                context.runBindDeviceTask(device.getUDID(), "");
            }
        }
    }

    /**
     * update true rebuilds only the device rows in place. update false also fetches plugins and
     * rebuilds the whole list.
     */
    public void updateDeviceList(boolean update) {
        context.runTask(new GetDeviceListTask(update), "");
    }

    /**
     * Tapping the avatar opens the image pager with a one-element list at index 0, using a 512 by
     * 512 size suffix. If no avatar is stored, nothing opens. Tapping the user row opens the
     * profile screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAvatar:
                String avatar = UserInfoMrg.getInstance().getLoginInfo()
                        .getAvatar();
                if (avatar != null) {
                    Intent intent = new Intent(context,
                            ImagePagerActivity.class);
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(avatar + "?imageView2/1/w/512/h/512");
                    intent.putExtra("image_big_urls", list);
                    intent.putExtra("image_index", 0);
                    context.startNewActivity(intent);
                }
                break;
            case R.id.rlUser:
                context.startNewActivity(new Intent(context, UserinfoActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Starts two independent requests whose replies can arrive in either order. Only the user-info
     * reply handles isRefresh.
     */
    public void refreshSetting() {
        context.runTask(new GetUserInfoTask(), "");
        updateDeviceList(false);
    }

    private void refreshView() {
        context.refreshCountView();
    }

    /**
     * Fetches the current user's profile by UUID. On success it updates the shared LoginInfo
     * object in memory and in storage, and refreshes the header when values differ.
     */
    private class GetUserInfoTask extends AsyncTask<String, Void, Respond> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Respond doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("service", "User_Info.GetUserInfo");
            map.put("other_UUID",
                    UserInfoMrg.getInstance().getLoginInfo().getUUID());
            return UrlFormat.post(map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            // The refresh header is closed before the success check, so a failed request still
            // ends the pull animation.
            if (isRefresh) {
                root.onRefreshComplete();
                isRefresh = false;
            }
            // handleRepond extracts the "info" member of the reply.
            ImpData impData = JsonUtil.handleRepond(result, "info");
            if (impData.isSuccess()) {
                Gson gson = new Gson();
                LoginInfo info = gson.fromJson(impData.getData(),
                        LoginInfo.class);
                if (info == null) info = new LoginInfo();

                // The cached LoginInfo is changed in place and each field is also saved under its
                // own key. Nickname and avatar are written, and the header redrawn, only when they
                // differ from the stored values.
                LoginInfo user = UserInfoMrg.getInstance().getLoginInfo();
                UserInfoMrg.getInstance().saveInt("fav_num", info.getFav_num());
                user.setFav_num(info.getFav_num());
                if (!user.getNickname().equals(info.getNickname())) {
                    UserInfoMrg.getInstance().saveString("nickname",
                            info.getNickname());
                    user.setNickname(info.getNickname());
                    setUsername();
                }
                if (!user.getAvatar().equals(info.getAvatar())) {
                    UserInfoMrg.getInstance().saveString("avatar",
                            info.getAvatar());
                    user.setAvatar(info.getAvatar());
                    ImageLoader.getInstance().displayImage(
                            user.getAvatar() + "?imageView2/1/w/200/h/200",
                            ivAvatar);
                }

                // Scale info is saved and copied on every successful reply, with no change check.
                UserInfoMrg.getInstance().saveScaleUserInfo(info.getScale_info());
                user.setScale_info(info.getScale_info());
            }
        }
    }

    /**
     * Keeps the bind row, drops the old device rows and appends one row per device in deviceList.
     * Unnamed devices get a default label: a single unnamed device gets no number, but in a list
     * of three the second unnamed one gets the suffix 2.
     */
    private void setDeviceItems() {
        SetItem bindItem = deviceItems.get(0);
        deviceItems.clear();
        deviceItems.add(bindItem);
        // The bind row shows a divider only when device rows follow it.
        if (deviceList.size() > 0) {
            bindItem.setLine(true);
        } else {
            bindItem.setLine(false);
        }
        for (int i = 0; i < deviceList.size(); i++) {
            SetItem set = new SetItem();
            Device device = deviceList.get(i);
            set.setSection(ITEM_TEXT.SCALE);
            if (device.getName().equals("")) {
                if (deviceList.size() == 1) {
                    set.setText("凡美母婴秤");
                } else {
                    set.setText("凡美母婴秤" + (i + 1));
                }
            } else {
                set.setText(device.getName());
            }
            set.setData(device);
            set.setIconId(R.drawable.scale);
            // The last device row has no divider, which closes the section.
            if (i == deviceList.size() - 1) {
                set.setLine(false);
            }
            deviceItems.add(set);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in initData.
        context.unregisterReceiver(receiver);
    }

    /**
     * Fetches the user's device list and caches the raw JSON. Update mode rebuilds only the device
     * section; otherwise it chains GetAllPluginTask for a full rebuild.
     */
    private class GetDeviceListTask extends AsyncTask<String, Void, Respond> {
        private boolean update;

        public GetDeviceListTask(boolean update) {
            this.update = update;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Respond doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("service", "Device_User.GetList");
            return UrlFormat.post(map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            ImpData impData = JsonUtil.handleRepond(result, "devices");
            if (impData.isSuccess()) {
                // The cached text is what initItemList reads at the next start, so the list opens
                // with these devices before any request returns.
                FileUtil.saveTxtToSD(impData.getData(), FileUtil.SETTING_CACHE, "device.txt");
                Gson gson = new Gson();
                List<Device> datas = gson.fromJson(impData.getData(),
                        new TypeToken<List<Device>>() {
                        }.getType());
                if (datas == null) datas = new ArrayList<>(0);
                deviceList.clear();
                deviceList.addAll(datas);
                LoginInfo loginInfo = UserInfoMrg.getInstance().getLoginInfo();
                // The device count is stored both on the in-memory LoginInfo and under
                // "scale_num".
                loginInfo.setScaleNum(deviceList.size());
                UserInfoMrg.getInstance().saveInt("scale_num", deviceList.size());
                if (update) {
                    setDeviceItems();
                    // The bind row and every device row carry the SCALE section, so this loop
                    // removes the whole old device section from the front of mList. It stops at
                    // the first row with a different section, and the rebuilt device rows are then
                    // put back at index 0.
                    while (mList.size() > 0
                            && mList.get(0).getSection().equals(ITEM_TEXT.SCALE)) {
                        mList.remove(0);
                    }
                    mList.addAll(0, deviceItems);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Not in update mode, so the plugin reply will rebuild the full list.
                    context.runTask(new GetAllPluginTask(), "");
                }
            }
        }
    }

    /**
     * Fetches the plugin list and rebuilds mList from scratch. On failure the list is rebuilt with
     * no plugin rows and nothing is cached.
     */
    private class GetAllPluginTask extends AsyncTask<String, Void, Respond> {
        @Override
        protected Respond doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("service", "SPlugin.GetAllPlugin");
            return UrlFormat.post(map);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            ImpData impData = JsonUtil.handleRepond(result, "plugins");
            List<Plugin> datas = null;
            if (impData.isSuccess()) {
                Gson gson = new Gson();
                datas = gson.fromJson(impData.getData(),
                        new TypeToken<List<Plugin>>() {
                        }.getType());
                // The cache file is written only after a successful reply.
                FileUtil.saveTxtToSD(impData.getData(), FileUtil.SETTING_CACHE, "plugin.txt");
            }
            if (datas == null) datas = new ArrayList<>(0);
            List<SetItem> lastItems = new ArrayList<>();
            lastItems.addAll(otherItems);

            for (int i = 0; i < datas.size(); i++) {
                Plugin plugin = datas.get(i);
                SetItem set = new SetItem();
                set.setData(plugin);
                set.setSection(ITEM_TEXT.PLUG_IN);
                set.setText(plugin.getName());
                set.setPic_url(plugin.getPic_url());
                if (i == 0) {
                    set.setShow(true);
                }
                if (i == datas.size() - 1) {
                    set.setLine(false);
                }
                // plugin items go right after the first two entries
                if(lastItems.size() >= 2){
                    lastItems.add(i + 2, set);
                }
            }
            // Rebuilds the device rows from the deviceList just loaded by GetDeviceListTask. mList
            // is then cleared and refilled rather than replaced, so the adapter sees the new rows.
            setDeviceItems();
            mList.clear();
            mList.addAll(deviceItems);
            mList.addAll(lastItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the pause to the MobclickAgent analytics library and closes any loading dialog
        // left open by handleDevice.
        MobclickAgent.onPause(context);
        DialogMrg.getInstance().dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
    }

    /**
     * Display strings used both as row text and as section keys. GetDeviceListTask compares
     * sections with SCALE to find device rows, so the bind row and device rows must keep using
     * this same constant.
     */
    public static final class ITEM_TEXT{
        public static final String SCALE ="设备";
        public static final String MESSAGE_LIST ="消息列表";
        public static final String BIND_DEVICE = "绑定设备";
        public static final String HEALTH_DATA = "健康资料";
        public static final String MY_LIKE = "我的收藏";
        public static final String FAMI_MALL = "凡美商城";
        public static final String ABOUT_FAMILLE = "关于Famille";
        public static final String LOGOUT = "退出登录";
        public static final String PLUG_IN = "工具";
        public static final String SCALE_ALARM = "称重提醒";
        public static final String CHECK = "查看";
        public static final String fetus_weight_counter = "胎儿体重计算器";
        public static final String pregnancy_foot_change = "孕期食物交换份法";
        public static final String BABY_HEIGHT_STANDARD = "宝宝身高标准";
        public static final String CAN_EAT_OR_NOT = "能不能吃";
    }
}

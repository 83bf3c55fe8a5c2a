/*
 * Keeps the signed-in user's profile both in memory and in the "user_config" shared-preferences
 * file, with one process-wide instance from getInstance. init must run before anything that
 * touches storage, since context is assigned only there. init rebuilds a LoginInfo from stored
 * keys, and saveLoginInfo and saveScaleUserInfo write the same key names back. The stored "type"
 * value decides which scale fields are read or written: 0 stores gender, 1 stores the expected
 * birth date and pre-birth weight, and any other value stores post-birth weight plus one baby.
 * AppInfo lives only in memory and is never persisted.
 */
package com.garmedex.scale.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmedex.scale.model.AppInfo;
import com.garmedex.scale.model.Baby;
import com.garmedex.scale.model.LoginInfo;
import com.garmedex.scale.model.ScaleInfo;

import java.util.ArrayList;
import java.util.List;

public class UserInfoMrg {
    public static final String USER_CONFIG = "user_config";
    /**
     * Set only by init; every storage method dereferences it, so calling one before init throws
     * NullPointerException.
     */
    private Context context;
    private static UserInfoMrg instance;
    private LoginInfo loginInfo;
    private AppInfo appInfo;

    private UserInfoMrg() {

    }

    /**
     * Creates the instance lazily on first call, with no locking, and returns the same object
     * afterwards.
     */
    public static UserInfoMrg getInstance() {
        if (instance == null) {
            instance = new UserInfoMrg();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        SharedPreferences pref = context.getSharedPreferences(USER_CONFIG, Context.MODE_APPEND);
        // An empty token means nobody is signed in, so loginInfo stays a blank object and no scale
        // info is loaded.
        String token = pref.getString("token", "");
        loginInfo = new LoginInfo();
        if (token != null && !token.equals("")) {
            loginInfo.setToken(token);
            loginInfo.setUsername(pref.getString("username", ""));
            loginInfo.setUUID(pref.getString("UUID", ""));
            loginInfo.setAvatar(pref.getString("avatar", ""));
            loginInfo.setNickname(pref.getString("nickname", ""));
            // init reads the counters cube_num through not_read_notice_num, but saveLoginInfo does
            // not write them. They keep whatever value was last stored under those keys, for
            // example through saveInt.
            loginInfo.setIs_new(pref.getInt("is_new", 0));
            loginInfo.setCubeNum(pref.getInt("cube_num", 0));
            loginInfo.setScaleNum(pref.getInt("scale_num", 0));
            loginInfo.setLogin_type(pref.getString("login_type", ""));
            loginInfo.setGroupNum(pref.getInt("group_num", 0));
            loginInfo.setFav_num(pref.getInt("fav_num", 0));
            loginInfo.setNot_read_notice_num(pref.getInt("not_read_notice_num", 0));
            initScaleUserInfo(pref);
        }
    }

    /**
     * Expects loginInfo to be non-null, which init guarantees by assigning it first. Each missing
     * key falls back to 0, or to "male" for gender.
     */
    public void initScaleUserInfo(SharedPreferences pref) {
        ScaleInfo scaleUserInfo = new ScaleInfo();
        int type = pref.getInt("type", 0);
        scaleUserInfo.setType(type);

        if (type == 0) {
            scaleUserInfo.setAge(pref.getInt("age", 0));
            scaleUserInfo.setHeight(pref.getFloat("height", 0));
            scaleUserInfo.setGender(pref.getString("gender", "male"));
        } else if (type == 1) {
            scaleUserInfo.setAge(pref.getInt("age", 0));
            scaleUserInfo.setHeight(pref.getFloat("height", 0));
            scaleUserInfo.setExpect_born_date(pref.getLong("expect_born_date", 0L));
            scaleUserInfo.setWeight_before_born(pref.getFloat("weight_before_born", 0));
        } else {
            scaleUserInfo.setAge(pref.getInt("age", 0));
            scaleUserInfo.setHeight(pref.getFloat("height", 0));
            scaleUserInfo.setWeight_after_born(pref.getFloat("weight_after_born", 0));
            // Only one baby is ever stored, so a list saved with three babies comes back as a
            // one-element list holding the first.
            List<Baby> babys = new ArrayList<>();
            Baby baby = new Baby();
            baby.setBirthday(pref.getLong("baby_birthday", 0L));
            baby.setGender(pref.getString("baby_gender", "male"));
            baby.setHeight(pref.getFloat("baby_height", 0));
            baby.setWeight(pref.getFloat("baby_weight", 0));
            babys.add(baby);
            scaleUserInfo.setBabys(babys);
        }

        loginInfo.setScale_info(scaleUserInfo);
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    /**
     * Never returns null; a blank LoginInfo is created on demand when none has been set.
     */
    public LoginInfo getLoginInfo() {
        if (loginInfo == null) {
            loginInfo = new LoginInfo();
        }
        return loginInfo;
    }

    /**
     * Replaces the in-memory login before writing, so readers see the new object even if the
     * commit fails. getScale_info must be non-null, and for types other than 0 and 1 getBabys must
     * be non-null too.
     */
    public void saveLoginInfo(LoginInfo loginInfo) {
        setLoginInfo(loginInfo);
        SharedPreferences pref = context.getSharedPreferences(USER_CONFIG, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", loginInfo.getToken());
        editor.putString("username", loginInfo.getUsername());
        editor.putString("UUID", loginInfo.getUUID());
        editor.putString("avatar", loginInfo.getAvatar());
        editor.putString("nickname", loginInfo.getNickname());
        editor.putString("login_type", loginInfo.getLogin_type());
        editor.putInt("is_new", loginInfo.getIs_new());
        ScaleInfo scaleUserInfo = loginInfo.getScale_info();
        // Keys belonging to other types are not removed. Switching from type 2 to 0 leaves
        // weight_after_born and the baby keys in the file.
        editor.putInt("type", scaleUserInfo.getType());

        if (scaleUserInfo.getType() == 0) {

            editor.putInt("age", scaleUserInfo.getAge());
            editor.putString("gender", scaleUserInfo.getGender());
            editor.putFloat("height", scaleUserInfo.getHeight());

        } else if (scaleUserInfo.getType() == 1) {

            editor.putInt("age", scaleUserInfo.getAge());
            editor.putFloat("height", scaleUserInfo.getHeight());
            editor.putLong("expect_born_date", scaleUserInfo.getExpect_born_date());
            editor.putFloat("weight_before_born", scaleUserInfo.getWeight_before_born());

        } else {

            editor.putInt("age", scaleUserInfo.getAge());
            editor.putFloat("height", scaleUserInfo.getHeight());
            editor.putFloat("weight_after_born", scaleUserInfo.getWeight_after_born());

            // An empty baby list writes no baby keys, so values from an earlier save remain.
            if (scaleUserInfo.getBabys().size() > 0) {
                Baby baby = scaleUserInfo.getBabys().get(0);
                editor.putString("baby_gender", baby.getGender());
                editor.putFloat("baby_height", baby.getHeight());
                editor.putFloat("baby_weight", baby.getWeight());
                editor.putLong("baby_birthday", baby.getBirthday());
            }
        }

        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    /**
     * Erases every key in the file, including values written by the save helpers below. appInfo is
     * left unchanged.
     */
    public void clear() {
        setLoginInfo(new LoginInfo());
        SharedPreferences pref = context.getSharedPreferences(USER_CONFIG, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * The generic getters and savers below share the same file as the login data, so a key such as
     * "age" here overwrites the profile value.
     */
    public void saveInt(String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(USER_CONFIG, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        SharedPreferences pref = context.getSharedPreferences(USER_CONFIG, Context.MODE_APPEND);
        return pref.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        SharedPreferences pref = context.getSharedPreferences(USER_CONFIG, Context.MODE_APPEND);
        return pref.getString(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        SharedPreferences pref = context.getSharedPreferences(USER_CONFIG, Context.MODE_APPEND);
        return pref.getFloat(key, defValue);
    }

    public void saveBoolean(String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(USER_CONFIG, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void saveString(String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(USER_CONFIG, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void saveFloat(String key, float value) {
        SharedPreferences pref = context.getSharedPreferences(USER_CONFIG, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void saveLong(String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(USER_CONFIG, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Repeats the per-type writes of saveLoginInfo, so any change to key names must be made in
     * both places and in initScaleUserInfo. getLoginInfo supplies a login object first if none
     * exists.
     */
    public void saveScaleUserInfo(ScaleInfo scaleUserInfo) {
        getLoginInfo().setScale_info(scaleUserInfo);
        SharedPreferences pref = context.getSharedPreferences(USER_CONFIG, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("type", scaleUserInfo.getType());

        if (scaleUserInfo.getType() == 0) {

            editor.putInt("age", scaleUserInfo.getAge());
            editor.putString("gender", scaleUserInfo.getGender());
            editor.putFloat("height", scaleUserInfo.getHeight());

        } else if (scaleUserInfo.getType() == 1) {

            editor.putInt("age", scaleUserInfo.getAge());
            editor.putFloat("height", scaleUserInfo.getHeight());
            editor.putLong("expect_born_date", scaleUserInfo.getExpect_born_date());
            editor.putFloat("weight_before_born", scaleUserInfo.getWeight_before_born());

        } else {

            editor.putInt("age", scaleUserInfo.getAge());
            editor.putFloat("height", scaleUserInfo.getHeight());
            editor.putFloat("weight_after_born", scaleUserInfo.getWeight_after_born());

            if (scaleUserInfo.getBabys().size() > 0) {
                Baby baby = scaleUserInfo.getBabys().get(0);
                editor.putString("baby_gender", baby.getGender());
                editor.putFloat("baby_height", baby.getHeight());
                editor.putFloat("baby_weight", baby.getWeight());
                editor.putLong("baby_birthday", baby.getBirthday());
            }
        }

        editor.commit();
    }

    /**
     * Lazily creates an empty AppInfo, so the returned value is never null.
     */
    public AppInfo getAppInfo() {
        if (appInfo == null) {
            appInfo = new AppInfo();
        }
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }
}

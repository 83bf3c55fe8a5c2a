/*
 * Process-wide startup that sets up the user and app info managers, the image loader, a typeface
 * loaded from assets and the toast helper. It then fills static fields in CONSTANTS, UrlFormat and
 * TrendConstants that activities read later, such as the screen width EditInfoActivity uses for
 * its avatar. Order matters: UserInfoMrg is initialised before initChartData reads the saved login
 * info, and the typeface exists before ToastUtil receives it.
 */
package com.garmedex.scale;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.WindowManager;

import com.garmedex.scale.bitmap.CheckImageLoaderConfiguration;
import com.garmedex.scale.config.AppInfoMrg;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.ScaleInfo;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.HttpUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.TrendConstants;

import java.lang.reflect.Field;

public class FamilleApplication extends Application {
    /**
     * Created once in onCreate and passed to ToastUtil; public so other code can use the same
     * instance.
     */
    public Typeface typeface;

    @Override
    public void onCreate() {
        super.onCreate();
        UserInfoMrg.getInstance().init(this);
        AppInfoMrg.init(this);
        CheckImageLoaderConfiguration.checkImageLoaderConfiguration(this);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/fangzheng.TTF");
        ToastUtil.init(this, typeface);
        initAppData(this);
    }

    private void initAppData(Context context) {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Width and height are read once at startup, so they reflect the display orientation at
        // that moment.
        CONSTANTS.SCREEN_WIDTH = wm.getDefaultDisplay().getWidth();//屏幕宽
        CONSTANTS.SCREEN_HEIGHT = wm.getDefaultDisplay().getHeight();//屏幕高
        CONSTANTS.QR_CODE_MARGIN = AndroidUtil.dpToPx(10.0, this);

        // Test server links are used only when the API host is the test one
        if ("http://api.vendor.example/".equals("http://test.api.vendor.example/")) {
            UrlFormat.share_url = HttpUtil.onServer("http://test.vendor.example/scale/share/scale?token=");
            UrlFormat.download_url = HttpUtil.onServer("http://test.file.vendor.example/app/famille_scale.apk");
        } else {
            UrlFormat.share_url = HttpUtil.onServer("http://vendor.example/scale/share/scale?token=");
            UrlFormat.download_url = HttpUtil.onServer("http://file.vendor.example/app/famille_scale.apk");
        }

        // Chart values come after the screen metrics; initChartData reads the login info from
        // UserInfoMrg, which onCreate set up first.
        initChartData(context);
        PackageManager manager = getPackageManager();
        try {
            // versionName comes from this app's own package info; on NameNotFoundException
            // APP_VERSION keeps its previous value.
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            CONSTANTS.APP_VERSION = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the framework's internal status_bar_height dimen by reflection: the field holds a
     * resource id that is then resolved to pixels. Any failure, from a missing class to a parse
     * error, is caught and the result is 0.
     */
    private int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resId = Integer.parseInt(field.get(o).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }

    private void initChartData(Context context) {
        CONSTANTS.BAR_HEIGHT = getStatusBarHeight(context);
        TrendConstants.CHART_LINE_COLOR = getResources().getColor(R.color.gray_80);
        TrendConstants.CHART_TEXT_COLOR = getResources().getColor(R.color.gray_30);
        TrendConstants.CHART_TEXT_LIGHT_COLOR = getResources().getColor(R.color.gray_70);

        ScaleInfo scaleInfo = UserInfoMrg.getInstance().getLoginInfo().getScale_info();
        // BMI is set only for scale type 1; any other type leaves TrendConstants.BMI as it was.
        if (scaleInfo != null && scaleInfo.getType() == 1) {
            float h = scaleInfo.getHeight();
            // Both values are divided by 1000 before BMI = weight / height²; height 1650 and
            // weight 60000 give 1.65 and 60, so BMI = 60 / 2.7225 ≈ 22.04.
            h /= 1000;
            float before = scaleInfo.getWeight_before_born();
            before /= 1000;
            TrendConstants.BMI = before / (h * h);
        }
    }

}

/*
 * Fetches the weight records for a baby position between two dates, using the stored scale type,
 * and hands the parsed weights field to an OnTaskImp as ImpData.
 */
package com.garmedex.scale.imp;

import android.os.AsyncTask;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.UrlFormat;

import java.util.HashMap;
import java.util.Map;

public class GetWeightList2DateTask extends AsyncTask<String, Void, Respond> {
    private OnTaskImp mImp;

    public GetWeightList2DateTask(OnTaskImp imp){
        mImp = imp;
    }

    @Override
    protected Respond doInBackground(String... params) {
        Map<String, String> map = new HashMap<String, String>();
        // Reads the scale type from the ScaleInfo held on login info, so that info must be loaded
        // first, for example by GetScaleInfoTask.
        map.put("type", UserInfoMrg.getInstance().getLoginInfo()
                .getScale_info().getType() + "");
        // params must be, in order, the baby position, the earlier date and the later date.
        map.put("baby_position", params[0]);
        map.put("little_date", params[1]);
        map.put("big_date", params[2]);
        map.put("service", IMP_SERVICE.Device_Scale_GetWeightListBetweenDate);
        return UrlFormat.post(map, true, true);
    }

    @Override
    protected void onPostExecute(Respond respond) {
        super.onPostExecute(respond);
        // Unlike the OnTaskImp2 tasks, the callback receives parsed ImpData, not the raw Respond.
        ImpData data = JsonUtil.handleRepond(respond, "weights");
        if(mImp != null){
            mImp.doneLoading(data);
        }
    }
}

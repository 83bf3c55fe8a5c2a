/*
 * Binds a device id to a list of groups with op set to bind, and hands the raw Respond back
 * through an optional OnTaskImp2. The callback's hooks run before and after the request on the UI
 * thread.
 */
package com.garmedex.scale.imp;

import android.os.AsyncTask;

import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.UrlFormat;

import java.util.HashMap;
import java.util.Map;

public class BindGroupIdsTask extends AsyncTask<String, Void, Respond> {
    private OnTaskImp2 mOnTaskImp;

    /**
     * With this constructor the callback stays null, so both hooks are skipped and the response is
     * dropped.
     */
    public BindGroupIdsTask(){}

    public BindGroupIdsTask(OnTaskImp2 imp){
        mOnTaskImp = imp;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mOnTaskImp != null)
            mOnTaskImp.preLoading();
    }

    @Override
    protected Respond doInBackground(String... params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("service", IMP_SERVICE.Device_User_BindGroupIds);
        // params[0] is sent as device_id and params[1] as group_ids, so both must be passed to
        // execute.
        map.put("device_id", params[0]);
        map.put("group_ids", params[1]);
        map.put("op", "bind");
        return UrlFormat.post(map);
    }

    @Override
    protected void onPostExecute(Respond respond) {
        super.onPostExecute(respond);
        if(mOnTaskImp != null)
            mOnTaskImp.doneLoading(respond);
    }
}

/*
 * Sends a bind request for one device UDID and a group id list off the UI thread, then passes the
 * raw Respond to an optional OnTaskImp2. preLoading runs before the request and doneLoading after
 * it, both on the UI thread, and both are skipped when no callback was given.
 */
package com.garmedex.scale.imp;

import android.os.AsyncTask;

import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.UrlFormat;

import java.util.HashMap;
import java.util.Map;

public class BindDeviceTask extends AsyncTask<String, Void, Respond> {
    private OnTaskImp2 imp;

    public BindDeviceTask(OnTaskImp2 imp) {
        this.imp = imp;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(imp != null)
            imp.preLoading();
    }

    @Override
    protected Respond doInBackground(String... params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("service", IMP_SERVICE.Device_User_BindUserAndGroupIds);
        // execute needs two strings, the UDID first and then group_ids; with fewer, reading params
        // throws in the background thread.
        map.put("UDID", params[0]);
        map.put("group_ids", params[1]);
        return UrlFormat.post(map);
    }

    @Override
    protected void onPostExecute(Respond respond) {
        super.onPostExecute(respond);
        if(imp != null)
            imp.doneLoading(respond);
    }
}

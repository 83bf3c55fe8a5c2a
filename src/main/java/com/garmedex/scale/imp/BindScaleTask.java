/*
 * Binds the current user to one device UDID in the background and returns the raw Respond to an
 * optional OnTaskImp2, with preLoading and doneLoading around the call.
 */
package com.garmedex.scale.imp;

import android.os.AsyncTask;

import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.UrlFormat;

import java.util.HashMap;
import java.util.Map;

public class BindScaleTask extends AsyncTask<String, Void, Respond> {
    private OnTaskImp2 imp;

    public BindScaleTask(OnTaskImp2 imp) {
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
        map.put("service", IMP_SERVICE.Device_User_Bind);
        // Only params[0] is read; any extra arguments to execute are ignored.
        map.put("UDID", params[0]);
        return UrlFormat.post(map);
    }

    @Override
    protected void onPostExecute(Respond respond) {
        super.onPostExecute(respond);
        if(imp != null)
            imp.doneLoading(respond);
    }
}

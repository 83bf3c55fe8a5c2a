/*
 * Saves share info of type group_info from a caller-built type_struct string and passes the raw
 * Respond to an optional OnTaskImp2, with preLoading before and doneLoading after.
 */
package com.garmedex.scale.imp;

import android.os.AsyncTask;

import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.UrlFormat;

import java.util.HashMap;
import java.util.Map;

public class SetShareInfoTask extends AsyncTask<String, Void, Respond> {
    private OnTaskImp2 mImp;

    public SetShareInfoTask(OnTaskImp2 imp){
        mImp = imp;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mImp != null)
            mImp.preLoading();
    }

    @Override
    protected Respond doInBackground(String... params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(IMP_SERVICE.SERVICE, IMP_SERVICE.Share_SetInfo);
        map.put("type", "group_info");
        // params[0] is sent unchanged as type_struct; any extra arguments are ignored.
        map.put("type_struct", params[0]);
        // Uses the three-argument post with both flags false, as GetNewestVersionTask does.
        return UrlFormat.post(map, false, false);
    }

    @Override
    protected void onPostExecute(Respond respond) {
        super.onPostExecute(respond);
        if(mImp != null)
            mImp.doneLoading(respond);
    }
}

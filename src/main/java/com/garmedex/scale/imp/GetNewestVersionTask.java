/*
 * Asks the server for the newest version of type scale and passes the raw Respond to an optional
 * OnTaskImp2, which gets preLoading first and doneLoading last.
 */
package com.garmedex.scale.imp;

import android.os.AsyncTask;

import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.UrlFormat;

import java.util.HashMap;
import java.util.Map;

public class GetNewestVersionTask extends AsyncTask<String, Void, Respond> {
    private OnTaskImp2 mImp;

    /**
     * With no callback both hooks are skipped and the result is discarded.
     */
    public GetNewestVersionTask(){}
    public GetNewestVersionTask(OnTaskImp2 imp){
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
        map.put(IMP_SERVICE.SERVICE, IMP_SERVICE.Version_GetNewestVersion);
        map.put("type", "scale");
        // Uses the three-argument post with both flags false, unlike the one-argument form the
        // bind tasks use.
        return UrlFormat.post(map, false, false);
    }

    @Override
    protected void onPostExecute(Respond respond) {
        super.onPostExecute(respond);
        if(mImp != null)
            mImp.doneLoading(respond);
    }
}

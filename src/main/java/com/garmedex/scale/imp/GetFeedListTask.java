package com.garmedex.scale.imp;

import android.os.AsyncTask;

import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.UrlFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads one page of feeds for a group. The listener is called without a null check, so it must not
 * be null.
 */
public class GetFeedListTask extends AsyncTask<String, Void, Respond> {
    public static final int PERPAGE = 10;

    private OnTaskImp2 mImp;

    public GetFeedListTask(OnTaskImp2 imp){
        mImp = imp;
    }

    /**
     * Runs on the UI thread before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mImp.preLoading();
    }

    /**
     * @param params [0]:page, [1]:group_id
     */
    @Override
    protected Respond doInBackground(String... params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("service", IMP_SERVICE.Feed_Info_GetListByGroup);
        map.put("page", params[0]);
        // Page size is fixed at PERPAGE, 10 items. The page param is passed through unchanged as a
        // string.
        map.put("perpage", PERPAGE + "");
        map.put("group_id", params[1]);
        return UrlFormat.post(map);
    }

    /**
     * Note: this method is called on the UI thread.
     *
     * @param respond The result of the operation computed by {@link #doInBackground}.
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled(Object)
     */
    @Override
    protected void onPostExecute(Respond respond) {
        super.onPostExecute(respond);
        mImp.doneLoading(respond);
    }
}

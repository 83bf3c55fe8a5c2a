/*
 * Fetches the user's group list in one request, caches the raw JSON on storage, and updates the
 * stored group count from it. The raw Respond then goes to an optional OnTaskImp2 whether or not
 * the request succeeded.
 */
package com.garmedex.scale.imp;

import android.os.AsyncTask;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.UrlFormat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetGroupListTask extends AsyncTask<String, Void, Respond> {
    private OnTaskImp2 mImp;

    public GetGroupListTask(OnTaskImp2 imp){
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
        // preLoading is not called here, so a callback only ever receives doneLoading.
        super.onPreExecute();
    }

    @Override
    protected Respond doInBackground(String... params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("service", IMP_SERVICE.Group_GetList);
        // Page 1 with perpage 1000 takes up to 1000 groups in one call; member_perpage 4 limits
        // the members listed per group.
        map.put("page", "1");
        map.put("perpage", "1000");
        map.put("member_perpage", "4");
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

        // The cache file and the group count are only written for a successful response; otherwise
        // both keep their earlier values.
        if(JsonUtil.isRespondSuccss(respond)) {
            FileUtil.saveTxtToSD(respond.getData(), FileUtil.GROUP_PATH,
                    "group_list_cache.txt");
            try {
                JSONObject json = new JSONObject(respond.getData());
                JSONObject data = json.getJSONObject("data");
                // A missing data or groups key throws into the catch below, which leaves the
                // stored count unchanged.
                JSONArray list = data.getJSONArray("groups");
                if (list != null) {
                    // The count is set both on the in-memory login info and in persistent storage
                    // under group_num, so both match after a successful load.
                    UserInfoMrg.getInstance().getLoginInfo().setGroupNum(list.length());
                    UserInfoMrg.getInstance().saveInt("group_num", list.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs for failures too, so the callback must check the Respond itself.
        if(mImp != null)
            mImp.doneLoading(respond);
    }
}

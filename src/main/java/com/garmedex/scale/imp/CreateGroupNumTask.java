/*
 * Asks the server for a new group number and hands it to a ResultStringImp as a plain string. No
 * arguments are read and there is no pre-load hook.
 */
package com.garmedex.scale.imp;

import android.os.AsyncTask;

import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UrlFormat;

import java.util.HashMap;
import java.util.Map;

public class CreateGroupNumTask extends AsyncTask<String, Void, Respond> {
    private ResultStringImp mImp;

    public CreateGroupNumTask(ResultStringImp imp){
        mImp = imp;
    }

    @Override
    protected Respond doInBackground(String... params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("service", IMP_SERVICE.Group_Number_CreateGroupNum);
        return UrlFormat.post(map);
    }

    @Override
    protected void onPostExecute(Respond respond) {
        super.onPostExecute(respond);
        // handleRepond pulls the group_num field into ImpData; on failure the same getData value
        // is shown as a toast instead.
        ImpData data = JsonUtil.handleRepond(respond, "group_num");
        // Stays empty on failure, so the callback always runs and an empty string means no number
        // was created.
        String group_num = "";
        if(data.isSuccess())
            group_num = data.getData();
        else
            ToastUtil.show(data.getData());

        if(mImp != null)
            mImp.handleString(group_num);
    }

    /**
     * Single-string result hook, also used by CreateGroupTask for the new group id.
     */
    public interface ResultStringImp{
        public void handleString(String string);
    }
}

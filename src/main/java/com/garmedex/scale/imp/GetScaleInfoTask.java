/*
 * Loads the scale's info, parses the info field into a ScaleInfo with Gson, and stores it in
 * memory on the login info and persistently. The optional OnTaskImp2 then gets the raw Respond,
 * with preLoading called before the request.
 */
package com.garmedex.scale.imp;

import android.os.AsyncTask;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.model.ScaleInfo;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class GetScaleInfoTask extends AsyncTask<String, Void, Respond> {
    private OnTaskImp2 imp;

    public GetScaleInfoTask(){}
    public GetScaleInfoTask(OnTaskImp2 imp){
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
        map.put("service", IMP_SERVICE.Device_Scale_GetInfo);
        // Posts with both flags true; no request arguments are read.
        return UrlFormat.post(map, true, true);
    }

    @Override
    protected void onPostExecute(Respond respond) {
        super.onPostExecute(respond);
        ImpData data = JsonUtil.handleRepond(respond, "info");
        // On failure nothing is stored and the earlier ScaleInfo stays in place.
        if(data.isSuccess()){
            Gson gson = new Gson();
            ScaleInfo info = gson.fromJson(data.getData(), ScaleInfo.class);
            UserInfoMrg.getInstance().getLoginInfo().setScale_info(info);
            UserInfoMrg.getInstance().saveScaleUserInfo(info);
        }

        // Called whether or not parsing and saving happened, with the unparsed Respond.
        if(imp != null)
            imp.doneLoading(respond);
    }
}

/*
 * Creates a group under a group number passed as params[0], naming it from the stored scale count
 * and giving it a random four-digit password. The new group_id goes to the ResultStringImp, or an
 * empty string when the request fails. It is usually fed the number returned by
 * CreateGroupNumTask.
 */
package com.garmedex.scale.imp;

import android.os.AsyncTask;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UrlFormat;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class CreateGroupTask extends AsyncTask<String, Void, Respond> {
    private CreateGroupNumTask.ResultStringImp mImp;

    public CreateGroupTask(CreateGroupNumTask.ResultStringImp imp){
        mImp = imp;
    }

    @Override
    protected Respond doInBackground(String... params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("service", IMP_SERVICE.Group_CreateGroup);
        map.put("group_num", params[0]);
        // The name is a fixed prefix followed by the scale count, so a count of 3 gives the prefix
        // plus "3".
        int scale_num = UserInfoMrg.getInstance().getLoginInfo().getScaleNum();
        map.put("group_name", "家庭群" + scale_num);
        String group_pwd = "";
        Random random = new SecureRandom();
        // Each pass appends one digit from 0 to 9 as text, so leading zeros are kept: draws 0, 4,
        // 7, 1 give "0471".
        for(int i = 0; i < 4; i++){
            group_pwd += random.nextInt(10);
        }
        map.put("group_pwd", group_pwd);
        return UrlFormat.post(map);
    }

    @Override
    protected void onPostExecute(Respond respond) {
        super.onPostExecute(respond);

        // On failure the toast shows getData and the callback still runs with an empty group_id.
        ImpData data = JsonUtil.handleRepond(respond, "group_id");
        String group_id = "";
        if(data.isSuccess())
            group_id = data.getData();
        else
            ToastUtil.show(data.getData());

        if(mImp != null)
            mImp.handleString(group_id);
    }
}

/*
 * Lets subclass activities upload a weight with UploadWeightTask, which reports to an optional
 * OnTaskImp2: preLoading before the request, doneLoading with the response after it. The request
 * carries the logged-in user's scale type and a service name read from string resources.
 */
package com.garmedex.scale;

import android.os.AsyncTask;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.imp.OnTaskImp2;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.UrlFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件描述：测量相关的activity 可以继续此Activity
 */

public abstract class BaseWeighActivity extends BaseActivity {

    /**
     * 上传体重数据
     */
    protected class UploadWeightTask extends AsyncTask<String, Void, Respond> {

        private OnTaskImp2 mImp;

        public UploadWeightTask(OnTaskImp2 imp) {
            this.mImp = imp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mImp != null) {
                mImp.preLoading();
            }
        }

        @Override
        protected Respond doInBackground(String... params) {
            try {
                // Waits 300 ms on the worker thread before posting; an interrupt is only logged
                // and the upload goes on.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Map<String, String> map = new HashMap<>();
            map.put("type", ""+UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType());
            map.put("service", getResources().getString(R.string.upload_weight));
            // The first execute argument is the weight, so the task must be run with at least one
            // argument.
            map.put("weight", params[0]);
            return UrlFormat.post(map, true, true);
        }

        @Override
        protected void onPostExecute(Respond result) {
            super.onPostExecute(result);
            if (mImp != null) {
                mImp.doneLoading(result);
            }
        }
    }
}

/*
 * Starts AsyncTasks that call the HTTP API and reports their outcome to an OnHttpListener.
 * feedlove only builds the task and does not start it; runTask starts it and picks the executor.
 * The task calls beforeLoad on the UI thread, posts the request in the background through
 * UrlFormat.post, then calls loadSuccess or loadError back on the UI thread.
 */
package com.garmedex.scale.tools;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.imp.OnHttpListener;
import com.garmedex.scale.model.Respond;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口监听工具
 */
public class ApiUtil {
    /**
     * AsyncTask兼容错误加强版执行方法
     */
    public static void runTask(AsyncTask<String, Void, Respond> task, String... params){
        // From HONEYCOMB on, tasks run on the shared BaseActivity.executorService instead of the
        // default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(BaseActivity.executorService,params);
        } else {
            task.execute(params);
        }
    }		
    public static AsyncTask<String, Void, Respond> feedlove(final String feed_id,final String idtype,final String will_love, final String m_auth, final View view, final OnHttpListener onHttpListener) {
        AsyncTask<String, Void, Respond> task = new AsyncTask<String, Void, Respond>() {
                    @Override
                    protected void onPreExecute() {
                            super.onPreExecute();
                            onHttpListener.beforeLoad(view);
                    }

                    @Override
                    protected Respond doInBackground(String... params) {
                    	
                    	// Request fields: the service name plus the feed id and the will_love
                    	// flag, all sent as strings.
                    	Map<String,String> map = new HashMap<String,String>();
                        map.put("service", "Feed_Fav.UploadLove");
                        map.put("feed_id", feed_id);
                        map.put("will_love", will_love);
                        return UrlFormat.post(map);
                    	
                    }

                    @Override
                    protected void onPostExecute(Respond respond) {
                            super.onPostExecute(respond);
                            // A null response goes to loadError with a null Respond, so listeners
                            // must handle null there; state 0 is the only success value.
                            if(respond == null){
                            	onHttpListener.loadError(view,respond);
                            	return;
                            }
                            if(respond.getState() == 0){
								onHttpListener.loadSuccess(view,respond);
							}else{
								onHttpListener.loadError(view,respond);
							}
                    }
            };
            return task;
    }

}

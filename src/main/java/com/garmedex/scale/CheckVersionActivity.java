/*
 * Base activity that gives subclasses a version-check task. CheckVersionTask calls its listener's
 * preLoading and shows a loading dialog if asked. It then fetches the URL from the
 * http_check_version string resource through HttpUtil.get. Its onPostExecute only dismisses the
 * dialog. The task uses the listener passed to its constructor, separate from the field set
 * through setVersionListener.
 */
package com.garmedex.scale;

import android.app.Dialog;
import android.os.AsyncTask;

import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.HttpUtil;

import org.json.JSONObject;

public abstract class CheckVersionActivity extends BaseCommentActivity{

	public Dialog newVersionDialog;
	private VersionListener versionListener;
	
	
	public interface VersionListener{
		public void preLoading();
		/**
		 * Reports whether the check worked and whether a newer version exists, with an error
		 * message and the parsed data object.
		 */
		public void checkFinish(boolean success, boolean isNewVersion ,String err_message, JSONObject dataObj);
	}
	
	/**
	 * 设置版本检测的监听
	 * @param versionListener
	 */
	public void setVersionListener(VersionListener versionListener){
		this.versionListener = versionListener;
	}
	
	/**
	 * 检查版本的异步任务
	 */
	public class CheckVersionTask extends AsyncTask<String, Void, Respond>{

		private boolean needDialog;
		private VersionListener versionListener;
		
		public CheckVersionTask(boolean needDialog, VersionListener versionListener) {
			this.needDialog = needDialog;
			this.versionListener = versionListener;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The constructor's listener must be non-null, since preLoading is called without a
			// check.
			versionListener.preLoading();
			if(needDialog){
				DialogMrg.getInstance().showLoadingDialog(getContext(), "正在检测新版本... ");
			}
		}

		@Override
		protected Respond doInBackground(String... params) {
			String url = getResources().getString(R.string.http_check_version);
			return HttpUtil.get(url, false, true);
		}
		
		@Override
		protected void onPostExecute(Respond responseResult) {
			super.onPostExecute(responseResult);
			DialogMrg.getInstance().dismiss();
		}
		
	}
	
}

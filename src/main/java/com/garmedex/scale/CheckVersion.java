/*
 * Asks the server for the newest app version and downloads the update package. check runs
 * GetNewestVersionTask through the host BaseActivity, tracks progress in isLoading and passes the
 * parsed Version to the listener. downLoad saves the apk under FileUtil.ROOT_PATH, updating a
 * notification, then opens it with an install intent. The context must be a BaseActivity, since
 * both methods cast it to call runTask.
 */
package com.garmedex.scale;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.garmedex.scale.imp.GetNewestVersionTask;
import com.garmedex.scale.imp.OnTaskImp2;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.model.Version;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.google.gson.Gson;

import java.io.File;

public class CheckVersion {

	public final static int TYPE_ABOUT_INIT = 0;//关于页初始化
	public final static int TYPE_ABOUT_CLICK = 1;//关于页点击
	public final static int TYPE_MAIN_ACTIVITY = 2;//首页检查
	
	public final static String DOWNLOAD_APP_NAME = "famille_scale.apk";
	
	/**
	 * Defaults to TYPE_ABOUT_INIT (0) until setmType is called; it only decides whether the
	 * loading dialog is shown.
	 */
	private int mType;
	private Context mContext;
	/**
	 * Set in preLoading and cleared in doneLoading, and exposed through isLoading() so callers can
	 * tell a check is in progress.
	 */
	private boolean isLoading;
	
	public interface NewVersionListener {

		public void handleNewVersion(Version version);

	}
	
	public CheckVersion(Context context) {
		mContext = context;
	}
	
	public void check(final NewVersionListener listener){
		((BaseActivity)mContext).runTask(new GetNewestVersionTask(new OnTaskImp2() {
			
			@Override
			public void preLoading() {
				isLoading = true;
				if(mType == TYPE_ABOUT_CLICK){
					DialogMrg.getInstance().showLoadingDialog(mContext, "正在检测版本...");
				}
			}
			
			@Override
			public void doneLoading(Respond respond) {
				isLoading = false;
				if(mType == TYPE_ABOUT_CLICK){
					DialogMrg.getInstance().dismiss();
				}
				// The "info" key selects the payload that Gson maps onto Version. On failure the
				// message is toasted and the listener is not called.
				ImpData impData = JsonUtil.handleRepond(respond, "info");
				if(impData.isSuccess()){
					Gson gson = new Gson();
					Version newVersion = gson.fromJson(impData.getData(), Version.class);
					if(listener!=null){
						listener.handleNewVersion(newVersion);
					}
				}else{
					ToastUtil.show(impData.getMsg());
				}
			}
			
		}), "");
	}
	
	public void downLoad(){
		UIUtil.sendUploadNotification(mContext, R.drawable.icon_down, "apk下载中...", false);
		((BaseActivity)mContext).runTask(new DownloadApkTask(), "");
	}
	
	private class DownloadApkTask extends AsyncTask<String, Void, Respond>{

		@Override
		protected Respond doInBackground(String... params) {
			// The state starts at 3 and becomes 0 only when downFile reports success;
			// onPostExecute treats 0 as success.
			boolean success = FileUtil.downFile(UrlFormat.download_url, FileUtil.ROOT_PATH, DOWNLOAD_APP_NAME);
			Respond responseResult = new Respond();
			responseResult.setState(3);
			if(success){
				responseResult.setState(0);
			}
			return responseResult;
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			if(result!=null && result.getState() == 0){
				UIUtil.sendUploadNotification(mContext, R.drawable.icon_ok, "下载完成", true);
				
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				// Points at ROOT_PATH plus DOWNLOAD_APP_NAME, the same path downFile wrote to,
				// with the apk MIME type.
				intent.setDataAndType(Uri.fromFile(new File(FileUtil.ROOT_PATH+DOWNLOAD_APP_NAME)),
						"application/vnd.android.package-archive");
				((BaseActivity)mContext).startNewActivity(intent);
			}else{
				UIUtil.sendUploadNotification(mContext, R.drawable.icon_ok, "下载失败", true);
			}
		}
		
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
	
}

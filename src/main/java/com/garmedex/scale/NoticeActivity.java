/*
 * Shows the user's notices as a pull-to-refresh list, loaded ten at a time from the
 * Notice.GetMyList service. Pulling down restarts at page 1. Stopping the scroll at the end
 * requests the next page, unless a load is already running or a short page has marked the end.
 * Each NoticeListTask reads the shared page counter in the background, then on the UI thread
 * merges its rows into list, which the adapter shows, and updates page, isLoading, hasLoadedAll
 * and the footer. Opening the screen also zeroes the stored unread-notice count and broadcasts
 * that change.
 */
package com.garmedex.scale;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.garmedex.scale.adapter.NoticeAdapter;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Notice;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.RTPullListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeActivity extends BaseActivity implements View.OnClickListener {
	private TextView tvTitle;
	
	private RTPullListView listView;
	private NoticeAdapter adapter;
	private List<Notice> list=new ArrayList<Notice>();
	private View footerView;
	/**
	 * Next page to request; starts at 1 and only advances after a successful load.
	 */
	private int page=1;
	private boolean isRefresh;
	private boolean hasLoadedAll;
	private boolean isLoading;
	private NoticeListTask task;
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(getContext());
	};
	
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(getContext());
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
	};
	@Override
	public void initView() {
		setContentView(R.layout.activity_notice);
		findViewById(R.id.ibLeft).setOnClickListener(this);
		tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvTitle.setTypeface(getTypeface());
		tvTitle.setText(getResources().getString(R.string.message_list));
		
		listView=(RTPullListView) findViewById(R.id.listView);
		adapter=new NoticeAdapter(list, getContext());
		listView.setAdapter(adapter);
		listView.setonRefreshListener(new RTPullListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				 // Resetting page to 1 makes the task's result replace the list instead of
				 // appending to it. A next-page load still running is cancelled first.
				 if(task!=null){
					 task.cancel(true);
				 }
				 isRefresh=true;
				 page=1;
				 task=new NoticeListTask();
				 runTask(task, "");
				 // The task's result is handled later on the UI thread, so clearing the flag here
				 // still comes before that result can set it again.
				 hasLoadedAll=false;
			}
		});
		
		listView.setOnScrollStopAndEndListener(new RTPullListView.OnScrollStopAndEndListener() {
			@Override
			public void onEndAndStopScroll() {
				// A load already in flight would fetch the same page again, and a short last page
				// means there is nothing more to fetch.
				if(!isLoading&&!hasLoadedAll){
					task=new NoticeListTask();
					runTask(task, "");
				}
			}
		});
		
		footerView=getLayoutInflater().inflate(R.layout.item_footer, null);
		listView.goLoading();
	}

	@Override
	public void initData() {
		// 清理消息数量
		UserInfoMrg.getInstance().getLoginInfo().setNot_read_notice_num(0);
		UserInfoMrg.getInstance().saveInt("not_read_notice_num", 0);
		// 发送广播更新
		Intent intent=new Intent();
		intent.setAction("refresh_nor_read_message_num");
		sendBroadcast(intent);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibLeft:
			finishThisActivity();
			break;
		default:
			break;
		}
	}

	@Override
	public void changeFont() {
	}
	
	private class NoticeListTask extends AsyncTask<String, Void, Respond>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set before the request starts, so scroll-end events that arrive meanwhile start no
			// second task.
			isLoading=true;
		}
		
		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map=new HashMap<String, String>();
			map.put("service", "Notice.GetMyList");
			map.put("page", page+"");
			map.put("perpage", "10");
			return UrlFormat.post(map);
		}
		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			ImpData impData=JsonUtil.handleRepond(result,"notices");
			if(impData.isSuccess()){
				Gson gson=new Gson();
				List<Notice> notices=gson.fromJson(impData.getData(),new TypeToken<List<Notice>>(){}.getType());
				// Fewer rows than the 10 requested means there are no more pages; e.g. 7 notices
				// set hasLoadedAll and drop the footer, while exactly 10 keep the footer and allow
				// another page.
				if(notices==null||notices.size()<10){
					hasLoadedAll=true;
					if(listView.getFooterViewsCount()==1){
						listView.removeFooterView(footerView);
					}
				}else{
					if(listView.getFooterViewsCount()==0){
						listView.addFooterView(footerView);
					}
				}
				
				// Page 1 is either the first load or a refresh, so its rows replace the old ones.
				if(page==1){
					list.clear();
				}
				if(notices!=null){
					list.addAll(notices);
				}
				adapter.notifyDataSetChanged();
				// Skipped on failure, so the next scroll-end retries the same page.
				page++;
			}
			if(isRefresh){
				isRefresh=false;
				listView.onRefreshComplete();
			}
			// Cleared even when the request failed, so later loads can still start.
			isLoading=false;
		}
		
	}


}

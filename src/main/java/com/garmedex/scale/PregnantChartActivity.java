/*
 * Shows pregnancy weight records either as a chart spanning 40 weeks from the computed conception
 * date or as a pull-to-refresh list, with two tabs to switch between them. initView sizes the
 * chart so that one grid square is one day. It gives the same height, top padding and square size
 * to the chart, the y-axis labels and the point layer so they line up, then places a marker for
 * today and scrolls to it. getWeightListTask fetches all weights in one large page, and its flag
 * picks the target: nonzero feeds filtered points to the chart, 0 refills the list. The first
 * chart load also shows a one-time overlay hint that is closed by tapping it.
 */
package com.garmedex.scale;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.adapter.ScaleListAdapter;
import com.garmedex.scale.config.AppInfoMrg;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.model.Weight;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DateUtil;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.LineChartView;
import com.garmedex.scale.widget.PregnantPointView;
import com.garmedex.scale.widget.RTPullListView;
import com.garmedex.scale.widget.YnumberView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PregnantChartActivity extends BaseActivity implements RTPullListView.OnRefreshListener {
	private TextView tvChart,tvList;
	private LinearLayout llRecord;
	private RelativeLayout rlChart;
	
	// list
	private RTPullListView listView;
	private ScaleListAdapter mAdapter;
	private List<Weight> weightList = new ArrayList<Weight>();
	
	// chart
	private LineChartView chart;
	private PregnantPointView pregnantPointView;
	private View rlMask;

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibBack:
			finishThisActivity();
			break;
		case R.id.tvChart:
			// Only acts when switching tabs; tapping the tab that is already selected does
			// nothing.
			if (!tvChart.isSelected()){
				tvChart.setSelected(true);
				tvList.setSelected(false);
				llRecord.setVisibility(View.GONE);
				rlChart.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.tvList:
			if (!tvList.isSelected()){
				tvChart.setSelected(false);
				tvList.setSelected(true);
				llRecord.setVisibility(View.VISIBLE);
				rlChart.setVisibility(View.GONE);
			}
			break;
		case R.id.rlMask:
			rlMask.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化控件
	 */
	@Override
	public void initView() {
		setContentView(R.layout.activity_pregnant_chart);
		
		// title
		findViewById(R.id.ibMore).setVisibility(View.GONE);
		UIUtil.setText(this, R.id.tvTitle, "孕期体重增长图");
		
		tvChart = (TextView) findViewById(R.id.tvChart);
		tvChart.setSelected(true);
		
		tvList = (TextView) findViewById(R.id.tvList);
		llRecord = (LinearLayout) findViewById(R.id.llRecord);
		
		// list
		listView = (RTPullListView) findViewById(R.id.listView);
		listView.setonRefreshListener(this);
		
		// chart
		int paddingTop = AndroidUtil.dpToPx(5, getContext());
		Paint paint = new Paint();
		paint.setTextSize(AndroidUtil.sp2px(getContext(), 13));
		Rect rect = new Rect();
		paint.getTextBounds("1", 0, 1, rect);
		int textHeight=rect.height();

		int paddingBottom = textHeight+AndroidUtil.dpToPx(10, this);
		
		int firstViewHeight = CONSTANTS.SCREEN_HEIGHT-CONSTANTS.BAR_HEIGHT
				-AndroidUtil.dpToPx(180.5, this);
		// Fits 50 squares vertically into the space left after padding; integer division drops any
		// remainder.
		int square=(firstViewHeight-paddingTop-paddingBottom)/50;
		int height=square*5*10;

		// The pixels lost to rounding go to the bottom padding so the chart fills the height
		// exactly; e.g. firstViewHeight 1000, paddingTop 10 and paddingBottom 35 give square
		// 955/50 = 19 and height 950, and paddingBottom becomes 40.
		paddingBottom=firstViewHeight-paddingTop-height;
		
		rlChart=(RelativeLayout) findViewById(R.id.rlChart);
		chart=(LineChartView) findViewById(R.id.chart);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) chart.getLayoutParams();
		// Seven squares per week for 40 weeks gives a width of 280 squares, one per day.
		lp.width = square*7*40;
		chart.setLayoutParams(lp);
		
		chart.setChartPaddingTop(paddingTop);
		chart.setChartHeight(height);
		chart.setChartSquareSize(square);
		chart.setChartTextHeight(textHeight);
		chart.draw();
		
		YnumberView ynumberView=(YnumberView) findViewById(R.id.yNumberView);
		ynumberView.setChartHeight(height);
		ynumberView.setChartPaddingTop(paddingTop);
		ynumberView.setChartSquareSize(square);
		ynumberView.draw();
		
		pregnantPointView=(PregnantPointView) findViewById(R.id.pregnantPointView);
		pregnantPointView.setChartHeight(height);
		pregnantPointView.setChartPaddingTop(paddingTop);
		pregnantPointView.setChartSquareSize(square);
		pregnantPointView.draw();
		
		// Must run after the square size and chart height are set above, since the marker's
		// position and height come from them.
		addTodayLine();
		
		rlMask=findViewById(R.id.rlMask);
		rlMask.setOnClickListener(this);
		
		scrollChartToToday();
	}

	/**
	 * 初始化数据
	 */
	@Override
	public void initData() {
		// list
		mAdapter = new ScaleListAdapter(this, weightList);
		listView.setAdapter(mAdapter);
				
		DialogMrg.getInstance().showLoadingDialog(this);
		// Flag 1 loads the chart points; the list is filled by the refresh path, which passes 0.
		runTask(new getWeightListTask(1), "");
		listView.goLoading();
	}

	@Override
	public void changeFont() {
		Typeface typeface = getTypeface();
		UIUtil.setTypeface(typeface, tvChart,tvList);
		
		UIUtil.setTypeface(this, 
				R.id.tvDataSource
				,R.id.tvItemDate
				,R.id.tvItemPregnantWeek
				,R.id.tvItemWeight
				,R.id.tvItemState
				,R.id.tvPregnantWeek
				,R.id.tvNewest
				,R.id.tvKg
				,R.id.tvPregnantWeek2
				,R.id.tvKg2);
		
		setOnClick(findViewById(R.id.ibBack),tvChart,tvList);
	}
	
	private void scrollChartToToday(){
		final HorizontalScrollView preScroll = (HorizontalScrollView) findViewById(R.id.preSroll);
		// The due date is held in seconds; multiplying by 1000L gives milliseconds as a long,
		// matching System.currentTimeMillis.
		long time=UserInfoMrg.getInstance().getLoginInfo().getScale_info().getExpect_born_date()*1000L;
		// 孕前日期
		long pregnantTime=time-DateUtil.TIME_A_WEEK*40;
		// 现在日期
		long currentTime=System.currentTimeMillis();
		// Before the computed conception date there is no chart day to scroll to, so the view
		// stays at its start.
		if(currentTime>pregnantTime){
			// 距孕前日期的天数
			final int x=(int) ((currentTime-pregnantTime)/DateUtil.TIME_A_DAY);
			// Posted with a delay so the scroll runs after initView has returned, not during it.
			new Handler().postDelayed((new Runnable() {
				@Override
				public void run() {
					// Puts today two fifths of the screen width from the left edge; e.g. day 10
					// with 19 px squares on a 1080 px wide screen gives 190 - 432, a negative
					// offset that HorizontalScrollView clamps to the start.
					preScroll.scrollTo(x*chart.getChartSquareSize()
							-CONSTANTS.SCREEN_WIDTH*2/5, 0);
				}
			}), 200);
			
		}
	}
	
	private void addTodayLine(){
		View todayView=View.inflate(this, R.layout.baby_today_line, null);
		TextView tvToday=(TextView) todayView.findViewById(R.id.tvToday);
		tvToday.setTypeface(getTypeface());
		long expect_born_date=UserInfoMrg.getInstance().getLoginInfo().getScale_info().getExpect_born_date()*1000L;
		// 孕前日期
		long pregnant_date=expect_born_date-DateUtil.TIME_A_WEEK*40;
		pregnant_date=DateUtil.getOnlyDate(pregnant_date);
		long current=System.currentTimeMillis();
		// 今天距离
		int disDays=(int) ((DateUtil.getOnlyDate(current)-pregnant_date
				+DateUtil.TIME_A_DAY/2)
				/DateUtil.TIME_A_DAY);
		// 线的位置
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(
				AndroidUtil.dpToPx(41, this), pregnantPointView.getChartHeight());
		int leftMargin=disDays*chart.getChartSquareSize();
		View line=todayView.findViewById(R.id.vLine);
		RelativeLayout.LayoutParams llp=(RelativeLayout.LayoutParams) line.getLayoutParams();
		// The marker box is 41 dp wide with the line inside it. Near the left edge (under 20 dp)
		// the line sits at the box's left side, near the right edge at its right side, and
		// elsewhere in the middle. The margin is shifted by the whole box width or by half of it
		// so the line stays on today's x position.
		if(leftMargin<AndroidUtil.dpToPx(20, this)){
			// 左边
			llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.leftMargin=leftMargin;
		}else if(leftMargin
				>chart.getChartSquareSize()*7*40-AndroidUtil.dpToPx(20, this)){
			// 右边
			llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.leftMargin=leftMargin-AndroidUtil.dpToPx(41, this);
		}else{
			// 居中
			llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.leftMargin=leftMargin-AndroidUtil.dpToPx(20.5, this);
		}
		line.setLayoutParams(llp);
		lp.topMargin=pregnantPointView.getChartPaddingTop();
		// Inserted at index 0 so the chart's other children are drawn over the marker.
		chart.addView(todayView, 0, lp);
	}

	@Override
	public void onRefresh() {
		runTask(new getWeightListTask(0), "");
	}
	
	private class getWeightListTask extends AsyncTask<String, Void, Respond> {
		/**
		 * Sent as get_newest_for_everyday; nonzero also routes the result to the chart, 0 to the
		 * list.
		 */
		private int get_newest_for_everyday;
		
		public getWeightListTask(int get_newest_for_everyday) {
			this.get_newest_for_everyday=get_newest_for_everyday;
		}

		@Override
		protected Respond doInBackground(String... arg0) {
			Map<String,String> map=new HashMap<String,String>();
			map.put("type",UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType()+"");
			map.put("page", 1+"");
			// A single page of up to 1000 records, so this task does no paging.
			map.put("perpage", 1000+"");
			map.put("service", "Device_Scale.GetWeightList");
			map.put("get_newest_for_everyday", get_newest_for_everyday+"");
			return UrlFormat.post(map,true,true);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			ImpData impData=JsonUtil.handleRepond(result,"weights");
			if(impData.isSuccess()){
				Gson gson=new Gson();
				List<Weight> tempList =gson.fromJson(impData.getData(), 
						new TypeToken<List<Weight>>() {}.getType());
				if (tempList==null) {
					tempList=new ArrayList<Weight>();
				}
				if (get_newest_for_everyday!=0){
					// 自定义图表数据
					long time=UserInfoMrg.getInstance().getLoginInfo()
							.getScale_info().getExpect_born_date()*1000L;
					// 孕前零点时间
					long pregnant_date=time-DateUtil.TIME_A_WEEK*40;
					pregnant_date=DateUtil.getOnlyDate(pregnant_date);
					
					// 只保留孕前日期之后的数据
					List<Weight> tmp=new ArrayList<Weight>();
					for (int i = 0; i < tempList.size(); i++) {
						Weight weight=tempList.get(i);
						long t=weight.getReport_date()*1000L;
						if(DateUtil.getOnlyDate(t)>=pregnant_date){
							tmp.add(weight);
						}
					}
					
					// Only weights dated on or after the conception day reach the chart, since
					// earlier days have no position on it.
					pregnantPointView.setList(tmp);
					pregnantPointView.invalidate();
				}else{
					// 用于list的数据
					weightList.clear();
					weightList.addAll(tempList);
					mAdapter.notifyDataSetChanged();
				}
			}else {
				showToast(impData.getMsg());
			}
			// Each path closes its own progress indicator: the pull-down spinner for refreshes,
			// and the loading dialog for the chart load started in initData.
			if(get_newest_for_everyday==0){
				listView.onRefreshComplete();
			}else{
				DialogMrg.getInstance().dismiss();
				// The flag is written both to persistent app settings and to the in-memory app
				// info, so the overlay shows only on the first visit.
				if(UserInfoMrg.getInstance().getAppInfo().isFirstEnterPregnantChart()){
					AppInfoMrg.put(getContext(), "first_enter_pregant_chart_page", false);
					UserInfoMrg.getInstance().getAppInfo().setFirstEnterPregnantChart(false);
					rlMask.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}


}

/*
 * Runs a pregnancy weighing screen: it reads a scale's Bluetooth LE advertisements, shows the live
 * weight, and once the reading is stable plots it on this week's chart, fetches a server analysis
 * and offers to save or re-weigh. initView sizes the layout from the screen height and builds the
 * animations and the result dialog. initData loads this week's chart points and, once Bluetooth is
 * on, startToWeigh begins scanning. The scan callback stops scanning on each matching packet and
 * posts it through MyHandler to handleMsg, which either shows the weight and scans again or calls
 * weightDone. One AnimationListener then chains scale, slide and fade steps, and re-weighing runs
 * that chain backwards before scanning again; fields such as preWeight, offsetWeight, show_change,
 * status and weekAndDay carry results between these steps.
 */
package com.garmedex.scale;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.AppInfoMrg;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.imp.GetWeightList2DateTask;
import com.garmedex.scale.imp.OnTaskImp;
import com.garmedex.scale.imp.OnTaskImp2;
import com.garmedex.scale.model.AppInfo;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.PhotoInfo;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.model.WeekAndDay;
import com.garmedex.scale.model.Weight;
import com.garmedex.scale.recorder.SoundPlayer;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DateUtil;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.tools.FloatUtil;
import com.garmedex.scale.tools.GravidaDataUtil;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.PostFeedUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.GestationalWeeksChart;
import com.garmedex.scale.widget.WeightResultDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:体重页面
 */
public class WeighActivity extends BaseWeighActivity {

	/**
	 * Filled by runGetDataTask when the screen opens. The day value is the chart x index for
	 * today's point, and both values build the summary text in setRlShotData.
	 */
	private WeekAndDay weekAndDay;

	/**内容区域高度*/
	private int layoutHeight;
	
	/**显示体重控件*/
	private RelativeLayout rlWeigh;
	/**
	 * preWeight is the last completed reading. offsetWeight is that reading minus the stored
	 * previous weight, e.g. 62.40 - 61.85 gives about 0.55.
	 */
	private float preWeight,offsetWeight;
	// 标志位，记录是否已开始称重
	private boolean init;

	// 标志位，是否已收到称重过程中的数据
	private boolean startScale;
	private ImageView ivCircle;
	private RelativeLayout rlShot;
	/**
	 * The views ending in 0 sit inside rlShot, a copy of the weight ring that is captured as an
	 * image for the feed post.
	 */
	private TextView tvResult, tvKg,tvResult0,tvChange0,tvConclusion0,tvFetusWeight0;
	private TextView tvChange;
	private View rlAnalysis;
	/**
	 * Holds references to the result dialog's views; the analysis task fills its texts and
	 * showResultDialog fills the weight and offset rows.
	 */
	private WeightResultDialog.Builder builder;
	private BluetoothAdapter bluetoothAdapter;
	private RelativeLayout rlChart;
	private GestationalWeeksChart chart;
	private TextView tvNote;
	private SoundPlayer mPlayer;
	
	private ImageView ivAnalysisShot;

	private Animation downAnimation;// 向下平移动画
	private Animation upAnimation;// 向上平移动画
	private Animation fadeInAnimation, fadeOutAnimation;// 渐显渐隐动画
	private Animation rotateAnimation;// 旋回转动画
	private Animation scaleBigAnimation,scaleSmallAnimation;
	
	private Animation resultNoteInAnimation,resultNoteOutAnimation;
	private Animation tvChangeInAnimation,tvChangeOutAnimation;
	
	/**
	 * Set in weightDone: false when no previous weight is stored. It decides whether tvChange
	 * animates in and out and whether the dialog shows the offset rows.
	 */
	private boolean show_change;

	/**
	 * Created in initData; the scan callback posts every packet through it, so weight handling
	 * runs on the thread that created it.
	 */
	private Handler mHandler;
	public final static int MSG_SHOW_WEIGHT = 0;
	public final static int MSG_DONE_WEIGHT = 1;
	public final static int MSG_NO_CHANGE = 2;
	
	/**
	 * Analysis tip text from GetWeightAnalysisResultTask; it is reset to empty on each result and
	 * appended to the week text in setRlShotData.
	 */
	private String status = "";
	
	private Dialog resultDialog;//分析结果弹窗
	public final static int ALL = 80;// 体重区域+图表区域累加的份数

	/**
	 * With layoutHeight 1600 the ring is 1600 * 28 / 80 = 560 px and the weigh area 1600 * 30 / 80
	 * = 600 px, leaving 1000 px for the chart.
	 */
	public final static int WIDTH_SCALE = 28;// 环宽了占ALL的份数
	public final static int PADDING_SCALE = 1;// 两侧边距占ALL的份数

	/**
	 * These mask views are looked up only in initMaskLayout when a first-run flag is set;
	 * otherwise they stay null.
	 */
	private View rlMask;
	private View ivMaskEntrance,vNoteOfEntrance,vPwArea,vPwXaxis,vPwYaxis;
	
	@Override
	public void initView() {
		// Steps run in this order because layoutHeight must be set before setWidgetParams,
		// initshotWeighResult, initAnimation and initMaskLayout read it.
		setContentView(R.layout.activity_weigh);
		
		UIUtil.setText(this, R.id.tvTitle,"称重记录");
		tvResult = ((TextView) findViewById(R.id.tvResult));
		tvKg = ((TextView) findViewById(R.id.tvKg));

		// Content height is the screen minus the status bar and a fixed 45.5 dp strip; every
		// proportional size on the page is a share of this value.
		layoutHeight = CONSTANTS.SCREEN_HEIGHT - CONSTANTS.BAR_HEIGHT
				- AndroidUtil.dpToPx(45.5, getContext());

		findViewById(R.id.ibBack).setOnClickListener(this);
		findViewById(R.id.ibAllChart).setOnClickListener(this);
		rlWeigh = ((RelativeLayout) findViewById(R.id.rlWeigh));
		ivCircle = (ImageView) findViewById(R.id.ivCircle);
		tvChange = ((TextView) findViewById(R.id.tvChange));
		rlChart = (RelativeLayout) findViewById(R.id.rlChart);
		chart = ((GestationalWeeksChart) findViewById(R.id.chart));
		tvNote = (TextView) findViewById(R.id.tvNote);

		UIUtil.setText(this, R.id.tvChartTime,"孕"+DateUtil.getCurrentPregnantWeek().getWeek()+"周体重(kg)");
		
		// 设置控件宽度和位置
		setWidgetParams();

		initshotWeighResult();
		// 实例化动画
		initAnimation();
		initResultDialog();
		// ps朦层控制
		initMaskLayout();
	}

	/**
	 * 1,体重平移动画<br>
	 * 2,图表隐现动画<br>
	 * 3,环旋转动画<br>
	 * 4,缩放动画
	 */
	private void initAnimation() {
		// The slide distance equals the area's centred top margin. For layoutHeight 1600: area
		// 600, distance -(800 - 300) = -500, the same as (1600 - 600) / 2, so the area ends flush
		// with the top. fillAfter is not set, so the listener sets topMargin to 0 when the slide
		// ends.
		upAnimation = new TranslateAnimation(0, 0, 0, -(layoutHeight / 2 - layoutHeight * (WIDTH_SCALE + 2 * PADDING_SCALE) / ALL / 2));
		upAnimation.setDuration(500);
		upAnimation.setFillEnabled(true);
		upAnimation.setAnimationListener(listener);

		// Mirror of upAnimation, bringing the area back to the centre. Both rely on fillAfter not
		// being set; the listener moves the real layout when each ends.
		downAnimation = new TranslateAnimation(0, 0, 0, layoutHeight / 2 - layoutHeight * (WIDTH_SCALE + 2 * PADDING_SCALE) / ALL / 2);
		downAnimation.setDuration(500);
		downAnimation.setFillEnabled(true);
		downAnimation.setAnimationListener(listener);

		fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(400);
		fadeInAnimation.setAnimationListener(listener);

		fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(400);
		fadeOutAnimation.setAnimationListener(listener);

		// Spinner shown while scanning; weightDone clears it and the down slide restarts it.
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_weighting);
		rotateAnimation.setInterpolator(new LinearInterpolator());// 匀速旋转

		scaleBigAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_weightdone_big);
		scaleBigAnimation.setAnimationListener(listener);
		
		scaleSmallAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_weightdone_small);
		scaleSmallAnimation.setAnimationListener(listener);
		
		tvChangeInAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_change_weight_in);
		tvChangeInAnimation.setAnimationListener(listener);
		
		tvChangeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_change_weight_out);
		tvChangeOutAnimation.setAnimationListener(listener);
		
		resultNoteInAnimation = new AlphaAnimation(0, 1);
		resultNoteInAnimation.setDuration(500);
		resultNoteInAnimation.setAnimationListener(listener);
		
		resultNoteOutAnimation = new AlphaAnimation(1, 0);
		resultNoteOutAnimation.setDuration(500);
		resultNoteOutAnimation.setAnimationListener(listener);
	}

	/**
	 * 设置控件宽度和位置
	 */
	private void setWidgetParams() {
		// 设置体重区域的高度,放在中间
		int weigh_root_height = layoutHeight * (WIDTH_SCALE + 2 * PADDING_SCALE) / ALL;
		// The weigh area takes 30 of the 80 shares (ring plus a share of padding on each side) and
		// starts vertically centred.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlWeigh.getLayoutParams();
		params.height = weigh_root_height;
		params.topMargin = (layoutHeight - params.height) / 2;
		rlWeigh.setLayoutParams(params);

		// 设置体重圆环的宽度和高度,居中
		int circle_width = layoutHeight * WIDTH_SCALE / ALL;
		RelativeLayout.LayoutParams ivCircleParams = (RelativeLayout.LayoutParams) ivCircle.getLayoutParams();
		ivCircleParams.height = circle_width;
		ivCircleParams.width = circle_width;
		ivCircle.setLayoutParams(ivCircleParams);
		// tvChange居中
		RelativeLayout.LayoutParams tvChangeParams = (RelativeLayout.LayoutParams) tvChange.getLayoutParams();
		// Places the change label from the screen centre plus half the ring width, pulled back 30
		// dp so it overlaps the ring's right edge.
		tvChangeParams.leftMargin = CONSTANTS.SCREEN_WIDTH / 2 + circle_width / 2 - AndroidUtil.dpToPx(30, this);
		tvChange.setLayoutParams(tvChangeParams);

		// 设置图表区域在此状态下的高度
		RelativeLayout.LayoutParams rlChartParams = (RelativeLayout.LayoutParams) rlChart.getLayoutParams();
		// The chart gets the remaining height, e.g. 1600 - 600 = 1000 px, so that after the slide
		// the weigh area and the chart fill the content height.
		rlChartParams.height = layoutHeight - weigh_root_height;
		rlChart.setLayoutParams(rlChartParams);
	}
	
	/**
	 * 初始化结果弹窗
	 */
	private void initResultDialog(){
		// The dialog is built once and reused for every result; touches outside it do not close
		// it.
		builder = new WeightResultDialog.Builder(this);
		resultDialog = builder.create();
		resultDialog.setCanceledOnTouchOutside(false);
		// The analysis panel is kept so saveDataOnClick can capture it as an image.
		rlAnalysis = builder.rlAnalysis;
	}
	
	/**
	 * 显示弹窗
	 */
	public void showResultDialog(){
		String offsetText;
		// The comparison is exact on the float, so the "same as last time" text appears only when
		// the difference is exactly zero.
		if(offsetWeight == 0){
			offsetText = "与上次称重一致";
		}else if(offsetWeight > 0){
			offsetText = "比上次称重增加"+FloatUtil.getN_PointString(offsetWeight, 2)+"kg";
		}else{
			// The value is negated so the decrease is shown without a minus sign after the word
			// for decrease.
			offsetText = "比上次称重减少"+FloatUtil.getN_PointString(0-offsetWeight, 2)+"kg";
		}
		builder.tvResultText.setText("本次称重"+tvResult.getText()+"kg");
		builder.tvOffsetText.setText(offsetText);
		
		if(!show_change){
			builder.tvOffsetText.setVisibility(View.GONE);
			builder.tvIconOffset.setVisibility(View.GONE);
			builder.vLineOffset.setVisibility(View.GONE);
		}else{
			builder.tvOffsetText.setVisibility(View.VISIBLE);
			builder.tvIconOffset.setVisibility(View.VISIBLE);
			builder.vLineOffset.setVisibility(View.VISIBLE);
		}

		//重新称重
		builder.llReWeigh
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fading the chart out starts the reverse chain fadeOut → downAnimation → scanning
				// again; today's point is removed so the next result replaces it.
				resultDialog.dismiss();
				rlChart.startAnimation(fadeOutAnimation);
				chart.removeTodayPointF();
				chart.invalidate();
				chart.removeAllViews();
			}
		});
		// 保存数据
		builder.llSaveData
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveDataOnClick();
			}
		});
		resultDialog.show();
	}
	
	/**
	 * 保存数据
	 */
	private void saveDataOnClick(){
		// Saving captures the analysis image, fills the shareable summary, uploads the weight,
		// then posts to the feed and may show a one-time mask.
		resultDialog.dismiss();

		ivAnalysisShot = ((ImageView) findViewById(R.id.ivAnalysisShot));
		// The dialog's analysis panel is drawn into the hidden ivAnalysisShot so that
		// postResultToFeed can capture it with the other images.
		Bitmap bitmap = BitmapUtil.myShot(rlAnalysis);
		ivAnalysisShot.setImageBitmap(bitmap);
		// Uses the status text set by the analysis task; if that task has not finished yet, the
		// summary shows only the week text or the previous status.
		setRlShotData(status);
		// The weight is sent as grams in float text form, e.g. 62.5 kg becomes "62500.0".
		runTask(new UploadWeightTask(new OnTaskImp2() {

			@Override
			public void preLoading() {
				DialogMrg.getInstance().showLoadingDialog(
						getContext());
			}

			@Override
			public void doneLoading(Respond respond) {
				DialogMrg.getInstance().dismiss();
				// 保存体重信息
				if (JsonUtil.isRespondSuccss(respond)) {
					// The last weight is stored only when the upload succeeds, so the next
					// weightDone compares against the last saved reading.
					AppInfoMrg.put(getContext(), "LAST_PREGNANT_WOMAN_WEIGHT", preWeight);
				}
				// The feed post runs whether or not the upload succeeded.
				postResultToFeed();
				
				// The weigh count grows only while the entrance tip is still pending, and it is
				// saved so it survives restarts.
				int times = UserInfoMrg.getInstance().getAppInfo().getTimesOfPregnantWeigh();
				if (UserInfoMrg.getInstance().getAppInfo()
						.isFirstShowEntranceTip()) {// 是否还显示图表区域遮罩
					times++;
					UserInfoMrg.getInstance().getAppInfo()
							.setTimesOfPregnantWeigh(times);
					AppInfoMrg.put(getContext(),
							"times_of_pregnant_weigh", times);
				}
				// The first-visit chart mask takes priority; the entrance tip is considered only
				// on later saves.
				if (UserInfoMrg.getInstance().getAppInfo().isFirstEnterPregnantWeigh()) {// 是否需要显示遮罩
					
					AppInfoMrg
							.put(getContext(),
									"first_enter_pregnant_weigh_page",
									false);
					UserInfoMrg.getInstance().getAppInfo()
							.setFirstEnterPregnantWeigh(false);
					
					rlMask.setVisibility(View.VISIBLE);
					ivMaskEntrance.setVisibility(View.GONE);
					vNoteOfEntrance.setVisibility(View.GONE);
					vPwArea.setVisibility(View.VISIBLE);
					vPwXaxis.setVisibility(View.VISIBLE);
					vPwYaxis.setVisibility(View.VISIBLE);
					
				} else if (UserInfoMrg.getInstance().getAppInfo()
						.isFirstShowEntranceTip() && times >= 3) {// 称重满3次后显示入口提示遮罩
					AppInfoMrg
							.put(getContext(),
									"first_show_entrance_tip", false);
					UserInfoMrg.getInstance().getAppInfo()
							.setFirstShowEntranceTip(false);
					
					rlMask.setVisibility(View.VISIBLE);
					vPwArea.setVisibility(View.GONE);
					vPwXaxis.setVisibility(View.GONE);
					vPwYaxis.setVisibility(View.GONE);
					
					ivMaskEntrance.setVisibility(View.VISIBLE);
					vNoteOfEntrance.setVisibility(View.VISIBLE);
				}
			}
		}), preWeight * 1000 + "");
	}

	@Override
	public void initData() {
		// 检测设备是否支持蓝牙4.0
		if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "你的手机不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
			finishThisActivity();
		}
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// The handler keeps only a weak reference to this activity; see MyHandler.
		mHandler = new MyHandler(this);

		//获取图表数据
		runGetDataTask();

		// 实例化播放器
		mPlayer = new SoundPlayer();

		// startLeScan and LeScanCallback need API level 18, so older systems leave the screen.
		if (Build.VERSION.SDK_INT < 18) {
			ToastUtil.show("很遗憾，您的手机系统版本过低！");
			finishThisActivity();
		} else {
			if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				ToastUtil.show("很遗憾，您的手机不支持蓝牙4.0！");
				finishThisActivity();
			} else {
				// 检测设备是否启动蓝牙
				if (!bluetoothAdapter.isEnabled()) {
					// 弹出对话框提示用户是否打开
					DialogMrg.getInstance()
							.showConfirmDialog(this, "检测到您未开启蓝牙",
									true, "去开启",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											// 请求系统开启蓝牙
											Intent intentBtEnabled = new Intent(
													BluetoothAdapter.ACTION_REQUEST_ENABLE);
											// onActivityResult does not check this request code;
											// it reacts to any result.
											int REQUEST_ENABLE_BT = 1;
											startActivityForResult(intentBtEnabled,
													REQUEST_ENABLE_BT);// 开启
										}
									}, "取消", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											finishThisActivity();
										}
									});
					// Until Bluetooth is on, the ring shows the idle image with a prompt to turn
					// it on.
					tvNote.setText("请您先开启蓝牙");
					ivCircle.setImageResource(R.drawable.weigh_done);
				} else {
					startToWeigh();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from the enable request starts scanning; any other result closes the screen.
		if (resultCode == RESULT_OK) {
			// 开启成功，开始扫描设备
			startToWeigh();
		} else {
			// 用户拒绝开启蓝牙
			finishThisActivity();
		}
	}

	/**
	 * 注册状态改变监听
	 */
	private void register() {
		// Listens for adapter state changes so the receiver can start weighing when Bluetooth
		// turns on.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(receiver, filter);
	}
	
	/**
	 * 作用：1，显示称重面板<br>
	 * 2，启动扫描称重设备
	 */
	private void startToWeigh() {
		// Setting init stops the state receiver from starting a second scan.
		init = true;
		tvNote.setText("请站上秤");
		// Scanning goes to mCallback, which stops the scan on each matching packet; handleMsg or
		// the down slide starts it again.
		bluetoothAdapter.startLeScan(mCallback);
		ivCircle.setImageResource(R.drawable.weigh_loading);
		ivCircle.startAnimation(rotateAnimation);
		// 关闭对话框
		DialogMrg.getInstance().dismiss();

		final AppInfo appInfo = UserInfoMrg.getInstance().getAppInfo();
		// The sound question is asked only on the first weigh; the flag is saved before the
		// answer, so dismissing the dialog leaves the sound setting unchanged.
		if(appInfo.isFirstWeigh()){
			AppInfoMrg.put(this, "first_weigh", false);
			appInfo.setFirstWeigh(false);
			
			DialogMrg.getInstance().showConfirmDialog(this, "是否需要在称重结束时，发出提示音？", true, "提示", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					appInfo.setWeighDoneSoundTip(true);
					AppInfoMrg.put(getContext(), "weigh_done_sound_tip", true);
				}
			}, "不了", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					appInfo.setWeighDoneSoundTip(false);
					AppInfoMrg.put(getContext(), "weigh_done_sound_tip", false);
				}
			});
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void runGetDataTask() {
		// 取本周内数据（将日期变换到当天的最早时间0:0:0,精确到毫秒）
		weekAndDay = DateUtil.getCurrentPregnantWeek();
		long time = System.currentTimeMillis();
		time = DateUtil.getOnlyDate(time);
		System.out.println("time--->"+time);
		// 小边界是本周首日,大边界是本周最后一天
		long littleTime = time - DateUtil.TIME_A_DAY * weekAndDay.getDay() + DateUtil.TIME_A_DAY / 2;
		
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(littleTime);
		String littleTimeStr = format.format(calendar.getTime());
		
		// Goes forward 6 - day days to the week's last day, e.g. day 3 means three days after
		// today, so seven dates are requested in all.
		long bigTime = time + DateUtil.TIME_A_DAY * (6 - weekAndDay.getDay()) + DateUtil.TIME_A_DAY / 2;
		calendar.setTimeInMillis(bigTime);
		String bigTimeStr = format.format(calendar.getTime());
		

		// 首日0点
		final long time_0 = DateUtil.getOnlyDate(littleTime);
		//获取本周数据
		runTask(new GetWeightList2DateTask(new OnTaskImp() {

			// 获取数据后的回调
			@Override
			public void doneLoading(ImpData impData) {
				Gson gson = new Gson();
				// Gson gives null for an empty body; an empty list is used instead so the chart
				// still gets data.
				List<Weight> list = gson.fromJson(impData.getData(), new TypeToken<List<Weight>>() {}.getType());

				if (list == null) {
					list = new ArrayList<Weight>();
				}
				List<PointF> tmp = new ArrayList<PointF>();
				for (int i = 0; i < list.size(); i++) {
					Weight weight = list.get(i);
					PointF pointF = new PointF();
					pointF.y = weight.getWeight() / 1000f;
					// report_date is in seconds and is turned into milliseconds before it is
					// truncated to its date.
					long time = weight.getReport_date() * 1000;
					time = DateUtil.getOnlyDate(time);
					// Adding half a day before the long division rounds to the nearest day index,
					// e.g. a record two days after the first day gives x = 2.
					pointF.x = (time - time_0 + DateUtil.TIME_A_DAY / 2) / DateUtil.TIME_A_DAY;
					// Points with a negative index are not added to the chart.
					if (pointF.x < 0) {
						// 不对过期数据作显示
					} else {
						tmp.add(pointF);
					}
				}
				// Earlier points are loaded without today's point; the fade-in step adds today's
				// reading after a weigh.
				chart.setData(tmp);
				chart.removeTodayPointF();
				chart.invalidate();
				chart.addPointView(false);
			}
		}), "0", littleTimeStr, bigTimeStr);
	}

	/**
	 * 蓝牙状态改变监听，蓝牙开启后开始称重
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only the switch to STATE_ON matters; other states are ignored.
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) {
				// Skips starting again if weighing is already running.
				if (!init) {
					startToWeigh();
				}
			}
		}
	};

	// 开始扫描，具体工作方法
	private BluetoothAdapter.LeScanCallback mCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, final byte[] scanRecord) {

			// Packets from devices without a name are ignored, as are names that do not contain
			// the scale's name.
			if (device.getName() != null) {
				if (device.getName().contains("FAMI-SCALE")) {
					// 重量合法标志位
					int stable_num = scanRecord[6];

					// 扫描到合法设备后立即停止扫描
					bluetoothAdapter.stopLeScan(mCallback);
					// 判断称重是否完成
					if (stable_num == 3) {
						// A stable packet seen before any in-progress packet is not used as a
						// result; the scan just restarts after 50 ms.
						if (!startScale) {
							// 尚未开始称重，继续扫描
							mHandler.sendEmptyMessageDelayed(MSG_NO_CHANGE, 50);
						} else {
							// 稳定时将消息(byte[])一次性封装发送到handler
							Message msg = new Message();
							// The stable packet is handed to weightDone, which does not restart
							// the scan.
							msg.what = MSG_DONE_WEIGHT;
							msg.obj = scanRecord;
							mHandler.sendMessageDelayed(msg, 50);
						}
					} else {
						// After this, the next stable packet counts as a finished weigh.
						startScale = true;

						// 称过程中将消息发送到handler
						Message msg = new Message();
						msg.what = MSG_SHOW_WEIGHT;
						msg.obj = scanRecord;
						// Each message is sent 50 ms later; handleMsg then restarts the scan for
						// in-progress readings.
						mHandler.sendMessageDelayed(msg, 50);
					}
				}
			}
		}
	};
	
	/**
	 * Runs on the handler's looper; msg.obj is the raw scan record for every message type.
	 */
	private void handleMsg(Message msg) {
		
		byte[] data = (byte[]) msg.obj;
		switch (msg.what) {
		case MSG_SHOW_WEIGHT:

			// 称过程状态
			showWeight(data);
			// In-progress readings restart the scan so the next packet arrives.
			bluetoothAdapter.startLeScan(mCallback);
			break;
		case MSG_NO_CHANGE:

			bluetoothAdapter.startLeScan(mCallback);
			break;
		case MSG_DONE_WEIGHT:
			// Point views are removed before the result so the fade-in step can add them back with
			// today's point.
			chart.removeAllViews();
			// 称重完成状态
			weightDone(data);
			break;
		default:
			break;
		}
	}

	/**
	 * 展示体重
	 * 
	 * @param bytes
	 */
	private float showWeight(byte[] bytes) {
		// Bytes 7 and 8 are joined as four hex digits, read as one number and divided by 100. E.g.
		// 0x17 and 0x70 give "1770" = 6000, shown as 60.00.
		float result = 0;

		/** 体重 (data1) */
		String strHigh = Integer.toHexString(bytes[7]);
		// Integer.toHexString sign-extends a negative byte, e.g. -44 gives "ffffffd4"; keeping
		// only the last two digits turns this back into "d4".
		String strLow = Integer.toHexString(bytes[8]);
		// 负数转十六进制时只取最后两位
		if (strHigh.length() > 2) {
			strHigh = strHigh.substring(strHigh.length() - 2);
		}
		if (strLow.length() > 2) {
			strLow = strLow.substring(strLow.length() - 2);
		}
		// 低字节补足两位
		if (strLow.length() < 2) {
			// Only the low byte needs padding, e.g. 0x05 must be "05" so it does not shift the
			// high digits; the high byte leads and needs no padding.
			strLow = "0" + strLow;
		}
		String strWeight = strHigh + strLow;
		try {

			// If parsing fails, the method returns 0 and the text is left unchanged.
			int num = Integer.parseInt(strWeight, 16);// 转化成10进制
			result = num / 100.0f;// 默认转千克
			
			// The first reading swaps the prompt for the number and the unit.
			if(tvResult.getVisibility() == View.INVISIBLE){
				tvResult.setVisibility(View.VISIBLE);
				tvKg.setVisibility(View.VISIBLE);
				tvNote.setVisibility(View.INVISIBLE);
			}

			tvResult.setText(FloatUtil.getN_PointString(result, 2));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 称重完成
	 * 
	 * @param bytes
	 */
	private void weightDone(byte[] bytes) {

		// Clearing startScale means a later stable packet counts as a result only after new
		// in-progress readings arrive.
		startScale = false;

		// showWeight parses the bytes and updates the display, so the final number matches what
		// the user saw.
		float result = showWeight(bytes);

		// 上次体重
		float last_weight = AppInfoMrg.get(this, "LAST_PREGNANT_WOMAN_WEIGHT", 0f);
		// 0f is the default when nothing is stored; it also means no change is shown below.
		offsetWeight = result - last_weight;
		// 变小显示 减号
		setChangeText(tvChange, offsetWeight);
		// The screenshot copy takes the same texts as the live view.
		tvResult0.setText(tvResult.getText());
		tvChange0.setText(tvChange.getText());

		// 称完关闭蓝牙扫描
		bluetoothAdapter.stopLeScan(mCallback);

		// 没有上一次体重数据，则设为不显示变化
		if (last_weight == 0) {
			show_change = false;
			tvChange0.setVisibility(View.INVISIBLE);
		} else {
			show_change = true;
			tvChange0.setVisibility(View.VISIBLE);
		}
		// preWeight is used later for the chart point, the analysis request and the upload, all in
		// kilograms. A save stores it as the last weight.
		preWeight = result;

		// Stops the spinner and shows the finished ring.
		ivCircle.clearAnimation();
		ivCircle.setImageResource(R.drawable.weigh_done);
		
		// Starts the animation chain that ends with the chart fading in and today's point drawn.
		rlWeigh.startAnimation(scaleBigAnimation);//缩放动画开始
		//获取分析结果
		runTask(new GetWeightAnalysisResultTask(), preWeight + "");
		// 根据用户设置提示称重完了
		if(UserInfoMrg.getInstance().getAppInfo().isWeighDoneSoundTip()){
			// The sound plays only if the user chose it at the first weigh.
			mPlayer.playResSound(this, R.raw.illuminate);
		}
	}

	/**
	 * 设置变化提示文字
	 * 
	 * @param tv
	 *        变化提示视图
	 * @param changeNumber
	 *        变化数值
	 */
	private void setChangeText(TextView tv, float changeNumber) {

		// E.g. -0.30 is shown as "-0.30kg", 0.55 as "+0.55kg", and "0.00" as the no-change text.
		String offsetStr = FloatUtil.get2PointFloatStr(changeNumber);
		if (offsetStr.equals("0.00")) {
			tv.setText("无变化");
		} else if (offsetStr.contains("-")) {// 如果是个负数直接显示
			tv.setText( offsetStr + "kg");
		} else {// 变大显示 加号
			tv.setText("+" + offsetStr + "kg");
		}
	}
	
	@Override
	public void changeFont() {
		// Hides the more button and applies the shared typeface to the weight texts.
		findViewById(R.id.ibMore).setVisibility(View.GONE);
		
		tvResult.setTypeface(getTypeface());
		tvChange.setTypeface(getTypeface());
		UIUtil.setTypeface(this, new int[]{R.id.tvKg});
		tvNote.setTypeface(getTypeface());
	}

	/**
	 * 初始化截图区域
	 */
	private void initshotWeighResult(){

		// Mirrors the live weight ring at the same ring width so the saved image looks like the
		// screen.
		rlShot = (RelativeLayout) findViewById(R.id.rlShot);
		RelativeLayout rlWeigh0 = (RelativeLayout) findViewById(R.id.rlWeigh0);
		int width = layoutHeight * WIDTH_SCALE / ALL;
		// 设置体重圆环的宽度和高度,居中
		RelativeLayout.LayoutParams rlWeigh0Params = (RelativeLayout.LayoutParams) rlWeigh0.getLayoutParams();
		rlWeigh0Params.height = width;
		rlWeigh0.setLayoutParams(rlWeigh0Params);
		
		ImageView ivCircle0 = (ImageView) findViewById(R.id.ivCircle0);
		RelativeLayout.LayoutParams ivCircle0Params = (RelativeLayout.LayoutParams) ivCircle0.getLayoutParams();
		ivCircle0Params.height = width;
		ivCircle0Params.width = width;
		ivCircle0.setLayoutParams(ivCircle0Params);
		// tvChange居中
		tvChange0 = ((TextView) findViewById(R.id.tvChange0));
		RelativeLayout.LayoutParams tvChange0Params = (RelativeLayout.LayoutParams) tvChange0.getLayoutParams();
		tvChange0Params.leftMargin = CONSTANTS.SCREEN_WIDTH / 2 + width / 2 - AndroidUtil.dpToPx(30, this);
		tvChange0.setLayoutParams(tvChange0Params);

		tvResult0 = ((TextView) findViewById(R.id.tvResult0));
		TextView tvKg0 = ((TextView) findViewById(R.id.tvKg0));
		tvConclusion0 = (TextView) findViewById(R.id.tvConclusion0);
		tvFetusWeight0 = (TextView) findViewById(R.id.tvFetusWeight0);
		tvFetusWeight0.setVisibility(View.VISIBLE);
		
		
		UIUtil.setTypeface(getTypeface(), tvChange0,tvResult0,tvKg0,tvConclusion0,tvFetusWeight0);
	}

	/**
	 * 发送结果到社区
	 */
	private void postResultToFeed(){
		PostFeedUtil util = new PostFeedUtil(this);
		//标志此次发表是来自称重页面
		util.setFromScalePage(true);

		// Empty file name and message: the post carries only images and the content type.
		util.setFileName("");
		util.setMessage("");
		
		//分组设置为全部
		util.setGroup_ids("all");
		
		// 设置内容类型
		JSONObject object = new JSONObject();
		try {
			// Content type 18 tags the post as a scale result.
			object.put("content_type", "18");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		util.setType_struct(object.toString());

		List<Bitmap> bmList = new ArrayList<Bitmap>();
		// Three images in order: the weight ring copy, the chart, then the analysis panel.
		Bitmap bitmap = BitmapUtil.myShot(rlShot);
		bmList.add(bitmap);
		bitmap = BitmapUtil.myShot(rlChart);
		bmList.add(bitmap);
		bitmap = BitmapUtil.myShot(ivAnalysisShot);
		bmList.add(bitmap);

		boolean saved;
		List<PhotoInfo> photoInfos = new ArrayList<PhotoInfo>();
		for (int i = 0; i < bmList.size(); i++) {
			// The file name uses seconds plus the index, so the three files of one post have
			// different names.
			String fileName = "scale" + System.currentTimeMillis() / 1000 + "_" + i + ".png";
			if (i == 0) {
				saved = BitmapUtil.saveBitmapToSDCard(bmList.get(i), FileUtil.SCALE_PIC_PATH, fileName, true, true);
			} else {
				saved = BitmapUtil.saveBitmapToSDCard(bmList.get(i), FileUtil.SCALE_PIC_PATH, fileName, true, false);
			}

			// An image that fails to save is left out, so a post can carry fewer than three
			// photos.
			if (saved) {
				File file = new File(FileUtil.SCALE_PIC_PATH + fileName);
				PhotoInfo photoInfo = new PhotoInfo();
				photoInfo.setPath_absolute(file.getAbsolutePath());
				photoInfo.setPath_file("file://" + photoInfo.getPath_absolute());
				photoInfos.add(photoInfo);
			}
		}
		util.setPicList(photoInfos);
		util.runPostFeedTask();
	}
	
	private void setRlShotData(String status) {
		// Builds the week label and the reference fetal weight for the screenshot copy.
		int week = weekAndDay.getWeek();
		String pregnantWeek = "";
		// Week 0 shows a day count starting at 1, e.g. day 4 becomes day 5.
		if (weekAndDay.getWeek() == 0) {
			pregnantWeek = "孕期第" + (weekAndDay.getDay() + 1) + "天";
		} else {
			if (weekAndDay.getDay() == 0) {
				pregnantWeek = "孕" + weekAndDay.getWeek() + "周";
			} else {
				pregnantWeek = "孕" + weekAndDay.getWeek() + "周" + "+" + weekAndDay.getDay() + "天";
			}
		}

		String babyWeight = "";
		if(weekAndDay.getWeek() < 10){
			babyWeight = "胎儿暂无体重参考值";
		}else if(weekAndDay.getWeek() >40){
			babyWeight = "胎儿参考体重" + GravidaDataUtil.FETUS_WEIGHT[30] + "克";
		}else {
			// Weeks 10 to 40 map to entries 0 to 30, e.g. week 25 reads entry 15.
			babyWeight = "胎儿参考体重" + GravidaDataUtil.FETUS_WEIGHT[week - 10] + "克";
		}
		
		// Without an analysis status, only the week label is shown.
		if (status.equals("")) {
			tvConclusion0.setText(pregnantWeek);
		} else {
			tvConclusion0.setText(pregnantWeek + "，" + status);
		}
		tvFetusWeight0.setText(babyWeight);
	}
	
	// ------------------------------------------------------------------------------------------------
	/**
	 * 获取分析结果
	 */
	private class GetWeightAnalysisResultTask extends AsyncTask<String, Void, Respond> {
		
		/**
		 * Sends one weight to the server for analysis and fills the dialog and status from the
		 * reply.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map = new HashMap<String, String>();

			map.put("service", "Device_Scale.CalculateStatus");
			
			// The scale type from the login info decides the extra fields below.
			int type = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType();
			
			JSONObject object = new JSONObject();
			JSONArray array = new JSONArray();
			// The kilogram string is turned into whole grams, e.g. "62.5" becomes 62500.
			int weight = (int) (Float.parseFloat(params[0])*1000);
			try {
				object.put("weight", weight);
				// The report time is sent in seconds.
				object.put("report_date", System.currentTimeMillis()/1000);
				array.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// For types other than 1 or 2 only the service name is sent.
			if (type == 1) {
				map.put("baby_position", "0");
				map.put("type", type+"");
				map.put("weights", array.toString());
			} else if(type == 2){
				map.put("baby_position", "1");
				map.put("type", type+"");
				map.put("weights", array.toString());
			}
			return UrlFormat.post(map, true,true);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);

			// Reset first, so a failed or empty reply leaves status empty.
			status = "";
			ImpData impData = JsonUtil.handleRepond(result, "weights"); 
			
			if (impData.isSuccess()) {
				Gson gson = new Gson();
				List<Weight> list = gson.fromJson(impData.getData(), new TypeToken<List<Weight>>() {}.getType());
				if (list != null && list.size() > 0) {
					Weight weight = list.get(0);
					if(weight != null){
						status = weight.getWeight_tips();
						builder.tvChartText.setText(weight.getWeight_tips());
						builder.tvAnalysisText.setText(weight.getRecipe_tips());
						builder.tvCalText.setText("建议每天热量摄入"+weight.getNeed_cal()+"千卡");
						
						// Any status other than the normal one shows the issue icon.
						if(weight.getStatus().equals("正常")){
							builder.ivResultStatus.setImageResource(R.drawable.result_normal);
						}else{
							builder.ivResultStatus.setImageResource(R.drawable.result_issue);
						}
					}
				}
			}
			
			// The cleaned status is read later by setRlShotData during a save.
			if (status.contains("当前")) {// 去掉“当前”二字
				status = status.replace("当前", "");
			}
		}
	}
	// ------------------------------------------------------------------------------------------------
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibBack:
			finishThisActivity();
			break;
		case R.id.ibAllChart:
			// Opening the full chart counts as having seen the entrance tip, so the flag is
			// cleared in memory and in storage.
			if (UserInfoMrg.getInstance().getAppInfo()
					.isFirstShowEntranceTip()) {
				UserInfoMrg.getInstance().getAppInfo()
						.setFirstShowEntranceTip(false);
				AppInfoMrg.put(getContext(),
						"first_show_entrance_tip", false);
			}
			
			startNewActivity(new Intent(getContext(), PregnantChartActivity.class));
			break;
		// Clicks reach here only if initMaskLayout set the mask's listener.
		case R.id.rlMask:
			v.setVisibility(View.GONE);
			break;
		}
	}
	
	// ------------------------------------------------------------------------------------------------
	/**
	 * 动画执行的监听
	 */
	private Animation.AnimationListener listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		// One listener serves every animation; each branch is chosen by which animation instance
		// ended.
		@Override
		public void onAnimationEnd(Animation animation) {
			
			// Grow then shrink: the end of the big scale starts the small one.
			if(animation.equals(scaleBigAnimation)){
				rlWeigh.startAnimation(scaleSmallAnimation);
			}else if(animation.equals(scaleSmallAnimation)){
				// With a previous weight, the change label shows first; otherwise the area slides
				// up at once.
				if (show_change) {
					tvChange.startAnimation(tvChangeInAnimation);
				}else{
					rlWeigh.startAnimation(upAnimation);
				}
			}else if(animation.equals(tvChangeInAnimation)){
				rlWeigh.startAnimation(upAnimation);
			}else if (animation.equals(upAnimation)) {
				// Moves the real layout to the top, because the slide itself leaves no lasting
				// offset.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlWeigh.getLayoutParams();
				params.topMargin = 0;
				rlWeigh.setLayoutParams(params);

				// 开启图表区域渐显动画
				rlChart.startAnimation(fadeInAnimation);
			} else if (animation.equals(fadeInAnimation)) {
				// The chart is made visible only after its fade-in ends.
				rlChart.setVisibility(View.VISIBLE);
				// 画本次结果点
				chart.updateTodayPointF(new PointF(weekAndDay.getDay(), preWeight));
				chart.addPointView(true);
			} else if (animation.equals(fadeOutAnimation)) {
				// 消失后初始化体重区域位置
				rlChart.setVisibility(View.INVISIBLE);
				// The weigh area slides back down only after the chart is hidden.
				rlWeigh.startAnimation(downAnimation);
			} else if (animation.equals(downAnimation)) {
				// 隐去图表区域后，体重区域恢复居中
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlWeigh.getLayoutParams();
				// Restores the centred top margin that setWidgetParams set at start.
				params.topMargin = (layoutHeight - params.height) / 2;
				rlWeigh.setLayoutParams(params);

				// 隐藏变化提示
				if (show_change) {
					tvChange.startAnimation(tvChangeOutAnimation);
				}

				// Returns the screen to its waiting state before scanning again.
				ivCircle.setImageResource(R.drawable.weigh_loading);
				ivCircle.startAnimation(rotateAnimation);
				// 恢复默认页面
				tvResult.setVisibility(View.INVISIBLE);
				tvKg.setVisibility(View.INVISIBLE);
				tvNote.setVisibility(View.VISIBLE);

				// 开启蓝牙扫描，重新称重
				bluetoothAdapter.startLeScan(mCallback);
			}
		}
	};
	
	/**
	 * Turns Bluetooth on in the background, waits for it, then starts scanning or reports failure.
	 */
	private AsyncTask<String, Void, Void> openBleTask = new AsyncTask<String, Void, Void>() {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tvNote.setText("正在开启蓝牙...");
			ivCircle.setImageResource(R.drawable.weigh_done);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			if(!bluetoothAdapter.isEnabled()){// 再次判断蓝牙是否开启
				bluetoothAdapter.enable();// 开启
			}
			
			// At most 40 checks 200 ms apart, so it waits up to about 8 seconds.
			for(int i=0;i<40;i++){// 8秒超时
				if(bluetoothAdapter.isEnabled()){
					break;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			DialogMrg.getInstance().dismiss();
			
			// The adapter state is checked again, because the wait can end without Bluetooth
			// turning on.
			if(bluetoothAdapter.isEnabled()){// 再次判断蓝牙是否开启
				tvNote.setText("请站上秤");
				// 开启蓝牙扫描
				bluetoothAdapter.startLeScan(mCallback);
				// 更换ui让用户知道正在等待
				ivCircle.setImageResource(R.drawable.weigh_loading);
				ivCircle.startAnimation(rotateAnimation);
			}else{
				showToast("蓝牙开启失败，请重新打开蓝牙");
				tvNote.setText("请重新打开蓝牙");
			}
		}
	};
	// ------------------------------------------------------------------------------------------------

	
	/**-----------------mask相关，start----------------*/
	private void initMaskLayout(){
		// Mask views are looked up and placed only when one of the two first-run flags is set.
		boolean firstEnter = UserInfoMrg.getInstance().getAppInfo().isFirstEnterPregnantWeigh();
		boolean firstEntrance = UserInfoMrg.getInstance().getAppInfo().isFirstShowEntranceTip();
		
		if(firstEnter || firstEntrance){
			rlMask = findViewById(R.id.rlMask);
			rlMask.setOnClickListener(this);
			vPwArea = findViewById(R.id.vPwArea);
			RelativeLayout.LayoutParams vPwAreaParams = (RelativeLayout.LayoutParams) vPwArea.getLayoutParams();
			// The highlight sits below the weigh area's height, for layoutHeight 1600 that is 600
			// px, plus the chart's top padding and 55.5 dp.
			vPwAreaParams.topMargin = layoutHeight * (WIDTH_SCALE + 2 * PADDING_SCALE) / ALL + chart.getChartPaddingTop() + AndroidUtil.dpToPx(55.5, this);
			vPwArea.setLayoutParams(vPwAreaParams);
			vPwXaxis = findViewById(R.id.vPwXaxis);
			RelativeLayout.LayoutParams vPwXaxisParams = (RelativeLayout.LayoutParams) vPwXaxis.getLayoutParams();
			// The x-axis highlight is raised by the chart's bottom padding plus 30 dp.
			vPwXaxisParams.bottomMargin = chart.getChartPaddingBottom() + AndroidUtil.dpToPx(30, this);
			vPwXaxis.setLayoutParams(vPwXaxisParams);
			vPwYaxis = findViewById(R.id.vPwYaxis);
			RelativeLayout.LayoutParams vPwYaxisParams = (RelativeLayout.LayoutParams) vPwYaxis.getLayoutParams();
			// The y-axis highlight starts 20 dp below the weigh area.
			vPwYaxisParams.topMargin = layoutHeight * (WIDTH_SCALE + 2 * PADDING_SCALE) / ALL + AndroidUtil.dpToPx(20, this);
			vPwYaxis.setLayoutParams(vPwYaxisParams);
			
			ivMaskEntrance = findViewById(R.id.ivMaskEntrance);
			vNoteOfEntrance = findViewById(R.id.vNoteOfEntrance);
		}
	}
	/**-----------------mask相关，end----------------*/
	
	@Override
	protected void onPause() {
		// The result dialog is closed when the screen pauses; it is reopened only through
		// showResultDialog.
		if(resultDialog != null){
			resultDialog.dismiss();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The scan is stopped only where it could have started, API 18 and up.
		if (Build.VERSION.SDK_INT >= 18) {
			// 关闭蓝牙扫描
			bluetoothAdapter.stopLeScan(mCallback);
		}

		ivCircle.clearAnimation();

		// The sound player is stopped and released here because it is not used after the screen is
		// destroyed.
		mPlayer.stop();
		mPlayer.release();
	}

	/**
	 * The handler holds the activity through a weak reference, so delayed scan messages do not
	 * keep a destroyed screen alive.
	 */
	private static class MyHandler extends Handler {

		private final WeakReference<WeighActivity> mActivity;

		public MyHandler(WeighActivity activity) {
			mActivity = new WeakReference<WeighActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			// If the activity has been collected, the message is dropped.
			WeighActivity activity = mActivity.get();
			if (activity != null) {
				activity.handleMsg(msg);
			}
		}
	}
}

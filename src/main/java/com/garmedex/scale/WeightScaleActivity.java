/*
 * Reads a body weight broadcast by a Bluetooth LE scale, shows it with animations, saves it to a
 * server and charts the saved history as full-height pages of one vertical scroller. The LE scan
 * callback takes readings from advertisement bytes and posts them to a main-thread handler. The
 * handler shows each changing reading and, on a final one, calls a finishing method chosen by user
 * type. For the mother-and-baby type the mother's reading comes first, and the baby's weight is a
 * later combined reading minus it. Saving posts the displayed values, stores them locally as the
 * baseline for the next change, and reloads charts and lists through AsyncTasks; for two of the
 * types it then shares screenshots to a feed. The type, the weighing flag, the page index and the
 * loading flags are state shared by the tasks, click handlers and touch snapping, all on the main
 * thread.
 */
package com.garmedex.scale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.adapter.ScaleListAdapter;
import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.AppInfoMrg;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.AppInfo;
import com.garmedex.scale.model.Baby;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.PhotoInfo;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.model.ScaleInfo;
import com.garmedex.scale.model.Weight;
import com.garmedex.scale.recorder.SoundPlayer;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DateUtil;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.tools.FloatUtil;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.PostFeedUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.BabyPointAndLineView;
import com.garmedex.scale.widget.BabyTrendChart;
import com.garmedex.scale.widget.NormalWeightChart;
import com.garmedex.scale.widget.RTPullListView;
import com.garmedex.scale.widget.RTPullListView.OnRefreshListener;
import com.garmedex.scale.widget.RTPullListView.OnScrollStopAndEndListener;
import com.garmedex.scale.widget.RecordScrollView;
import com.garmedex.scale.widget.Y_LineBabyTrendChart;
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
 * The activity is its own click, touch, pull-refresh and scroll-end listener, so one onClick
 * switch serves most buttons and the main list's refresh and paging callbacks land in onRefresh
 * and onEndAndStopScroll; the mother's list uses its own anonymous listeners instead.
 */
@SuppressLint("SimpleDateFormat")
public class WeightScaleActivity extends BaseActivity implements OnClickListener, OnTouchListener,
		OnRefreshListener, OnScrollStopAndEndListener {

	/**
	 * Read from the intent extra in initView, defaulting to true; when false the weighing page is
	 * hidden and no Bluetooth scan starts, leaving only the chart pages.
	 */
	private boolean scaleFlag; // true: need to scale false:no need
	/**
	 * Copied from the logged-in user's scale info in initView; almost every layout, request and
	 * label branch below switches on it, and in several branches any value other than 0 and 1
	 * takes the mother-and-baby path.
	 */
	private int type; // 0:成人 1:孕妇 2:妈妈和宝宝
	/**
	 * Number of full-height pages stacked in the scroll view: 4 when weighing with type 2, 2 for
	 * other weighing or for type 2 charts only, and 1 for charts of types 0 and 1; onTouch and the
	 * arrow buttons pick their snapping rules from it.
	 */
	private int num_of_page = 2;
	/**
	 * Zero-based index of the page last snapped to. It must be updated with every smoothScrollTo
	 * call, because setLlScrollBtnVisible and the arrow handlers decide from it, not from the real
	 * scroll position.
	 */
	private int page = 0;

	private TextView tvTitle;

	private RelativeLayout rlScalePage, rlWeighting, rlRecord;
	private RecordScrollView scroll;
	private View llScrollBtn;
	private ImageButton ibButtonDown, ibButtonUp;
	/**
	 * Height of one page in pixels; every page, the weighing circle and the snapping thresholds
	 * are sized from it, so it must be set before the layout parameters in initView.
	 */
	private int heightOfPage = 0;
	private BluetoothAdapter bluetoothAdapter;
	private Animation scaleBigAnimation, scaleSmallAnimation, resultNoteInAnimation, resultNoteOutAnimation,
			rotateAnimation, upTranAnimation, downTranAnimation, bmiInAnimation, bmiOutAnimation, tvChangeInAnimation,
			tvChangeOutAnimation;
	private Button btReScale, btSaveData;
	/**
	 * Shared by GetChartDataTask and GetFirstListTask, which both fill weightList;
	 * onEndAndStopScroll checks it so reaching the end of the list does not start a second load
	 * while one is running.
	 */
	private boolean isLoading;
	/**
	 * True when a stored previous weight exists, so a change figure was computed; it decides
	 * whether tvChange fades in after the end animation, fades out on re-scale and is copied into
	 * the shared screenshot.
	 */
	private boolean show_change;
	/**
	 * Last final reading in kilograms. For type 2 it holds the mother's weight, which
	 * motherAndBabyWeightDone subtracts from the combined reading; after a successful save it is
	 * stored as the baseline for the next change figure.
	 */
	private float preWeight = 0f;
	private TextView tvUpScale, tvResult, tvResultNote, tvKg, tvBMI, tvChange;
	private ImageView ivWeighting;

	private RTPullListView listView;
	private ImageButton ibNavInfo;
	private RelativeLayout rlNavInfo, rlMask;
	private TextView tvChart, tvList;
	private View llWeightList;
	/**
	 * isRefresh marks a pull-to-refresh load whose spinner must be closed when the task ends;
	 * hasLoadAll is set once a page returns fewer than 20 rows and stops further end-of-list loads
	 * until onRefresh clears it.
	 */
	private boolean isRefresh, hasLoadAll;
	private List<Weight> weightList = new ArrayList<Weight>();
	/**
	 * Created with the activity, so it runs on the main looper; the scan callback posts readings
	 * here so that views are only touched on the main thread.
	 */
	private final MyHandler mHandler = new MyHandler(this);
	private View footerView, pmFooterView;
	private RelativeLayout rlChart, rlBetweenDate, rlBottomView, rlShot;

	/**
	 * One-based page number for the next list request; a task clears weightList when it loads page
	 * 1 and increments this after each successful load, and onRefresh resets it to 1.
	 */
	private int list_page = 1;

	private TextView tvPage2Result, tvPage2Change;
	/**
	 * Baby's weight in kilograms, derived as the combined reading minus the mother's;
	 * UploadWeightTask stores it as the next baseline only when it is above zero.
	 */
	private float preBabyWeight;

	private TextView tvTime;
	private NormalWeightChart weightChart, bmiChart;

	private BroadcastReceiver receiver;

	// 宝宝曲线页
	private RelativeLayout rlRootOfBaby;
	private BabyTrendChart babyTrendChart;
	private BabyPointAndLineView babyPointAndLineView;

	// 妈妈的体重页
	private TextView tvMTime;
	private NormalWeightChart motherChart;

	/**
	 * False while the mother-and-baby flow waits for the mother's own reading; motherWeightDone
	 * sets it true two seconds after that reading, so the callback routes the next final reading
	 * to motherAndBabyWeightDone. Re-scale sets it back to false.
	 */
	private boolean isMotherAndBaby;

	// 分享临时参数
	private TextView tvResult0, tvChange0, tvConclusion0;

	private RTPullListView pmListView;
	private List<Weight> pmDataList = new ArrayList<Weight>();
	private ScaleListAdapter pmAdapter;
	/**
	 * State for the mother's list, kept apart from the main list's flags so the two lists page and
	 * refresh independently.
	 */
	private boolean pmIsLoading, pmIsRefresh, pmHasLoadAll;
	/**
	 * Next one-based page of the mother's list to request; its pull-to-refresh resets it to 1.
	 */
	private int pmPage = 1;

	/**
	 * startScale turns true on the first changing reading and false when a weighing finishes, so a
	 * final reading only completes a weighing after a changing reading came before it. init is set
	 * once scanning has started, so a later Bluetooth-on broadcast does not start it again.
	 */
	private boolean startScale, init;

	/**
	 * Codes sent from the scan callback to handleMsg; codes 3 and 4 are used only by type 2, whose
	 * weighing takes two steps.
	 */
	public static final int MSG_SHOW_WEIGHT = 0;
	public static final int MSG_DONE_WEIGHT = 1;
	public static final int MSG_NO_CHANGE = 2;
	public static final int MSG_DONE_MOTHER_WEIGHT = 3;
	public static final int MSG_DONE_BABY_WEIGHT = 4;
	private ScaleListAdapter adapter;
	/**
	 * Plays the end-of-weighing sound when the user opted in; stopped and released in onDestroy.
	 */
	private SoundPlayer mPlayer;

	private int baby_position = 0;

	/**
	 * Receives every LE advertisement while scanning. It acts only on devices whose name contains
	 * the scale's name, stops the scan at once and hands the raw advertisement bytes to mHandler;
	 * scanning resumes only when the handler or a follow-up step starts it again, so each handled
	 * advertisement yields one message.
	 */
	private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// getName() is checked for null first because an advertising device may carry no name.
			if (device.getName() != null && device.getName().contains("FAMI-SCALE")) {
				int three = scanRecord[25];
				// Byte 6 of the advertisement is the value tested below: 3 marks a reading the
				// code treats as final, any other value a reading still changing.
				int stable_num = scanRecord[6];
				System.out.println("stable_num = " + stable_num);
				String three_2 = Integer.toBinaryString(three);
				if (three_2.length() >= 7) {
					if (three_2.length() == 7) {
						three_2.charAt(0);
					} else {
						three_2.charAt(1);
					}
				}

				// Stopping here keeps later advertisements from queueing more messages before this
				// one is handled.
				bluetoothAdapter.stopLeScan(callback);
				if (stable_num == 3) {

					// A final value with no changing reading before it, such as the scale still
					// broadcasting the last finished weight, is ignored and scanning is simply
					// restarted.
					if (!startScale) {
						mHandler.sendEmptyMessageDelayed(MSG_NO_CHANGE, 50);
					} else {
						Message msg = new Message();
						// Type 2 weighs in two steps, so the final reading goes to the mother step
						// or, once isMotherAndBaby is set, to the combined mother-and-baby step.
						if(type == 2){
							if(!isMotherAndBaby){
								msg.what = MSG_DONE_MOTHER_WEIGHT;
							}else{
								msg.what = MSG_DONE_BABY_WEIGHT;
							}
						}else{
							msg.what = MSG_DONE_WEIGHT;
						}
						msg.obj = scanRecord;
						mHandler.sendMessageDelayed(msg, 50);
					}

				} else {
					// Any changing reading arms startScale so that the next final reading
					// completes the weighing; the handler shows this value and resumes scanning.
					startScale = true;
					Message msg = new Message();
					msg.what = MSG_SHOW_WEIGHT;
					msg.obj = scanRecord;
					mHandler.sendMessageDelayed(msg, 50);
				}

			}

		}
	};

	@Override
	public void initView() {
		// The mode and user type are read first, because page count, titles and visibility below
		// all depend on them.
		setContentView(R.layout.activity_weight_scale);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setTypeface(getTypeface());

		scaleFlag = getIntent().getBooleanExtra("scaleFlag", true);
		type = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType();

		// Example: weighing with type 2 gives four pages, the first titled as the baby's result;
		// charts only with type 2 give two pages titled as the baby's trend; types 0 and 1 without
		// weighing give a single page.
		if (scaleFlag) {// 需要拿体重
			if (type == 2) {
				num_of_page = 4;
				tvTitle.setText("宝宝称重结果");
			} else {
				num_of_page = 2;
			}

		} else {// 不需要拿体重
			if (type == 2) {// 体重趋势图
				num_of_page = 2;
				tvTitle.setText("宝宝体重趋势图");
			} else {
				num_of_page = 1;
			}
		}

		// The 45.5dp is taken off on top of the bar height; with a 1920px screen, a 50px bar and a
		// density of 2 (91px) each page is 1920 - 50 - 91 = 1779 pixels.
		heightOfPage = CONSTANTS.SCREEN_HEIGHT - CONSTANTS.BAR_HEIGHT - AndroidUtil.dpToPx(45.5, getContext());

		findViewById(R.id.ibBack).setOnClickListener(this);
		tvResult = (TextView) findViewById(R.id.tvResult);
		tvKg = (TextView) findViewById(R.id.tvKg);
		tvUpScale = (TextView) findViewById(R.id.tvUpScale);

		btReScale = (Button) findViewById(R.id.btReScale);
		btReScale.setTypeface(getTypeface());
		btReScale.setOnClickListener(this);
		btSaveData = (Button) findViewById(R.id.btSaveData);
		btSaveData.setTypeface(getTypeface());
		btSaveData.setOnClickListener(this);

		// 0 页
		rlWeighting = (RelativeLayout) findViewById(R.id.rlWeighting);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlWeighting.getLayoutParams();
		// The weighing block is the circle (28/80 of a page) plus 80dp for the text below it,
		// placed two fifths of the way down the space left over. Example: a 1600px page at density
		// 2 gives height 560 + 160 = 720 and top margin (1600 - 720) * 2 / 5 = 352.
		params.height = heightOfPage * 28 / 80 + AndroidUtil.dpToPx(80.0, this);
		params.topMargin = (heightOfPage - params.height) * 2 / 5;
		rlWeighting.setLayoutParams(params);

		tvResultNote = (TextView) findViewById(R.id.tvResultNote);
		if (type == 2) {
			tvResultNote.setText("宝宝的体重在正常范围");
			tvUpScale.setText("请妈妈先站上秤");
		} else {
			tvResultNote.setText("您的体重在正常范围");
			tvUpScale.setText("请站上称");
		}

		// Circle diameter, reused for the circle container and for placing the change label beside
		// it.
		final int circle_w = heightOfPage * 28 / 80;
		ivWeighting = (ImageView) findViewById(R.id.ivWeighting);
		RelativeLayout rlParentOfCircle = (RelativeLayout) findViewById(R.id.rlParentOfCircle);
		RelativeLayout.LayoutParams circleParams = (RelativeLayout.LayoutParams) rlParentOfCircle.getLayoutParams();
		circleParams.height = circle_w;
		circleParams.width = circle_w;
		rlParentOfCircle.setLayoutParams(circleParams);

		tvChange = (TextView) findViewById(R.id.tvChange);
		RelativeLayout.LayoutParams changeParams = (RelativeLayout.LayoutParams) tvChange.getLayoutParams();
		// Puts the change label 15dp above the circle's centre line and starting 35dp left of the
		// circle's right edge, which holds as long as the circle is centred horizontally on the
		// screen.
		changeParams.topMargin = circle_w / 2 - AndroidUtil.dpToPx(15.0, this);
		changeParams.leftMargin = circle_w / 2 + CONSTANTS.SCREEN_WIDTH / 2 - AndroidUtil.dpToPx(35.0, this);
		tvChange.setLayoutParams(changeParams);
		tvChange.setTypeface(getTypeface());

		rlRecord = (RelativeLayout) findViewById(R.id.rlRecord);
		LinearLayout.LayoutParams recordParams = (LinearLayout.LayoutParams) rlRecord.getLayoutParams();
		recordParams.height = heightOfPage;
		rlRecord.setLayoutParams(recordParams);

		rlScalePage = (RelativeLayout) findViewById(R.id.rlScalePage);
		LinearLayout.LayoutParams scalePageParams = (LinearLayout.LayoutParams) rlScalePage.getLayoutParams();
		scalePageParams.height = heightOfPage;
		rlScalePage.setLayoutParams(scalePageParams);
		// Without weighing the scale page leaves the layout, so the record page becomes the first
		// page at scroll position 0.
		if (!scaleFlag) {
			rlScalePage.setVisibility(View.GONE);
		}

		scroll = (RecordScrollView) findViewById(R.id.scroll);
		scroll.setOnTouchListener(this);

		// 1 页
		tvChart = (TextView) findViewById(R.id.tvChart);
		tvChart.setSelected(true);
		tvChart.setOnClickListener(this);

		tvList = (TextView) findViewById(R.id.tvList);
		tvList.setOnClickListener(this);

		// The main list is registered with the scroll view here; for type 2, onClick later
		// detaches it while the chart tab is shown and attaches it again for the list tab.
		listView = (RTPullListView) findViewById(R.id.listView);
		adapter = new ScaleListAdapter(this, weightList);
		listView.setAdapter(adapter);
		listView.setonRefreshListener(this);
		listView.setOnScrollStopAndEndListener(this);
		scroll.setListView(listView);

		rlBottomView = (RelativeLayout) findViewById(R.id.rlBottomView);
		// Hidden until the end-of-weighing animation fades it in.
		rlBottomView.setVisibility(View.INVISIBLE);

		findViewById(R.id.ibWeightToRecord).setOnClickListener(this);

		LinearLayout llScalePage2 = (LinearLayout) findViewById(R.id.llScalePage2);
		LinearLayout.LayoutParams page2Params = (LinearLayout.LayoutParams) llScalePage2.getLayoutParams();
		page2Params.height = heightOfPage;
		llScalePage2.setLayoutParams(page2Params);
		// The mother's result page exists only in the two-step weighing mode; elsewhere it is
		// removed so page offsets stay multiples of heightOfPage.
		if (scaleFlag && type == 2) {
			llScalePage2.setVisibility(View.VISIBLE);
		} else {
			llScalePage2.setVisibility(View.GONE);
		}
		tvPage2Result = (TextView) findViewById(R.id.tvPage2Result);
		tvPage2Change = (TextView) findViewById(R.id.tvPage2Change);
		// Shown only after the mother's reading, and only if an earlier mother weight was saved.
		tvPage2Change.setVisibility(View.INVISIBLE);
		findViewById(R.id.ibPage2ToPage3).setOnClickListener(this);

		rlChart = (RelativeLayout) findViewById(R.id.rlChart);
		llWeightList = findViewById(R.id.llWeightList);

		// One footer view per list. It is added to its list only while the last page returned a
		// full 20 rows.
		footerView = getLayoutInflater().inflate(R.layout.item_footer, null);
		pmFooterView = getLayoutInflater().inflate(R.layout.item_footer, null);
		initshotWeighResult();

	}

	@Override
	public void changeFont() {
		// Besides fonts, this sets the list column headings by type and builds the type-specific
		// charts, so it needs the views found in initView, such as rlChart, tvChart and
		// tvResultNote, to be set already.
		tvChart.setTypeface(getTypeface());
		tvList.setTypeface(getTypeface());

		((TextView) findViewById(R.id.tvDataSource)).setTypeface(getTypeface());

		// 修改“孕周 孕期 宝宝体重”字体
		TextView tvItemPregnantWeek = (TextView) findViewById(R.id.tvItemPregnantWeek);
		tvItemPregnantWeek.setTypeface(getTypeface());
		TextView tvItemWeight = (TextView) findViewById(R.id.tvItemWeight);
		tvItemWeight.setTypeface(getTypeface());

		// Column headings: type 0 shows BMI and weight, type 1 pregnancy week and weight, and any
		// other type hides the first column and lists the baby's weight.
		if (type == 0) {
			tvItemPregnantWeek.setTypeface(getTypeface());
			tvItemPregnantWeek.setText("BMI指数");
			tvItemWeight.setText("体重");
		} else if (type == 1) {
			tvItemPregnantWeek.setText("怀孕周期");
			tvItemWeight.setText("孕期体重");
		} else {
			tvItemPregnantWeek.setVisibility(View.GONE);
			tvItemWeight.setText("宝宝体重");
		}

		((TextView) findViewById(R.id.tvItemDate)).setTypeface(getTypeface());
		((TextView) findViewById(R.id.tvItemState)).setTypeface(getTypeface());

		tvResultNote.setTypeface(getTypeface());
		tvResult.setTypeface(getTypeface());
		tvKg.setTypeface(getTypeface());
		tvUpScale.setTypeface(getTypeface());
		tvPage2Result.setTypeface(getTypeface());
		tvPage2Change.setTypeface(getTypeface());

		UIUtil.setTypeface(R.id.tvPage2ResultNote, getContext());
		UIUtil.setTypeface(R.id.tvPage2Kg, getContext());

		rlBetweenDate = (RelativeLayout) findViewById(R.id.rlBetweenDate);

		// Type 0 gets weight and BMI charts with a week/month bar, type 2 gets the baby trend
		// chart plus an extra mother page appended below, and other types hide the date bar.
		if (type == 0) {
			initNormalChart();
		} else if (type == 2) {
			initBabyChart();
			initMotherChartLayout();
		} else {
			rlBetweenDate.setVisibility(View.GONE);
			scrollChartToToday();
		}
		initNavInfoLayout();
		initScrollBtn();

	}

	private void scrollChartToToday() {

	}

	@Override
	public void initData() {

		// Type 2 fetches the baby's points for the trend chart here; the other types fill their
		// charts from the date-range loads started while the charts are built.
		if (type == 2) {
			runTask(new GetChartDataTask(), "");
		}

		listView.goLoading();

		tvBMI = (TextView) findViewById(R.id.tvBMI);
		tvBMI.setTypeface(getTypeface());

		// Shifts of 27dp up and back, used on type 0 to lift the weight text and make room for the
		// BMI line; both keep their end position because fillAfter is set.
		upTranAnimation = new TranslateAnimation(0, 0, 0, 0 - AndroidUtil.dpToPx(27.0, this));
		upTranAnimation.setDuration(250);
		upTranAnimation.setFillAfter(true);
		downTranAnimation = new TranslateAnimation(0, 0, 0 - AndroidUtil.dpToPx(27.0, this), 0);
		downTranAnimation.setDuration(250);
		downTranAnimation.setFillAfter(true);
		bmiInAnimation = new AlphaAnimation(0, 1);
		bmiInAnimation.setDuration(200);
		bmiInAnimation.setFillAfter(true);
		bmiOutAnimation = new AlphaAnimation(1, 0);
		bmiOutAnimation.setDuration(200);
		bmiOutAnimation.setFillAfter(true);

		// The reading stays hidden until showWeight receives the first value; until then the
		// prompt to step on the scale is shown.
		tvResult.setVisibility(View.INVISIBLE);
		tvKg.setVisibility(View.INVISIBLE);
		tvBMI.setVisibility(View.INVISIBLE);
		tvUpScale.setVisibility(View.VISIBLE);
		// Bluetooth setup, and with it the animations the weighing handlers and re-scale use,
		// happens only in weighing mode.
		if (scaleFlag) {
			initBLE();

		}

	}

	/**
	 * Drives the end-of-weighing sequence: grow, then shrink, then fade in the change and the
	 * note. The fade-out started by re-scale hides them again. tvResultNote and rlBottomView run
	 * the same animation objects, which are matched here by identity.
	 */
	private Animation.AnimationListener animationListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The grow animation is followed by the shrink animation, whose end starts the fade-in
			// of the change label, the note and the bottom buttons.
			if (animation.equals(scaleBigAnimation)) {// 从大到小
				ivWeighting.startAnimation(scaleSmallAnimation);
			} else if (animation.equals(scaleSmallAnimation)) {
				if (show_change) {
					tvChange.startAnimation(tvChangeInAnimation);
				}
				tvResultNote.startAnimation(resultNoteInAnimation);
				rlBottomView.startAnimation(resultNoteInAnimation);
			} else if (animation.equals(resultNoteInAnimation)) {// note 显示
				tvResultNote.setVisibility(View.VISIBLE);
				rlBottomView.setVisibility(View.VISIBLE);
			} else if (animation.equals(resultNoteOutAnimation)) {// note 消失
				tvResultNote.setVisibility(View.INVISIBLE);
				rlBottomView.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * 初始化蓝牙
	 */
	private void initBLE() {
		// 圈圈旋转动画
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_weighting);
		// Linear interpolation keeps the waiting ring turning at a constant speed instead of
		// easing in and out.
		rotateAnimation.setInterpolator(new LinearInterpolator());
		// 称重完成动画（变大）
		scaleBigAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_weightdone_big);
		scaleBigAnimation.setAnimationListener(animationListener);
		// 称重完成动画（变小）
		scaleSmallAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_weightdone_small);
		scaleSmallAnimation.setAnimationListener(animationListener);
		tvChangeInAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_change_weight_in);
		tvChangeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_change_weight_out);
		resultNoteInAnimation = new AlphaAnimation(0, 1);
		resultNoteInAnimation.setDuration(500);
		resultNoteInAnimation.setAnimationListener(animationListener);
		resultNoteOutAnimation = new AlphaAnimation(1, 0);
		resultNoteOutAnimation.setDuration(500);
		resultNoteOutAnimation.setAnimationListener(animationListener);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		mPlayer = new SoundPlayer();

		// LE scanning needs API level 18, and LE hardware support is checked next; either failure
		// closes the screen. If Bluetooth is merely off, the user is asked to turn it on and
		// weighing starts from onActivityResult.
		if (Build.VERSION.SDK_INT < 18) {
			ToastUtil.show("很遗憾，您的手机系统版本过低！");
			finishThisActivity();
		} else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			ToastUtil.show("很遗憾，您的手机不支持蓝牙4.0！");
			finishThisActivity();
		} else if (!bluetoothAdapter.isEnabled()) {

			DialogMrg.getInstance().showConfirmDialog(this, "检测到您未开启蓝牙", true, "去开启",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intentBtEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							final int REQUEST_ENABLE_BT = 1;
							startActivityForResult(intentBtEnabled, REQUEST_ENABLE_BT);
						}

					}, "取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishThisActivity();
						}
					});
			// While the dialog is up the ring shows the done image and the prompt asks for
			// Bluetooth to be turned on; startToWeigh replaces both.
			tvUpScale.setText("请您先开启蓝牙");
			ivWeighting.setImageResource(R.drawable.weigh_done);
		} else {// 可以使用
			startToWeigh();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the enable-Bluetooth request is started from this screen, so any OK result starts
		// weighing and any other result closes the screen; the request code is not checked.
		if (resultCode == Activity.RESULT_OK) {
			startToWeigh();
		} else {
			finishThisActivity();
		}
	}

	@SuppressWarnings("deprecation")
	private void register() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				if (state == BluetoothAdapter.STATE_ON) {
					if (!init) {
						startToWeigh();
					}
				}

			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(receiver, filter);
	}

	/**
	 * Starts the LE scan and the waiting ring, sets the prompt for the user type and closes any
	 * open dialog. On the very first weighing it also asks whether to play a sound at the end,
	 * keeping the answer both in memory and in the stored app info.
	 */
	private void startToWeigh() {

		// Set before scanning so the Bluetooth-on broadcast handler does not start a second scan.
		init = true;

		bluetoothAdapter.startLeScan(callback);
		ivWeighting.startAnimation(rotateAnimation);
		ivWeighting.setImageResource(R.drawable.weigh_loading);
		if (type == 2) {
			tvUpScale.setText("请妈妈先站上秤");
		} else {
			tvUpScale.setText("请站上秤");
		}
		DialogMrg.getInstance().dismiss();

		final AppInfo appInfo = UserInfoMrg.getInstance().getAppInfo();
		// The flag is cleared before the dialog is shown, so the question is asked once even if it
		// is dismissed without an answer.
		if (appInfo.isFirstWeigh()) {
			AppInfoMrg.put(this, "first_weigh", false);
			appInfo.setFirstWeigh(false);
			DialogMrg.getInstance().showConfirmDialog(this, "是否需要在称重结束时，发出提示音？", true, "提示",
					new DialogInterface.OnClickListener() {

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

	/**
	 * Runs on the main thread through MyHandler; msg.obj carries the advertisement bytes for every
	 * code except MSG_NO_CHANGE, where it is null and unused.
	 */
	private void handleMsg(Message msg) {
		byte[] data = (byte[]) msg.obj;
		switch (msg.what) {

		case MSG_SHOW_WEIGHT:// 0 展示体重
			showWeight(data);
			// Scanning resumes after each changing reading so the next advertisement can be read;
			// final readings leave it stopped.
			bluetoothAdapter.startLeScan(callback);
			break;
		case MSG_DONE_WEIGHT:// 1 称重结束（总体）
			weightDone(data);
			break;
		case MSG_NO_CHANGE:// 2 秤上重量无显示
			bluetoothAdapter.startLeScan(callback);
			break;
		case MSG_DONE_MOTHER_WEIGHT:// 3 妈妈称重结束
			motherWeightDone(data);
			break;
		case MSG_DONE_BABY_WEIGHT:// 4 宝宝称重结束
			motherAndBabyWeightDone(data);
			break;
		}
	}

	/**
	 * Finishes a single-person weighing. It shows the result and compares it with the stored
	 * previous weight. It then adds a BMI band or the server's analysis, keeps the result for a
	 * save, and plays the end animation and sound.
	 */
	private void weightDone(byte[] scanRecord) {
		startScale = false;
		float result = showWeight(scanRecord);

		// The change is measured against the weight stored by the last successful save, which
		// reads as 0 when none exists; in that case show_change stays false and the change label
		// is not animated in.
		float last_weight = AppInfoMrg.get(this, "last_weight_of_normal", 0f);
		setChangeText(tvChange, result - last_weight);

		ScaleInfo info = UserInfoMrg.getInstance().getLoginInfo().getScale_info();
		if (info.getType() == 0) {
			// getHeight() is scaled by 1/1000 before squaring. Example: 1700 gives 1.7, and 65 kg
			// gives 65 / 2.89 = 22.49, which falls in the band from 18.5 up to 25.
			float height_m = info.getHeight() / 1000f;
			float BMI = result / (height_m * height_m);
			String text = "";
			if (BMI < 18.5f) {
				text = "偏瘦";
			} else if (BMI >= 18.5f && BMI < 25f) {
				text = "正常";
			} else if (BMI >= 25.0f && BMI < 30.0f) {
				text = "偏重";
			} else {
				text = "肥胖";
			}
			tvBMI.setText("BMI: " + FloatUtil.get1PointFloatStr(BMI));
			tvResultNote.setText("您当前的体重：" + text);
		} else if (info.getType() == 1) {
			// Type 1 has no local rule; the server's analysis text replaces the note when
			// GetWeightAnalysisResultTask returns.
			runTask(new GetWeightAnalysisResultTask(), result + "");
		}
		bluetoothAdapter.stopLeScan(callback);
		if (last_weight == 0f) {
			show_change = false;
		} else {
			show_change = true;
		}
		// Kept so that a later save stores this value as the next baseline.
		preWeight = result;
		ivWeighting.clearAnimation();
		ivWeighting.setImageResource(R.drawable.weigh_done);
		// Starts the grow, shrink and fade-in chain driven by animationListener.
		ivWeighting.startAnimation(scaleBigAnimation);

		// Only type 0 shows a BMI line, so only then is the weight text lifted, with the BMI
		// fading in 200ms after the lift starts.
		if (type == 0) {
			tvResult.startAnimation(upTranAnimation);
			tvKg.startAnimation(upTranAnimation);
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					tvBMI.startAnimation(bmiInAnimation);
				}
			}, 200);
		}

		if (UserInfoMrg.getInstance().getAppInfo().isWeighDoneSoundTip()) {// 判断是否开启称重完成提示音
			mPlayer.playResSound(this, R.raw.illuminate);
		}

	}

	/**
	 * 妈妈称重结束
	 */
	private void motherWeightDone(byte[] scanRecord) {
		// Finishes the first step of the two-step weighing: shows the mother's weight on the
		// mother page and its change against the stored mother weight, then after two seconds
		// resets the weighing page and scans again for the combined reading.
		startScale = false;
		float result = showWeight(scanRecord);
		tvPage2Result.setText(FloatUtil.get2PointFloatStr(result));
		// A stored value of 0 means no earlier save, so the change label stays hidden.
		float last_weight = AppInfoMrg.get(this, "last_mother_weight_of_hasbaby", 0f);
		if (last_weight == 0f) {
			tvPage2Change.setVisibility(View.INVISIBLE);
		} else {
			tvPage2Change.setVisibility(View.VISIBLE);
			setChangeText(tvPage2Change, result - last_weight);
		}
		preWeight = result;
		bluetoothAdapter.stopLeScan(callback);

		// The delay leaves the mother's value on screen for a moment; being posted on mHandler, it
		// is dropped with the other pending work in onDestroy.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				isMotherAndBaby = true;
				tvResult.setVisibility(View.INVISIBLE);
				tvResult.setText("0.0");
				tvKg.setVisibility(View.GONE);
				tvUpScale.setText("请妈妈抱着宝宝站上秤");
				tvUpScale.setVisibility(View.VISIBLE);
				bluetoothAdapter.startLeScan(callback);
			}
		}, 2000);

		if (UserInfoMrg.getInstance().getAppInfo().isWeighDoneSoundTip()) {// 判断是否开启称重完成提示音
			mPlayer.playResSound(this, R.raw.illuminate);
		}

	}

	/**
	 * Formats the difference to two decimals: exactly "0.00" is shown as no change, a string with
	 * a minus sign is shown as it is with kg, and anything else gets a leading plus sign.
	 */
	private void setChangeText(TextView tv, float changeNumber) {
		String offsetStr = FloatUtil.get2PointFloatStr(changeNumber);
		if (offsetStr.equals("0.00")) {
			tv.setText("无变化");
		} else if (offsetStr.contains("-")) {
			tv.setText(offsetStr + "kg");
		} else {
			tv.setText("+" + offsetStr + "kg");
		}

	}

	/**
	 * Finishes the second step: the reading is mother plus baby, so the baby's weight is the
	 * reading minus preWeight, the mother's value from the first step. Example: 70.50 combined
	 * minus 62.00 gives 8.50 kg; against a stored baby weight of 8.00 the change is +0.50kg.
	 */
	private void motherAndBabyWeightDone(byte[] scanRecord) {
		startScale = false;
		float result = showWeight(scanRecord);
		// Replaces the combined value that showWeight just displayed with the baby's weight;
		// UploadWeightTask later reads this text back as the baby's weight.
		tvResult.setText(FloatUtil.get2PointFloatStr(result - preWeight));
		float last_weight = AppInfoMrg.get(this, "last_baby_weight", 0f);
		float offset = result - preWeight - last_weight;
		if (last_weight == 0f) {
			show_change = false;
		} else {
			show_change = true;
			setChangeText(tvChange, offset);
		}
		preBabyWeight = result - preWeight;
		// A zero or negative difference is shown as a data problem, and a save does not store it as
		// the baby's last weight. The analysis request below is still sent with it.
		if (preBabyWeight <= 0) {
			if (!isFinishing()) {
				DialogMrg.getInstance().showMessageDialog(this, "体重数据好像有点问题哦", "( ⊙ _ ⊙ )", null);
			}
		}
		bluetoothAdapter.stopLeScan(callback);
		ivWeighting.clearAnimation();
		ivWeighting.setImageResource(R.drawable.weigh_done);
		ivWeighting.startAnimation(scaleBigAnimation);

		// The baby's weight is passed as a string and parsed back to a float inside the task.
		runTask(new GetWeightAnalysisResultTask(), preBabyWeight + "");

		if (UserInfoMrg.getInstance().getAppInfo().isWeighDoneSoundTip()) {// 判断是否开启称重完成提示音
			mPlayer.playResSound(this, R.raw.illuminate);
		}

	}

	/**
	 * Bytes 7 and 8 are joined as hex digits and divided by 100. toHexString of a negative byte
	 * gives eight digits, so only the last two are kept; the low byte is padded to two digits,
	 * while the high byte needs no padding because it leads. Example: 0x1A and 0x0B give "1a0b" =
	 * 6667, shown as 66.67.
	 */
	private float showWeight(byte[] scanRecord) {
		float result = 0;
		String strHigh = Integer.toHexString(scanRecord[7]);
		String strLow = Integer.toHexString(scanRecord[8]);
		int length1 = strHigh.length();
		if (length1 > 2) {
			strHigh = strHigh.charAt(length1 - 2) + "" + strHigh.charAt(length1 - 1);
		}
		int length2 = strLow.length();
		if (length2 > 2) {
			strLow = strLow.charAt(length2 - 2) + "" + strLow.charAt(length2 - 1);
		}
		if (length2 < 2) {
			strLow = "0" + strLow;
		}
		System.out.println("十六进制结果：" + strHigh + strLow);
		try {
			int num = Integer.parseInt(strHigh + strLow, 16);
			result = num / 100f;
			// The first reading of a weighing swaps the prompt for the value and its unit.
			if (tvResult.getVisibility() != View.VISIBLE) {
				tvResult.setVisibility(View.VISIBLE);
				tvKg.setVisibility(View.VISIBLE);
				tvUpScale.setVisibility(View.INVISIBLE);
			}
			tvResult.setText(FloatUtil.getN_PointString(result, 2));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Static and holding the activity only through a weak reference, so queued scan messages keep
	 * the handler alive but not the activity; once the activity is gone, messages are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<WeightScaleActivity> mActivity;

		public MyHandler(WeightScaleActivity activity) {
			mActivity = new WeakReference<WeightScaleActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			WeightScaleActivity activity = mActivity.get();
			if (activity != null) {
				activity.handleMsg(msg);
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btReScale:
			// Re-scale undoes the end state: clears the lift and BMI animations, hides the value,
			// restarts the scan and ring, and fades out the change and note. The save button is
			// enabled again, since a save disables it.
			tvResult.clearAnimation();
			tvKg.clearAnimation();
			tvBMI.clearAnimation();
			tvResult.setVisibility(View.INVISIBLE);
			tvKg.setVisibility(View.INVISIBLE);
			tvUpScale.setVisibility(View.VISIBLE);
			tvResult.setText("0.0");
			bluetoothAdapter.startLeScan(callback);
			ivWeighting.setImageResource(R.drawable.weigh_loading);
			ivWeighting.startAnimation(rotateAnimation);
			if (show_change) {
				tvChange.startAnimation(tvChangeOutAnimation);
			}
			tvResultNote.startAnimation(resultNoteOutAnimation);
			if (type == 2) {
				// Type 2 starts over from the mother's step.
				isMotherAndBaby = false;
				tvUpScale.setText("请妈妈站上称");
			} else {
				tvUpScale.setText("请站上秤");
			}
			btSaveData.setClickable(true);
			btSaveData.setBackground(getResources().getDrawable(R.drawable.bg_corner_red_solid));
			break;
		case R.id.btSaveData:
			// Stays disabled until re-scale, so one reading is saved only once.
			btSaveData.setClickable(false);
			btSaveData.setBackground(getResources().getDrawable(R.drawable.bg_corner_light_red_solid));
			runTask(new UploadWeightTask(), "");
			break;
		case R.id.ibBack:
			finishThisActivity();
			break;
		case R.id.tvChart:// 点击表图
			if (!tvChart.isSelected()) {
				tvChart.setSelected(true);
				tvList.setSelected(false);
				llWeightList.setVisibility(View.GONE);
				rlChart.setVisibility(View.VISIBLE);
				if (type == 2) {
					// For type 2 the list is detached from the scroll view while the chart is
					// shown and attached again when the list tab is chosen.
					scroll.setListView(null);
					ibNavInfo.setVisibility(View.VISIBLE);
				} else {
					rlBetweenDate.setVisibility(View.VISIBLE);
				}

			}

			break;
		case R.id.tvList:// 点击列表
			if (!tvList.isSelected()) {
				tvList.setSelected(true);
				tvChart.setSelected(false);
				llWeightList.setVisibility(View.VISIBLE);
				rlChart.setVisibility(View.GONE);
				if (type == 2) {
					scroll.setListView(listView);
					ibNavInfo.setVisibility(View.INVISIBLE);
				} else {
					rlBetweenDate.setVisibility(View.GONE);
				}
			}

			break;
		case R.id.ibNavInfo:
			rlMask.setVisibility(View.VISIBLE);
			rlNavInfo.setVisibility(View.VISIBLE);
			break;
		case R.id.ibWeightToRecord:
			// Moves from the weighing page to the record page; page is updated with it because the
			// arrow logic reads it.
			scroll.smoothScrollTo(0, heightOfPage);
			page = 1;
			setLlScrollBtnVisible();
			break;
		case R.id.ibPage2ToPage3:
			// Skips from the mother's result page to the baby trend page, two pages from the top.
			scroll.smoothScrollTo(0, heightOfPage * 2);
			tvTitle.setText("宝宝体重趋势图");
			page = 2;
			setLlScrollBtnVisible();

			break;

		case R.id.ibButtonUp:// 点击向上
			buttonUpOnClick();

			break;
		case R.id.ibButtonDown:// 点击向下
			buttonDownOnClick();
			break;

		case R.id.rlMask:
			if (type == 2) {
				// On the first visit to the baby chart, a tap on the mask swaps the info panel for
				// a scroll hint and clears the first-visit flag; the next tap hides both mask and
				// hint.
				final View view = findViewById(R.id.vBabyScrollTip);
				if (UserInfoMrg.getInstance().getAppInfo().isFirstEnterBabyChart()) {
					UserInfoMrg.getInstance().getAppInfo().setFirstEnterBabyChart(false);
					AppInfoMrg.put(getContext(), "first_enter_baby_chart_page", false);
					view.setVisibility(View.VISIBLE);
					rlNavInfo.setVisibility(View.GONE);
				} else {
					rlMask.setVisibility(View.GONE);
					view.setVisibility(View.GONE);
				}
			} else {
				rlMask.setVisibility(View.GONE);
			}
			break;

		case R.id.motherChart:
			motherChart.hideAllPointNumber();
			break;
		case R.id.weightChart:
			weightChart.hideAllPointNumber();
			break;
		case R.id.bmiChart:
			bmiChart.hideAllPointNumber();
			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// LE scanning exists from API 18, and the adapter stays null when Bluetooth was never set
		// up, as in chart-only mode.
		if (bluetoothAdapter != null && Build.VERSION.SDK_INT >= 18) {
			bluetoothAdapter.stopLeScan(callback);
		}
		// Drops pending readings and the mother's next step, which would start scanning again.
		mHandler.removeCallbacksAndMessages(null);

		// Set only when register() has run.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		view.performClick();
		if (view.equals(scroll)) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Returning false below leaves the scroll view to handle every event itself; the
				// snap is posted so it uses the scroll position after the view has processed the
				// finger lift.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						int y = scroll.getRecordY();

						// Four-page mode snaps relative to the page the gesture started from, with
						// a band of one eighth of a page around each boundary. Example: with 800px
						// pages and page 0, y below 100 stays, 100 to 899 goes to page 1, 900 to
						// 1699 to page 2 and anything further to page 3.
						if (num_of_page == 4) {
							if (page == 0) {
								if (y < heightOfPage / 8) {
									scroll.smoothScrollTo(0, 0);
									tvTitle.setText("宝宝称重结果");
									page = 0;
								} else if (y >= heightOfPage / 8 && y < heightOfPage + heightOfPage / 8) {
									scroll.smoothScrollTo(0, heightOfPage);
									tvTitle.setText("妈妈称重结果");
									page = 1;
								} else if (y >= heightOfPage + heightOfPage / 8
										&& y < heightOfPage * 2 + heightOfPage / 8) {
									scroll.smoothScrollTo(0, heightOfPage * 2);
									tvTitle.setText("宝宝体重趋势图");
									page = 2;
								} else {
									scroll.smoothScrollTo(0, heightOfPage * 3);
									tvTitle.setText("妈妈体重趋势图");
									page = 3;
								}
							} else if (page == 1) {
								// From page 1 with 800px pages, y below 700 returns to page 0, 700
								// to 899 stays and 900 or more moves on to page 2.
								if (y < heightOfPage - heightOfPage / 8) {
									scroll.smoothScrollTo(0, 0);
									tvTitle.setText("宝宝称重结果");
									page = 0;
								} else if (y >= heightOfPage - heightOfPage / 8
										&& y < heightOfPage + heightOfPage / 8) {
									scroll.smoothScrollTo(0, heightOfPage);
									tvTitle.setText("妈妈称重结果");
									page = 1;
								} else if (y >= heightOfPage + heightOfPage / 8) {
									scroll.smoothScrollTo(0, heightOfPage * 2);
									page = 2;
									tvTitle.setText("宝宝体重趋势图");
								}
							} else if (page == 2) {
								if (y < heightOfPage * 2 - heightOfPage / 8) {
									scroll.smoothScrollTo(0, heightOfPage);
									tvTitle.setText("妈妈称重结果");
									page = 1;
								} else if (y >= heightOfPage * 2 - heightOfPage / 8
										&& y < heightOfPage * 2 + heightOfPage / 8) {
									scroll.smoothScrollTo(0, heightOfPage * 2);
									tvTitle.setText("宝宝体重趋势图");
									page = 2;
								} else {
									scroll.smoothScrollTo(0, heightOfPage * 3);
									tvTitle.setText("妈妈体重趋势图");
									page = 3;
								}
							} else {
								// From the last page any distance is accepted: with 800px pages, y
								// above 2300 stays, above 1500 up to 2300 goes to page 2, 700 to
								// 1500 to page 1 and anything less to page 0.
								if (y > heightOfPage * 3 - heightOfPage / 8) {
									scroll.smoothScrollTo(0, heightOfPage * 3);
									tvTitle.setText("妈妈体重趋势图");
									page = 3;
								} else if (y > (heightOfPage * 2 - heightOfPage / 8)
										&& y <= (heightOfPage * 3 - heightOfPage / 8)) {
									scroll.smoothScrollTo(0, heightOfPage * 2);
									tvTitle.setText("宝宝体重趋势图");
									page = 2;
								} else if (y >= (heightOfPage - heightOfPage / 8)
										&& y <= (heightOfPage * 2 - heightOfPage / 8)) {
									scroll.smoothScrollTo(0, heightOfPage);
									tvTitle.setText("妈妈称重结果");
									page = 1;
								} else {
									scroll.smoothScrollTo(0, 0);
									tvTitle.setText("宝宝称重结果");
									page = 0;
								}
							}
						} else {
							// Two-page mode: leaving page 0 needs one eighth of a page of travel,
							// and leaving page 1 needs the position to drop below seven eighths;
							// otherwise the scroll springs back.
							if (page == 0) {
								if (y >= heightOfPage / 8) {
									scroll.smoothScrollTo(0, heightOfPage);
									page = 1;
									setTvTitle(page);
								} else {
									scroll.smoothScrollTo(0, 0);
								}
							} else {
								if (y < heightOfPage / 8 * 7) {
									scroll.smoothScrollTo(0, 0);
									page = 0;
									setTvTitle(page);
								} else {
									scroll.smoothScrollTo(0, heightOfPage);
								}
							}
						}
						setLlScrollBtnVisible();
					}
				});
			}
		} else if (view.equals(listView)) {
		}

		return false;
	}

	/**
	 * Titles change here only for the chart-only type 2 layout, whose two pages are the baby and
	 * mother trends.
	 */
	private void setTvTitle(int page) {
		if (!scaleFlag && type == 2) {
			if (page == 0) {
				tvTitle.setText("宝宝体重趋势图");
			} else {
				tvTitle.setText("妈妈体重趋势图");
			}
		}
	}

	/**
	 * Builds a GetWeightList request for the current type; callers pass the newest-per-day flag,
	 * the baby position flag and the paging values.
	 */
	private Respond getRespond(int get_newest_for_everyday, int babyPosition, int page, int perpage) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", type + "");
		map.put("baby_position", babyPosition + "");
		map.put("page", page + "");
		map.put("perpage", perpage + "");
		map.put("get_newest_for_everyday", get_newest_for_everyday + "");
		map.put("service", "Device_Scale.GetWeightList");
		return UrlFormat.post(map, true, true);
	}

	/**
	 * 更新妈妈图表
	 */
	private void updateMotherChart() {
		// Resets the mother chart to the current week and reloads it with the save flag, so the
		// task shares the result once the chart is drawn.
		TimeModel timeModel = getInitDate("week", System.currentTimeMillis());
		tvMTime.setText(new StringBuilder().append(timeModel.startTimeShowText).append(" - ")
				.append(timeModel.endTimeShowText));
		tvMTime.setTag(timeModel.startTime);
		runTask(new GetWeightList2DateTask(GetWeightList2DateTask.POSTPARTUM_NUM, true), timeModel.startTimeText,
				timeModel.endTimeText);
	}

	/**
	 * Replaces the chart area with the weight and BMI charts, wires the week/month tabs and the
	 * left/right arrows, sizes the two charts to share the page and loads the current week. The
	 * time label's tag holds the range start in milliseconds, and the arrows step from it.
	 */
	private void initNormalChart() {
		View view = getLayoutInflater().inflate(R.layout.normal_chart, null);
		rlChart.removeAllViews();
		rlChart.addView(view, new RelativeLayout.LayoutParams(-1, -1));

		RelativeLayout rlBetweenDate = (RelativeLayout) findViewById(R.id.rlBetweenDate);
		rlBetweenDate.setVisibility(View.VISIBLE);
		final TextView tvWeek = (TextView) findViewById(R.id.tvWeek);
		final View lineOfWeek = findViewById(R.id.lineOfWeek);
		final TextView tvMonth = (TextView) findViewById(R.id.tvMonth);
		final View lineOfMonth = findViewById(R.id.lineOfMonth);
		tvWeek.setTypeface(getTypeface());
		tvWeek.setSelected(true);
		lineOfWeek.setVisibility(View.VISIBLE);
		tvWeek.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!v.isSelected()) {
					tvWeek.setSelected(true);
					lineOfWeek.setVisibility(View.VISIBLE);
					tvWeek.setTextColor(getResources().getColor(R.color.red_txt));
					tvMonth.setSelected(false);
					lineOfMonth.setVisibility(View.INVISIBLE);
					tvMonth.setTextColor(getResources().getColor(R.color.gray_30));

					weightChart.reset();
					bmiChart.reset();
					initWeekTime(false);
				}

			}
		});
		tvMonth.setTypeface(getTypeface());
		tvMonth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!v.isSelected()) {
					tvWeek.setSelected(false);
					lineOfWeek.setVisibility(View.INVISIBLE);
					tvWeek.setTextColor(getResources().getColor(R.color.gray_30));
					tvMonth.setSelected(true);
					lineOfMonth.setVisibility(View.VISIBLE);
					tvMonth.setTextColor(getResources().getColor(R.color.red_txt));

					weightChart.reset();
					bmiChart.reset();
					initMonthTime();
				}

			}
		});
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvTime.setTypeface(getTypeface());

		findViewById(R.id.ibLeft).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tvWeek.isSelected()) {
					// The tag stays null until a range has been set, so arrow taps before then are
					// ignored.
					if (tvTime.getTag() != null)
						handleWeekTimeInMs((Long) tvTime.getTag(), "left");
				} else if (tvMonth.isSelected()) {
					if (tvTime.getTag() != null)
						handleMonthTimeInMs((Long) tvTime.getTag(), "left");
				}
			}
		});
		findViewById(R.id.ibRight).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tvWeek.isSelected()) {
					if (tvTime.getTag() != null)
						handleWeekTimeInMs((Long) tvTime.getTag(), "right");
				} else if (tvMonth.isSelected()) {
					if (tvTime.getTag() != null)
						handleMonthTimeInMs((Long) tvTime.getTag(), "right");
				}
			}
		});

		// The page less 105dp is split between the two charts. Example: a 1600px page at density 2
		// gives (1600 - 210) / 2 = 695px each.
		int chartHeight = (heightOfPage - AndroidUtil.dpToPx(105.0, getContext())) / 2;
		weightChart = (NormalWeightChart) view.findViewById(R.id.weightChart);
		weightChart.setOnClickListener(this);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) weightChart.getLayoutParams();
		params.height = chartHeight;
		weightChart.setLayoutParams(params);
		weightChart.setHeight(chartHeight);

		bmiChart = (NormalWeightChart) view.findViewById(R.id.bmiChart);
		bmiChart.setOnClickListener(this);
		RelativeLayout.LayoutParams bmiParams = (RelativeLayout.LayoutParams) bmiChart.getLayoutParams();
		bmiParams.height = chartHeight;
		bmiChart.setLayoutParams(bmiParams);
		bmiChart.setHeight(chartHeight);

		initWeekTime(false);
	}

	@SuppressLint("SimpleDateFormat")
	private void handleWeekTimeInMs(long startWeekTime, final String direction) {
		// Steps the shown week by seven days from the stored start and shows the start to the
		// start plus six days. Example: a start on the 10th gives the 3rd to the 9th for "left"
		// and the 17th to the 23rd for "right"; any direction other than "left" moves forward.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		if (direction.equals("left")) {
			calendar.setTimeInMillis(startWeekTime - DateUtil.TIME_A_WEEK);
		} else {
			calendar.setTimeInMillis(startWeekTime + DateUtil.TIME_A_WEEK);
		}
		tvTime.setTag(calendar.getTimeInMillis());
		String start = format.format(calendar.getTime());
		String startWeekDate = new StringBuilder().append(calendar.get(Calendar.MONTH) + 1).append("月")
				.append(calendar.get(Calendar.DAY_OF_MONTH)).append("日").toString();

		calendar.setTimeInMillis(calendar.getTimeInMillis() + DateUtil.TIME_A_DAY * 6L);
		String end = format.format(calendar.getTime());
		String endWeekDate = new StringBuilder().append(calendar.get(Calendar.MONTH) + 1).append("月")
				.append(calendar.get(Calendar.DAY_OF_MONTH)).append("日").toString();
		tvTime.setText(startWeekDate + " - " + endWeekDate);
		runTask(new GetWeightList2DateTask(), start, end);
	}

	@SuppressWarnings("unused")
	@SuppressLint("SimpleDateFormat")
	private void initWeekTime(boolean shot) {
		// Computes the current Sunday-to-Saturday week, since DAY_OF_WEEK counts Sunday as 1.
		// Example: on a Wednesday (4) the start is 3 days back and the end 3 days ahead. The start
		// keeps the current time of day, and its millis become the tag the arrows step from.
		Calendar calendar = Calendar.getInstance();
		long time = System.currentTimeMillis();

		calendar.setTimeInMillis(time);
		int week_num = calendar.get(Calendar.DAY_OF_WEEK);
		calendar.setTimeInMillis(time - (week_num - 1) * DateUtil.TIME_A_DAY);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String start = format.format(calendar.getTime());

		tvTime.setTag(calendar.getTimeInMillis());
		String startWeekDate = new StringBuilder().append(calendar.get(Calendar.MONTH) + 1).append("月")
				.append(calendar.get(Calendar.DAY_OF_MONTH)).append("日").toString();

		calendar.setTimeInMillis(time + (7 - week_num) * DateUtil.TIME_A_DAY);
		String end = format.format(calendar.getTime());
		String endWeekDate = new StringBuilder().append(calendar.get(Calendar.MONTH) + 1).append("月")
				.append(calendar.get(Calendar.DAY_OF_MONTH)).append("日").toString();
		tvTime.setText(startWeekDate + " - " + endWeekDate);
		// who 0 makes the task use the baby_position field; shot is its save flag, so true shares
		// the result after the charts are drawn.
		runTask(new GetWeightList2DateTask(0, shot), start, end);

		weightChart.setType(NormalWeightChart.TYPE.WEIGHT_OF_WEEK);
		bmiChart.setType(NormalWeightChart.TYPE.BMI_OF_WEEK);
	}

	@SuppressLint("SimpleDateFormat")
	private void handleMonthTimeInMs(long startMonthTime, final String direction) {
		// Moves to the first day of the previous or next month, wrapping the year at January and
		// December, then ends the range on that month's last day. Example: December with "right"
		// gives the 1st to the 31st of January of the next year.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		calendar.setTimeInMillis(startMonthTime);
		int month = calendar.get(Calendar.MONTH);

		if (direction.equals("left")) {
			if (month == 0) {
				calendar.set(calendar.get(Calendar.YEAR) - 1, 11, 1);
			} else {
				calendar.set(calendar.get(Calendar.YEAR), month - 1, 1);
			}
		} else {
			if (month == 11) {
				calendar.set(calendar.get(Calendar.YEAR) + 1, 0, 1);
			} else {
				calendar.set(calendar.get(Calendar.YEAR), month + 1, 1);
			}
		}

		tvTime.setTag(calendar.getTimeInMillis());
		String start = format.format(calendar.getTime());
		String startWeekDate = new StringBuilder().append(calendar.get(Calendar.MONTH) + 1).append("月")
				.append(calendar.get(Calendar.DAY_OF_MONTH)).append("日").toString();

		int maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.DAY_OF_MONTH, maxDayOfMonth);
		String end = format.format(calendar.getTime());
		String endWeekDate = new StringBuilder().append(calendar.get(Calendar.MONTH) + 1).append("月")
				.append(maxDayOfMonth).append("日").toString();
		tvTime.setText(startWeekDate + " - " + endWeekDate);
		runTask(new GetWeightList2DateTask(), start, end);
	}

	/**
	 * Shows the current month, stores its first day as the tag, and puts both charts in month mode
	 * with the month's day count.
	 */
	private void initMonthTime() {
		Calendar calendar = Calendar.getInstance();
		long time = System.currentTimeMillis();

		calendar.setTimeInMillis(time);
		int month = calendar.get(Calendar.MONTH);
		int maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		String dateStr = new StringBuilder().append(month + 1).append("月1日").append(" - ").append(month + 1)
				.append("月").append(maxDayOfMonth).append("日").toString();
		tvTime.setText(dateStr);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		tvTime.setTag(calendar.getTimeInMillis());

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String start = format.format(calendar.getTime());

		calendar.set(Calendar.DAY_OF_MONTH, maxDayOfMonth);
		String end = format.format(calendar.getTime());
		runTask(new GetWeightList2DateTask(), start, end);

		weightChart.setType(NormalWeightChart.TYPE.WEIGHT_OF_MONTH);
		weightChart.setMaxDayOfMonth(maxDayOfMonth);
		weightChart.invalidate();
		bmiChart.setType(NormalWeightChart.TYPE.BMI_OF_MONTH);
		bmiChart.setMaxDayOfMonth(maxDayOfMonth);
		bmiChart.invalidate();
	}

	/**
	 * 通过当前查询的开始时间获取上一页/下一页的查询日期区间
	 * 
	 * @param type
	 *            week 周 month 月
	 * @param isLast
	 *            true 上一页 false 下一页
	 */
	private TimeModel getLastOrNextDate(long nowStartTime, String type, boolean isLast) {
		// Week mode shifts the start by seven days and ends six days later; month mode moves to
		// the first and last day of the neighbouring month, wrapping the year. Unlike the type 0
		// arrows, this only returns the range and leaves loading to the caller.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Calendar calendar = Calendar.getInstance();
		TimeModel model = new TimeModel();
		if (type.equals("week")) {
			if (isLast) {// 找上周
				model.startTime = nowStartTime - DateUtil.TIME_A_WEEK;
			} else {// 找下周
				model.startTime = nowStartTime + DateUtil.TIME_A_WEEK;
			}
			model.endTime = model.startTime + DateUtil.TIME_A_DAY * 6L;
			calendar.setTimeInMillis(model.startTime);
			model.startTimeText = format.format(calendar.getTime());
			model.startTimeShowText = new StringBuilder().append(calendar.get(Calendar.MONTH) + 1).append("月")
					.append(calendar.get(Calendar.DAY_OF_MONTH)).append("日").toString();
			calendar.setTimeInMillis(model.endTime);
			model.endTimeText = format.format(calendar.getTime());
			model.endTimeShowText = new StringBuilder().append(calendar.get(Calendar.MONTH) + 1).append("月")
					.append(calendar.get(Calendar.DAY_OF_MONTH)).append("日").toString();

		} else {

			calendar.setTimeInMillis(nowStartTime);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			if (isLast) {
				if (month == 0) {
					calendar.set(year - 1, 11, 1);
				} else {
					calendar.set(year, month - 1, 1);
				}
			} else {
				if (month == 11) {
					calendar.set(year + 1, 0, 1);
				} else {
					calendar.set(year, month + 1, 1);
				}
			}

			model.startTime = calendar.getTimeInMillis();
			model.startTimeText = format.format(calendar.getTime());
			model.startTimeShowText = new StringBuilder().append(calendar.get(Calendar.MONTH) + 1).append("月")
					.append(calendar.get(Calendar.DAY_OF_MONTH)).append("日").toString();

			int maxDaysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			calendar.set(Calendar.DAY_OF_MONTH, maxDaysOfMonth);
			model.endTime = calendar.getTimeInMillis();
			model.endTimeText = format.format(calendar.getTime());
			model.endTimeShowText = new StringBuilder().append(calendar.get(Calendar.MONTH) + 1).append("月")
					.append(calendar.get(Calendar.DAY_OF_MONTH)).append("日").toString();
		}

		return model;
	}

	/**
	 * Builds the baby trend chart: its width is the cell width times 60, a today marker sits at
	 * the baby's age in days scaled so 365 days span that width, and the horizontal scroller is
	 * moved to put the marker mid-screen. It expects at least one baby in the scale info.
	 */
	private void initBabyChart() {

		View view = View.inflate(getContext(), R.layout.baby_chart_layout, null);
		rlRootOfBaby = (RelativeLayout) view.findViewById(R.id.rlRootOfBaby);
		TextView tvWeightNote = (TextView) view.findViewById(R.id.tvWeightNote);
		tvWeightNote.setTypeface(getTypeface());

		int height = heightOfPage - AndroidUtil.dpToPx(150.0, getContext());
		babyTrendChart = (BabyTrendChart) view.findViewById(R.id.babyChart);
		babyTrendChart.initCell(height);
		LinearLayout.LayoutParams babyParams = (LinearLayout.LayoutParams) babyTrendChart.getLayoutParams();
		babyParams.width = babyTrendChart.getCellWidth() * 12 * 5;
		babyTrendChart.setLayoutParams(babyParams);
		babyTrendChart.readyToDraw();

		View todayView = View.inflate(WeightScaleActivity.this, R.layout.baby_today_line, null);
		((TextView) todayView.findViewById(R.id.tvToday)).setTypeface(getTypeface());

		// The birthday is stored in seconds; it is turned into milliseconds and cut to its date.
		long birthday = (UserInfoMrg.getInstance().getLoginInfo().getScale_info().getBabys().get(0).getBirthday()) * 1000L;
		birthday = DateUtil.getOnlyDate(birthday);
		long current = System.currentTimeMillis();
		// Days since birth, both taken at their date only; adding half a day before dividing
		// rounds to the nearest day, so a 23-hour daylight-saving day still counts as one.
		int disDays = (int) ((DateUtil.getOnlyDate(current) - birthday + DateUtil.TIME_A_DAY / 2L) / DateUtil.TIME_A_DAY);

		RelativeLayout.LayoutParams todayParams = new RelativeLayout.LayoutParams(AndroidUtil.dpToPx(41.0, this),
				babyTrendChart.getChartHeight());
		// Example: a 3600px chart and a 100-day-old baby give 3600 * 100 / 365 = 986.
		int leftMargin = babyParams.width * disDays / 365;

		View line = todayView.findViewById(R.id.vLine);
		RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) line.getLayoutParams();
		// The 41dp marker has its line centred; near either edge the line is pinned to that edge
		// of the marker instead, so the marker stays inside the chart.
		if (leftMargin < AndroidUtil.dpToPx(20.0, this)) {
			lineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			todayParams.leftMargin = leftMargin;
		} else if (leftMargin > (babyParams.width - AndroidUtil.dpToPx(20.0, this))) {
			lineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			todayParams.leftMargin = leftMargin - AndroidUtil.dpToPx(41.0, this);
		} else {
			lineParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			todayParams.leftMargin = leftMargin - AndroidUtil.dpToPx(20.5, this);
		}
		line.setLayoutParams(lineParams);
		todayParams.topMargin = AndroidUtil.dpToPx(2.0, this);
		babyTrendChart.addView(todayView, 0, todayParams);

		babyPointAndLineView = (BabyPointAndLineView) view.findViewById(R.id.vBabyPointAndLineView);
		babyPointAndLineView.setChartHeight(babyTrendChart.getChartHeight());
		babyPointAndLineView.setCellWidth(babyTrendChart.getCellWidth());

		final HorizontalScrollView hsBaby = (HorizontalScrollView) view.findViewById(R.id.hsBaby);
		// 使控件处于当前的位置
		// Scrolls so today sits mid-screen. It is delayed because the chart was only just inflated
		// and has no scroll range yet.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				hsBaby.smoothScrollTo(leftMargin - CONSTANTS.SCREEN_WIDTH / 2, 0);
			}
		}, 300);

		Y_LineBabyTrendChart y_LineBabyTrendChart = (Y_LineBabyTrendChart) view.findViewById(R.id.babyYLine);
		y_LineBabyTrendChart.readyToDraw(height);

		((TextView) view.findViewById(R.id.tvBabyMonthAge)).setTypeface(getTypeface());
		((TextView) view.findViewById(R.id.tvWeightKg)).setTypeface(getTypeface());

		rlChart.removeAllViews();
		rlChart.addView(view, new RelativeLayout.LayoutParams(-1, -1));

		TextView tvBabyDataSource = (TextView) view.findViewById(R.id.tvBabyDataSource);
		tvBabyDataSource.setTypeface(getTypeface());

		rlBetweenDate.setVisibility(View.GONE);
	}

	/**
	 * 获取当前周或当前月的查询日期区间
	 * 
	 * @param type
	 *            week 当前周 month 当前月
	 * @param time
	 *            时间
	 */
	private TimeModel getInitDate(String type, long time) {
		// Returns the current Sunday-to-Saturday week, or the current month, around time. Any
		// exception is printed and yields a model with zero times and empty texts.
		TimeModel model = new TimeModel();

		try {

			Calendar calendar = Calendar.getInstance();
			Baby baby = new Baby();
			if (UserInfoMrg.getInstance().getLoginInfo().getScale_info().getBabys().size() > 0) {
				baby = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getBabys().get(0);
			}
			long bornTime = baby.getBirthday() * 1000L;

			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

			calendar.setTimeInMillis(bornTime);
			String bornString = format.format(calendar.getTime());
			format.parse(bornString).getTime();

			calendar.setTimeInMillis(time);
			String currentString = format.format(calendar.getTime());
			// Formatting to a day and parsing back drops the time of day, so the ranges start at
			// midnight.
			final long currentDayTime = format.parse(currentString).getTime();

			calendar.setTimeInMillis(currentDayTime);

			if (type.equals("week")) {

				int week_num = calendar.get(Calendar.DAY_OF_WEEK);
				calendar.setTimeInMillis(currentDayTime - (week_num - 1) * DateUtil.TIME_A_DAY);

				model.startTime = calendar.getTimeInMillis();
				model.startTimeText = format.format(calendar.getTime());
				model.startTimeShowText = new StringBuilder().append(calendar.get(Calendar.MONTH) + 1).append("月")
						.append(calendar.get(Calendar.DAY_OF_MONTH)).append("日").toString();

				calendar.setTimeInMillis(currentDayTime + (7 - week_num) * DateUtil.TIME_A_DAY);
				model.endTime = calendar.getTimeInMillis();
				model.endTimeText = format.format(calendar.getTime());
				model.endTimeShowText = new StringBuilder().append(calendar.get(Calendar.MONTH) + 1).append("月")
						.append(calendar.get(Calendar.DAY_OF_MONTH)).append("日").toString();

			} else {

				int month = calendar.get(Calendar.MONTH);
				calendar.set(calendar.get(Calendar.YEAR), month, 1);
				model.startTime = calendar.getTimeInMillis();
				model.startTimeText = format.format(calendar.getTime());
				model.startTimeShowText = new StringBuilder().append(month + 1).append("月").append("1日").toString();

				int maxDaysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				calendar.set(Calendar.DAY_OF_MONTH, maxDaysOfMonth);
				model.endTime = calendar.getTimeInMillis();
				model.endTimeText = format.format(calendar.getTime());
				model.endTimeShowText = new StringBuilder().append(month + 1).append("月").append(maxDaysOfMonth)
						.append("日").toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * startTime and endTime are milliseconds; the Text fields are yyyyMMdd strings for requests
	 * and the ShowText fields the month-day labels shown between the arrows.
	 */
	private class TimeModel {
		private long startTime, endTime;
		private String startTimeText = "", endTimeText = "", startTimeShowText = "", endTimeShowText = "";
	}

	/**
	 * Appends the mother's chart page below the existing pages, wires its own chart/list tabs,
	 * week/month tabs and arrows, sets up the mother's paged list and loads the current week. Its
	 * tabs and arrows work on tvMTime's tag the same way the type 0 bar works on tvTime's.
	 */
	private void initMotherChartLayout() {
		LinearLayout llScaleRoot = (LinearLayout) findViewById(R.id.llScaleRoot);
		View motherView = View.inflate(this, R.layout.mother_chart_layout, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, heightOfPage);
		llScaleRoot.addView(motherView, params);

		final LinearLayout llMWeightList = (LinearLayout) motherView.findViewById(R.id.llMWeightList);
		llMWeightList.setVisibility(View.GONE);
		// This local is the mother page's own date bar, not the field of the same name.
		final RelativeLayout rlBetweenDate = (RelativeLayout) motherView.findViewById(R.id.rlBetweenDate);
		UIUtil.setTypeface(R.id.tvMItemDate, this);
		UIUtil.setTypeface(R.id.tvMItemState, this);
		UIUtil.setTypeface(R.id.tvMItemWeight, this);
		tvMTime = (TextView) motherView.findViewById(R.id.tvMTime);
		final TextView tvMChart = (TextView) motherView.findViewById(R.id.tvMChart);
		final TextView tvMList = (TextView) motherView.findViewById(R.id.tvMList);

		tvMChart.setSelected(true);
		tvMChart.setTypeface(getTypeface());
		tvMChart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!v.isSelected()) {
					v.setSelected(true);
					tvMList.setSelected(false);
					llMWeightList.setVisibility(View.GONE);
					motherChart.setVisibility(View.VISIBLE);
					rlBetweenDate.setVisibility(View.VISIBLE);
				}

			}
		});

		tvMList.setSelected(false);
		tvMList.setTypeface(getTypeface());
		tvMList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!v.isSelected()) {
					v.setSelected(true);
					tvMChart.setSelected(false);
					llMWeightList.setVisibility(View.VISIBLE);
					motherChart.setVisibility(View.GONE);
					rlBetweenDate.setVisibility(View.GONE);

				}

			}
		});

		final TextView tvMWeek = (TextView) motherView.findViewById(R.id.tvMWeek);
		tvMWeek.setSelected(true);
		tvMWeek.setTypeface(getTypeface());
		final TextView tvMMonth = (TextView) motherView.findViewById(R.id.tvMMonth);
		tvMMonth.setTypeface(getTypeface());
		final View mLineOfWeek = motherView.findViewById(R.id.mLineOfWeek);
		mLineOfWeek.setVisibility(View.VISIBLE);
		final View mLineOfMonth = motherView.findViewById(R.id.mLineOfMonth);
		mLineOfMonth.setVisibility(View.INVISIBLE);

		tvMWeek.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!v.isSelected()) {
					tvMWeek.setSelected(true);
					tvMWeek.setTextColor(getResources().getColor(R.color.red_txt));
					tvMMonth.setSelected(false);
					tvMMonth.setTextColor(getResources().getColor(R.color.gray_30));

					mLineOfWeek.setVisibility(View.VISIBLE);
					mLineOfMonth.setVisibility(View.INVISIBLE);

					TimeModel timeModel = getInitDate("week", System.currentTimeMillis());
					tvMTime.setText(new StringBuilder().append(timeModel.startTimeShowText).append(" - ")
							.append(timeModel.endTimeShowText));
					tvMTime.setTag(timeModel.startTime);

					motherChart.setType(NormalWeightChart.TYPE.WEIGHT_OF_WEEK);
					runTask(new GetWeightList2DateTask(GetWeightList2DateTask.POSTPARTUM_NUM), timeModel.startTimeText,
							timeModel.endTimeText);
					motherChart.reset();
				}

			}
		});
		tvMMonth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!v.isSelected()) {
					tvMMonth.setSelected(true);
					tvMMonth.setTextColor(getResources().getColor(R.color.red_txt));
					tvMWeek.setSelected(false);
					tvMWeek.setTextColor(getResources().getColor(R.color.gray_30));
					mLineOfWeek.setVisibility(View.INVISIBLE);
					mLineOfMonth.setVisibility(View.VISIBLE);

					TimeModel timeModel = getInitDate("month", System.currentTimeMillis());
					tvMTime.setText(new StringBuilder().append(timeModel.startTimeShowText).append(" - ")
							.append(timeModel.endTimeShowText));
					tvMTime.setTag(timeModel.startTime);
					motherChart.setType(NormalWeightChart.TYPE.WEIGHT_OF_MONTH);
					runTask(new GetWeightList2DateTask(GetWeightList2DateTask.POSTPARTUM_NUM), timeModel.startTimeText,
							timeModel.endTimeText);
					motherChart.reset();
				}

			}
		});

		// Shared by both arrows: the left one goes back one period and the right one forward, in
		// the unit of the selected tab.
		OnClickListener ibClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tvMTime.getTag() != null) {
					String type = "";
					if (tvMWeek.isSelected()) {
						type = "week";
					} else {
						type = "month";
					}

					boolean isLast = false;
					if (v.getId() == R.id.ibMLeft) {
						isLast = true;
					} else {
						isLast = false;
					}

					TimeModel timeModel = getLastOrNextDate((Long) tvMTime.getTag(), type, isLast);
					tvMTime.setTag(timeModel.startTime);

					tvMTime.setText(new StringBuilder().append(timeModel.startTimeShowText).append(" - ")
							.append(timeModel.endTimeShowText));
					runTask(new GetWeightList2DateTask(GetWeightList2DateTask.POSTPARTUM_NUM), timeModel.startTimeText,
							timeModel.endTimeText);
				}
			}
		};
		motherView.findViewById(R.id.ibMLeft).setOnClickListener(ibClickListener);
		motherView.findViewById(R.id.ibMRight).setOnClickListener(ibClickListener);

		tvMTime.setTypeface(getTypeface());

		// The mother's list is registered separately with the scroll view and keeps its own
		// adapter, data, page and loading flags.
		pmListView = (RTPullListView) motherView.findViewById(R.id.pmListView);
		scroll.setMotherListView(pmListView);
		pmAdapter = new ScaleListAdapter(this, pmDataList);
		pmListView.setAdapter(pmAdapter);
		pmListView.setonRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh during a load is closed at once; otherwise page 1 is requested and the
				// end-of-data flag cleared.
				if (pmIsLoading) {
					pmListView.onRefreshComplete();
				} else {
					pmIsRefresh = true;
					pmHasLoadAll = false;
					pmPage = 1;
					runTask(new GetPMWeightListTask(), "");
				}
			}
		});
		pmListView.setOnScrollStopAndEndListener(new OnScrollStopAndEndListener() {

			@Override
			public void onEndAndStopScroll() {
				if (!pmIsLoading && !pmHasLoadAll) {
					runTask(new GetPMWeightListTask(), "");
				}
			}
		});

		pmListView.goLoading();

		motherChart = (NormalWeightChart) motherView.findViewById(R.id.motherChart);
		motherChart.setOnClickListener(this);
		motherChart.setType(NormalWeightChart.TYPE.WEIGHT_OF_WEEK);
		motherChart.setMother(true);
		motherChart.setHeight(heightOfPage - AndroidUtil.dpToPx(105.0, getContext()));
		// The mother's page starts on the current week; tvMTime's tag holds its start for the
		// arrows.
		final TimeModel timeModel = getInitDate("week", System.currentTimeMillis());
		tvMTime.setText(new StringBuilder().append(timeModel.startTimeShowText).append(" - ")
				.append(timeModel.endTimeShowText));
		tvMTime.setTag(timeModel.startTime);
		runTask(new GetWeightList2DateTask(GetWeightList2DateTask.POSTPARTUM_NUM), timeModel.startTimeText,
				timeModel.endTimeText);

	}

	/**
	 * Builds share images from the screen: copies the current result into the hidden share layout,
	 * snapshots views as bitmaps, saves them as PNG files and posts them with a fixed content
	 * type. For type 2 the share layout is snapshotted twice, first with the baby's values and
	 * then refilled with the mother's, so the copying must stay in this order.
	 */
	private void postResultToFeed() {
		PostFeedUtil util = new PostFeedUtil(this);
		util.setFromScalePage(true);
		util.setFileName("");
		util.setMessage("");
		util.setGroup_ids("all");

		JSONObject object = new JSONObject();
		try {
			object.put("content_type", "18");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		util.setType_struct(object.toString());
		tvResult0.setText(tvResult.getText());
		if (!show_change) {
			tvChange0.setVisibility(View.INVISIBLE);
		} else {
			tvChange0.setText(tvChange.getText());
		}
		tvConclusion0.setText(tvResultNote.getText());
		List<Bitmap> bmList = new ArrayList<Bitmap>();
		if (type == 2) {
			Bitmap bitmap = BitmapUtil.myShot(rlShot);
			bmList.add(bitmap);
			bitmap = BitmapUtil.myShot(rlRootOfBaby);
			bmList.add(bitmap);

			// 妈妈的称重结果
			tvResult0.setText(tvPage2Result.getText());
			if (!show_change) {
				tvChange0.setVisibility(View.INVISIBLE);
			} else {
				tvChange0.setText(tvPage2Change.getText());
			}
			tvConclusion0.setText("妈妈的称重结果");
			bitmap = BitmapUtil.myShot(rlShot);
			bmList.add(bitmap);
			bitmap = BitmapUtil.myShot(motherChart);
			bmList.add(bitmap);
		} else {
			Bitmap bitmap = BitmapUtil.myShot(rlWeighting);
			bmList.add(bitmap);
			bitmap = BitmapUtil.myShot(weightChart);
			bmList.add(bitmap);
			bitmap = BitmapUtil.myShot(bmiChart);
			bmList.add(bitmap);
		}
		List<PhotoInfo> photoInfos = new ArrayList<PhotoInfo>();
		for (int i = 0; i < bmList.size(); i++) {
			// Names combine the current second with the index, so the files from one call differ.
			String fileName = new StringBuilder("scale").append(System.currentTimeMillis() / 1000L).append("_")
					.append(i).append(".png").toString();
			boolean saved = false;
			if (i == 0) {
				saved = BitmapUtil.saveBitmapToSDCard(bmList.get(i), FileUtil.SCALE_PIC_PATH, fileName, true, true);
			} else {
				saved = BitmapUtil.saveBitmapToSDCard(bmList.get(i), FileUtil.SCALE_PIC_PATH, fileName, true, false);
			}
			// Images that failed to save are left out of the post.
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

	/**
	 * Loads the weights for the current type and fills the matching list or baby chart. With the
	 * save flag and type 2, it carries the save flow on by reloading the mother chart, which then
	 * shares the result.
	 */
	@SuppressLint("SimpleDateFormat")
	private class GetChartDataTask extends AsyncTask<String, Void, Respond> {

		private boolean clickSave;

		public GetChartDataTask() {
		}

		public GetChartDataTask(boolean clickSave) {
			this.clickSave = clickSave;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}

		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("type", type + "");
			// Type 0 pages 20 at a time from list_page, type 1 asks for up to 1000 in one page,
			// and type 2 asks for up to 731 baby entries (baby position 1).
			switch (type) {
			case 0:
				map.put("baby_position", "0");
				map.put("perpage", "20");
				map.put("page", list_page + "");
				break;
			case 1:
				map.put("baby_position", "0");
				map.put("perpage", "1000");
				map.put("page", "1");
				break;
			case 2:
				map.put("baby_position", "1");
				map.put("perpage", "731");
				map.put("page", "1");
				break;
			}
			map.put("get_newest_for_everyday", "1");
			map.put("service", "Device_Scale.GetWeightList");
			return UrlFormat.post(map, true, true);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			isLoading = false;
			if (isRefresh) {
				listView.onRefreshComplete();
			}

			boolean error = true;

			ImpData impData = JsonUtil.handleRepond(result, "weights");
			if (impData.isSuccess()) {
				if (type == 2) {

					// 宝宝体重曲线
					Gson gson = new Gson();
					List<Weight> tmp = gson.fromJson(impData.getData(), new TypeToken<List<Weight>>() {
					}.getType());
					if (tmp == null) {
						tmp = new ArrayList<Weight>();
					}

					long birthday = DateUtil.getOnlyDate(UserInfoMrg.getInstance().getLoginInfo().getScale_info()
							.getBabys().get(0).getBirthday() * 1000L);
					for (int i = 0; i < tmp.size(); i++) {
						Weight weight = tmp.get(i);
						// Whole days from birth to the report date, rounded by the added half day;
						// example: 10 days and 13 hours gives 11.
						int x_coordinate = (int) ((DateUtil.getOnlyDate(weight.getReport_date() * 1000L) - birthday + DateUtil.TIME_A_DAY / 2) / DateUtil.TIME_A_DAY);
						weight.setX_coordinate(x_coordinate);

					}
					babyPointAndLineView.setList(tmp);
					babyPointAndLineView.invalidate();

					// Set only on the save path, where the mother chart reload carries on to
					// sharing.
					if (clickSave) {
						updateMotherChart();
					}

					return;
				}

				// 成人
				if (type == 0) {
					Gson gson = new Gson();
					List<Weight> tmp = gson.fromJson(impData.getData(), new TypeToken<List<Weight>>() {
					}.getType());
					if (tmp == null) {
						tmp = new ArrayList<Weight>();
					}
					// A full page of 20 means more may follow, so the footer is shown; a shorter
					// page marks everything loaded and removes it.
					if (tmp.size() >= 20) {
						if (listView.getFooterViewsCount() == 0) {
							listView.addFooterView(footerView);
						}
					} else {
						hasLoadAll = true;
						if (listView.getFooterViewsCount() == 1) {
							listView.removeFooterView(footerView);
						}
					}
					if (list_page == 1) {
						weightList.clear();
					}
					weightList.addAll(tmp);
					adapter.notifyDataSetChanged();
					list_page++;
					return;
				} else {// 孕妇
					// Type 1 reads the raw response and keeps only entries reported before the
					// expected birth date taken at midnight; error is cleared only when ret is 200
					// and code is 0.
					try {
						JSONObject object = new JSONObject(result.getData());
						if (object.getInt("ret") == 200) {
							object = object.getJSONObject("data");
							if (object.getInt("code") == 0) {
								error = false;
								JSONArray array = object.getJSONArray("weights");
								List<Weight> tempList = new ArrayList<Weight>();
								long bornTime = UserInfoMrg.getInstance().getLoginInfo().getScale_info()
										.getExpect_born_date() * 1000L;
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(bornTime);
								SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
								String bornStr = format.format(calendar.getTime());
								bornTime = format.parse(bornStr).getTime();
								for (int i = 0; i < array.length(); i++) {
									JSONObject indexObject = array.getJSONObject(i);
									Weight weight = new Weight();
									if (!indexObject.isNull("weight")) {
										weight.setWeight(indexObject.getInt("weight"));
									}
									if (!indexObject.isNull("report_date")) {
										long time = indexObject.getLong("report_date");
										// report_date is in seconds, hence the * 1000; entries on
										// or after the birth date are skipped.
										if (time * 1000 - bornTime >= 0) {
											continue;
										} else {
											weight.setReport_date(time);
										}
									}
									if (!indexObject.isNull("status")) {
										weight.setStatus(indexObject.getString("status"));
									}
									tempList.add(weight);
								}
								weightList.clear();
								weightList.addAll(tempList);
								adapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			// Types 0 and 2 return early on success, so this toast covers a failed reply for any
			// type and a failed or rejected parse for type 1.
			if (error) {
				showToast("获取体重信息列表失败");
			}

		}
	}

	/**
	 * 分页获取体重列表
	 */
	private class GetFirstListTask extends AsyncTask<String, Void, Respond> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}

		@Override
		protected Respond doInBackground(String... params) {

			// Type 2 lists the baby's entries (position 1) and other types position 0; rows come
			// 20 at a time from list_page, without the newest-per-day filter that GetChartDataTask
			// sends.
			int babyPosition = 0;
			if (type == 2) {
				babyPosition = 1;
			}
			return getRespond(0, babyPosition, list_page, 20);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			isLoading = false;
			if (isRefresh) {
				isRefresh = false;
				listView.onRefreshComplete();
			}

			ImpData impData = JsonUtil.handleRepond(result, "weights");
			if (impData.isSuccess()) {
				Gson gson = new Gson();
				List<Weight> tmp = gson.fromJson(impData.getData(), new TypeToken<List<Weight>>() {
				}.getType());
				if (tmp == null) {
					tmp = new ArrayList<Weight>();
				}
				if (tmp.size() >= 20) {
					if (listView.getFooterViewsCount() == 0) {
						listView.addFooterView(footerView);
					}

				} else {
					if (listView.getFooterViewsCount() == 1) {
						listView.removeFooterView(footerView);
					}

					hasLoadAll = true;
				}
				if (list_page == 1) {
					weightList.clear();
				}
				weightList.addAll(tmp);
				adapter.notifyDataSetChanged();
				list_page++;

			}
		}

	}

	/**
	 * 分页获取妈妈的体重列表
	 */
	private class GetPMWeightListTask extends AsyncTask<String, Void, Respond> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pmIsLoading = true;
		}

		@Override
		protected Respond doInBackground(String... params) {
			// The mother's entries, baby position 0, 20 rows per page.
			return getRespond(0, 0, pmPage, 20);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			if (pmIsRefresh) {
				pmIsRefresh = false;
				pmListView.onRefreshComplete();
			}
			pmIsLoading = false;
			ImpData impData = JsonUtil.handleRepond(result, "weights");
			if (impData.isSuccess()) {
				Gson gson = new Gson();
				List<Weight> tmp = gson.fromJson(impData.getData(), new TypeToken<List<Weight>>() {
				}.getType());
				if (tmp == null) {
					tmp = new ArrayList<Weight>();
				}
				if (tmp.size() >= 20) {
					if (pmListView.getFooterViewsCount() == 0) {
						pmListView.addFooterView(pmFooterView);
					}
				} else {
					pmHasLoadAll = true;
					if (pmListView.getFooterViewsCount() == 1) {
						pmListView.removeFooterView(pmFooterView);
					}
				}
				if (pmPage == 1) {
					pmDataList.clear();
				}
				pmDataList.addAll(tmp);
				pmAdapter.notifyDataSetChanged();
				pmPage++;
			}

		}

	}

	@Override
	public void onEndAndStopScroll() {
		// Loads the next page when the list stops at its end, unless a load is running or the last
		// page came back short.
		if (!isLoading && !hasLoadAll) {
			runTask(new GetFirstListTask(), "");
		}
	}

	@Override
	public void onRefresh() {
		if (isLoading) {
			listView.onRefreshComplete();
		}
		// Restarting at page 1 makes the task clear weightList before adding the new rows.
		list_page = 1;
		isRefresh = true;
		hasLoadAll = false;
		runTask(new GetFirstListTask(), "");
	}

	/**
	 * 初始化分享 出现的结果图
	 */
	private void initshotWeighResult() {
		// Sizes the hidden share layout like the weighing page: its circle uses the same
		// 28/80-of-a-page diameter and the change label starts 30dp left of the circle's right
		// edge.
		rlShot = (RelativeLayout) findViewById(R.id.rlShot);

		RelativeLayout rlWeigh0 = (RelativeLayout) findViewById(R.id.rlWeigh0);
		int width = heightOfPage * 28 / 80;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlWeigh0.getLayoutParams();
		params.height = width;
		rlWeigh0.setLayoutParams(params);

		ImageView ivCircle0 = (ImageView) findViewById(R.id.ivCircle0);
		RelativeLayout.LayoutParams circleParams = (RelativeLayout.LayoutParams) ivCircle0.getLayoutParams();
		circleParams.height = width;
		circleParams.width = width;
		ivCircle0.setLayoutParams(circleParams);

		tvChange0 = (TextView) findViewById(R.id.tvChange0);
		RelativeLayout.LayoutParams changeParams = (RelativeLayout.LayoutParams) tvChange0.getLayoutParams();
		changeParams.leftMargin = CONSTANTS.SCREEN_WIDTH / 2 + width / 2 - AndroidUtil.dpToPx(30.0, this);
		tvChange0.setLayoutParams(changeParams);
		tvResult0 = (TextView) findViewById(R.id.tvResult0);
		TextView tvKg0 = (TextView) findViewById(R.id.tvKg0);
		tvConclusion0 = (TextView) findViewById(R.id.tvConclusion0);

		UIUtil.setTypeface(getTypeface(), tvChange0, tvResult0, tvKg0, tvConclusion0);

	}

	/**
	 * The info button, plus the mask and info panel on the first visit, shows only for type 2
	 * charts without weighing; type 0 charts without weighing get the one-time chart tips instead;
	 * elsewhere the button is removed.
	 */
	private void initNavInfoLayout() {
		ibNavInfo = (ImageButton) findViewById(R.id.ibNavInfo);
		ibNavInfo.setOnClickListener(this);
		ibNavInfo.setVisibility(View.INVISIBLE);

		rlMask = (RelativeLayout) findViewById(R.id.rlMask);
		rlMask.setOnClickListener(this);
		rlNavInfo = (RelativeLayout) findViewById(R.id.rlNavInfo);

		if (type == 2 && !scaleFlag) {// 妈妈和宝宝
			ibNavInfo.setVisibility(View.VISIBLE);
			if (UserInfoMrg.getInstance().getAppInfo().isFirstEnterBabyChart()) {
				rlMask.setVisibility(View.VISIBLE);
				rlNavInfo.setVisibility(View.VISIBLE);
			}
		} else if (type == 0 && !scaleFlag) {// 正常人画面
			setNormalTip();

		} else {
			ibNavInfo.setVisibility(View.GONE);
		}

		UIUtil.setTypeface(getTypeface(), findViewById(R.id.tvNavInfoNote), findViewById(R.id.tv0),
				findViewById(R.id.tv1), findViewById(R.id.tv2));
	}

	/**
	 * Shows the weight and BMI tips once, clearing the flag both in memory and in storage; it
	 * needs weightChart, so it runs only after initNormalChart. The weight tip sits 150.5dp plus
	 * the chart's top padding down.
	 */
	private void setNormalTip() {
		if (UserInfoMrg.getInstance().getAppInfo().isFirstEnterNormalChart()) {
			AppInfoMrg.put(this, "first_enter_normal_chart_page", false);
			UserInfoMrg.getInstance().getAppInfo().setFirstEnterNormalChart(false);
			rlMask.setVisibility(View.VISIBLE);
			View view = findViewById(R.id.vNormalWeightTip);
			view.setVisibility(View.VISIBLE);
			int top = AndroidUtil.dpToPx(150.5, this) + weightChart.getChartPaddingTop();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			params.topMargin = top;
			view.setLayoutParams(params);

			view = findViewById(R.id.vNormalBmiTip);
			view.setVisibility(View.VISIBLE);
			params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// The BMI tip is placed half of the page less 95dp below the weight tip.
			params.topMargin = (heightOfPage - AndroidUtil.dpToPx(95.0, this)) / 2 + top;
			view.setLayoutParams(params);
		}

	}

	/**
	 * The arrows show from the start only for the chart-only type 2 layout, where page 0 disables
	 * the up arrow; elsewhere they appear once the user leaves page 0.
	 */
	private void initScrollBtn() {
		llScrollBtn = findViewById(R.id.llScollBtn);
		ibButtonDown = (ImageButton) findViewById(R.id.ibButtonDown);
		ibButtonDown.setOnClickListener(this);
		ibButtonUp = (ImageButton) findViewById(R.id.ibButtonUp);
		ibButtonUp.setOnClickListener(this);

		if (type == 2 && !scaleFlag) {
			llScrollBtn.setVisibility(View.VISIBLE);
			ibButtonUp.setAlpha(0.5f);
			ibButtonUp.setClickable(false);
		} else {
			llScrollBtn.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * The arrow buttons move one page. setLlScrollBtnVisible at the end sets the final button
	 * state, overriding the visibility set in the cases.
	 */
	private void buttonUpOnClick() {
		// Two-page mode can only go from page 1 to 0; four-page mode goes one page up from pages 1
		// to 3 and sets the matching title.
		switch (num_of_page) {
		case 2:
			if (page == 1) {
				scroll.smoothScrollTo(0, 0);
				if (type == 2) {
					tvTitle.setText("宝宝体重趋势图");
				}
				page = 0;
				llScrollBtn.setVisibility(View.GONE);
			}
			break;
		case 4:
			if (page == 1) {
				scroll.smoothScrollTo(0, 0);
				tvTitle.setText("宝宝称重结果");
				page = 0;
				llScrollBtn.setVisibility(View.GONE);
			} else if (page == 2) {
				scroll.smoothScrollTo(0, heightOfPage);
				tvTitle.setText("妈妈称重结果");
				page = 1;
				llScrollBtn.setVisibility(View.VISIBLE);
			} else if (page == 3) {
				scroll.smoothScrollTo(0, heightOfPage * 2);
				tvTitle.setText("宝宝体重趋势图");
				page = 2;
				llScrollBtn.setVisibility(View.VISIBLE);
			}
			break;
		}

		setLlScrollBtnVisible();
	}

	/**
	 * Moves one page down; in four-page mode page 0 is not handled, since the arrows are hidden on
	 * it.
	 */
	private void buttonDownOnClick() {
		switch (num_of_page) {
		case 2:
			if (page == 0) {
				scroll.smoothScrollTo(0, heightOfPage);
				if (type == 2) {
					tvTitle.setText("妈妈体重趋势图");
				}
				page = 1;
			}
			break;
		case 4:
			if (page == 1) {
				scroll.smoothScrollTo(0, heightOfPage * 2);
				tvTitle.setText("宝宝体重趋势图");
				page = 2;
			} else if (page == 2) {
				scroll.smoothScrollTo(0, heightOfPage * 3);
				tvTitle.setText("妈妈体重趋势图");
				page = 3;
			}
			break;
		}

		setLlScrollBtnVisible();
	}

	/**
	 * Sets the info button and the arrows for the current page. The info button shows on the baby
	 * chart page (page 0 without weighing, page 2 with it) only while the chart tab is selected,
	 * and reaching page 2 on the first visit also shows the info mask. Type 0 reaching the record
	 * page after weighing triggers the one-time chart tips.
	 */
	private void setLlScrollBtnVisible() {
		if (type == 2) {
			if (!scaleFlag && page == 0) {
				if (tvChart.isSelected()) {
					ibNavInfo.setVisibility(View.VISIBLE);
				} else {
					ibNavInfo.setVisibility(View.INVISIBLE);
				}

			} else if (scaleFlag && page == 2) {
				if (tvChart.isSelected()) {
					ibNavInfo.setVisibility(View.VISIBLE);
				} else {
					ibNavInfo.setVisibility(View.INVISIBLE);
				}

				if (UserInfoMrg.getInstance().getAppInfo().isFirstEnterBabyChart()) {
					rlMask.setVisibility(View.VISIBLE);
					rlNavInfo.setVisibility(View.VISIBLE);
				}
			} else {
				ibNavInfo.setVisibility(View.GONE);
			}
		} else {
			ibNavInfo.setVisibility(View.GONE);

			if (type == 0 && page == 1 && scaleFlag) {
				setNormalTip();
			}

		}
		if (type == 2 && !scaleFlag) {
			llScrollBtn.setVisibility(View.VISIBLE);
		} else if (page == 0) {
			llScrollBtn.setVisibility(View.INVISIBLE);
		} else {
			llScrollBtn.setVisibility(View.VISIBLE);
		}

		// The up arrow is dimmed and disabled on the first page and the down arrow on the last
		// (num_of_page - 1); in between both work.
		if (page == 0) {
			ibButtonUp.setAlpha(0.5f);
			ibButtonUp.setClickable(false);
			ibButtonDown.setAlpha(1f);
			ibButtonDown.setClickable(true);
		} else if (page == num_of_page - 1) {
			ibButtonDown.setAlpha(0.5f);
			ibButtonDown.setClickable(false);
			ibButtonUp.setAlpha(1f);
			ibButtonUp.setClickable(true);
		} else {
			ibButtonDown.setAlpha(1f);
			ibButtonDown.setClickable(true);
			ibButtonUp.setAlpha(1f);
			ibButtonUp.setClickable(true);
		}
	}

	/**
	 * Saves the shown weights converted from kg to grams. On success it stores them as the next
	 * baseline and reloads data; for types 0 and 2 the reload ends in sharing screenshots and
	 * closing the loading dialog, while type 1 closes the dialog at once.
	 */
	private class UploadWeightTask extends AsyncTask<String, Void, Respond> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogMrg.getInstance().showLoadingDialog(getContext(), "正在保存体重...");

		}

		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map = new HashMap<String, String>();

			// This local reads the type again from the login info and shadows the field; the field
			// decides the branch below.
			int type = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType();

			map.put("type", type + "");
			map.put("service", getResources().getString(R.string.upload_weight));
			try {
				// Values are read back from the text views, so the baby's weight is the one
				// motherAndBabyWeightDone wrote into tvResult. Example: "3.45" is sent as 3450.0.
				// If parsing fails the weight keys are left out and the request is still sent.
				float weight = Float.parseFloat(tvResult.getText().toString());
				if (WeightScaleActivity.this.type == 2) {
					map.put("baby_position", "1");

					map.put("baby_weight", (weight * 1000) + "");

					weight = Float.parseFloat(tvPage2Result.getText().toString());
					map.put("weight", weight * 1000 + "");
				} else {

					map.put("weight", weight * 1000 + "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return UrlFormat.post(map, true, true);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			if (JsonUtil.isRespondSuccss(result)) {
				// The saved weights are the ones the next weighing's change is measured against.
				if (type == 2) {
					AppInfoMrg.put(getContext(), "last_mother_weight_of_hasbaby", preWeight);
					if (preBabyWeight > 0) {
						AppInfoMrg.put(getContext(), "last_baby_weight", preBabyWeight);
					}
				} else {
					AppInfoMrg.put(getContext(), "last_weight_of_normal", preWeight);
				}
				// Type 0 reloads the week with the save flag, which shares once the charts are
				// drawn; type 2 reloads the baby chart with the save flag, which reloads the
				// mother chart and then shares.
				if (type == 0) {
					initWeekTime(true);
					listView.goLoading();
				} else if (type == 1) {
					runTask(new GetChartDataTask(), "");
					DialogMrg.getInstance().dismiss();
				} else {
					runTask(new GetChartDataTask(true), "");
					listView.goLoading();
					pmListView.goLoading();
				}
			} else {
				DialogMrg.getInstance().dismiss();
				showToast("保存失败");
			}

		}
	}

	/**
	 * Asks the server to classify one weight, sent in grams with the current time, and puts the
	 * returned status into the note, which shows a waiting text until then.
	 */
	private class GetWeightAnalysisResultTask extends AsyncTask<String, Void, Respond> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tvResultNote.setText("正在分析体重结果...");
		}

		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("service", "Device_Scale.CalculateStatus");
			int type = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType();

			JSONObject object = new JSONObject();
			JSONArray array = new JSONArray();
			int weight_g = (int) (Float.parseFloat(params[0]) * 1000);
			try {
				object.put("weight", weight_g);
				object.put("report_date", System.currentTimeMillis() / 1000);
				array.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Types other than 1 and 2 send only the service name.
			if (type == 1) {
				map.put("baby_position", "0");
				map.put("type", type + "");
				map.put("weights", array.toString());

			} else if (type == 2) {
				map.put("baby_position", "1");
				map.put("type", type + "");
				map.put("weights", array.toString());
			}

			return UrlFormat.post(map, true, true);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			ImpData impData = JsonUtil.handleRepond(result, "weights");
			if (impData.isSuccess()) {
				Gson gson = new Gson();
				List<Weight> list = gson.fromJson(impData.getData(), new TypeToken<List<Weight>>() {
				}.getType());
				// Only the first returned entry is used; an empty or failed reply leaves the
				// waiting text in place.
				if (list != null && list.size() > 0) {
					Weight weight = list.get(0);
					if (WeightScaleActivity.this.type == 1) {
						tvResultNote.setText("您今天的孕期体重情况是" + weight.getStatus() + "！");
					} else {
						tvResultNote.setText("宝宝当前体重：" + weight.getStatus());
					}

				}
			}
		}

	}

	/**
	 * Loads weights between two yyyyMMdd dates, gives each a BMI and a day index from the range
	 * start, and draws them on the chart chosen by type and who. who set to POSTPARTUM_NUM selects
	 * the mother's entries, otherwise the baby_position field; clickSave makes a successful draw
	 * share the result.
	 */
	private class GetWeightList2DateTask extends AsyncTask<String, Void, Respond> {

		private int who;
		private boolean clickSave;

		/**
		 * Marks a request for the mother's entries (baby position 0).
		 */
		public static final int POSTPARTUM_NUM = 0x01;

		private String littleStr;

		public GetWeightList2DateTask(int who) {
			this.who = who;
		}

		public GetWeightList2DateTask(int who, boolean clickSave) {
			this.who = who;
			this.clickSave = clickSave;
		}

		public GetWeightList2DateTask() {
		}

		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("type", type + "");
			if (who == POSTPARTUM_NUM) {
				map.put("baby_position", 0 + "");
			} else {
				map.put("baby_position", baby_position + "");
			}
			// Kept so onPostExecute can measure each point's day offset from the range start.
			this.littleStr = params[0];
			map.put("little_date", params[0]);
			map.put("big_date", params[1]);
			map.put("service", "Device_Scale.GetWeightListBetweenDate");
			return UrlFormat.post(map, true, true);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			boolean error = true;
			if (JsonUtil.isRespondSuccss(result)) {
				error = false;
				try {
					JSONObject object = new JSONObject(result.getData());
					object = object.getJSONObject("data");
					object.isNull("first_scale_date");

					Gson gson = new Gson();
					List<Weight> weights = gson.fromJson(object.getJSONArray("weights").toString(),
							new TypeToken<List<Weight>>() {
							}.getType());
					Weight weight;
					// The lowest and highest kg values, seeded from the first entry, set the y
					// axis range.
					float smallestWeight = 0;
					float biggestWeight = 0;
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
					long littleTime = format.parse(littleStr).getTime();
					// Example: 1700 becomes 170 here, and a 65kg entry gets a BMI of 65 / (170 *
					// 170 / 10000) = 22.49.
					float height = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getHeight() / 10f;

					for (int i = 0; i < (weights == null ? 0 : weights.size()); i++) {
						weight = weights.get(i);
						if (i == 0) {
							smallestWeight = weight.getWeightKg();
							biggestWeight = weight.getWeightKg();
						} else {
							if (smallestWeight > weight.getWeightKg()) {
								smallestWeight = weight.getWeightKg();
							}
							if (biggestWeight < weight.getWeightKg()) {
								biggestWeight = weight.getWeightKg();
							}
						}
						weight.setBmi(weight.getWeightKg() / (height * height / 10000f));
						// Day index of the entry within the range, 0 for the start date.
						int x = (int) ((format.parse(weight.getReport_short_date()).getTime() - littleTime)
								/ DateUtil.TIME_A_DAY + 0.5);
						weight.setX_coordinate(x);
					}

					if (type == 0) {
						if (weights.size() == 0) {
							smallestWeight = 50;
							biggestWeight = 50;
						} else {
							if ((int) smallestWeight >= (int) biggestWeight) {
								float tmp = biggestWeight;
								biggestWeight = smallestWeight;
								smallestWeight = tmp;
							}
						}
						// Pads the axis by 1kg each side, keeping the lower bound at or above 0.
						// Example: 58.3 to 61.0 becomes 57.3 to 62.0; with no data, 50 to 50
						// becomes 49 to 51.
						if (smallestWeight - 1 >= 0) {
							smallestWeight -= 1;
						}
						biggestWeight += 1;
						weightChart.setStartNum(smallestWeight);
						weightChart.setEndNum(biggestWeight);
						weightChart.setList(weights);
						weightChart.invalidate();
						weightChart.addPointView();

						float bmi;
						// Now 1.7 for a 1700 input, so the BMI axis uses the padded kg bounds:
						// 57.3 / 2.89 gives 19.8.
						height /= 100;
						bmi = FloatUtil.get1PointFloatNumber(smallestWeight / (height * height));
						bmiChart.setStartNum(bmi);
						bmi = FloatUtil.get1PointFloatNumber(biggestWeight / (height * height));
						bmiChart.setEndNum(bmi);
						bmiChart.setList(weights);
						bmiChart.invalidate();
						bmiChart.addPointView();

						// The 300ms delay gives the charts time to draw before postResultToFeed
						// snapshots them.
						if (clickSave) {
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									postResultToFeed();
									DialogMrg.getInstance().dismiss();
								}
							}, 300);
						}
					} else if (type == 2) {
						if (who == POSTPARTUM_NUM) {

							// With no data the mother axis defaults to 46 to 49 and is then padded
							// to 45 to 50.
							if (smallestWeight <= 0) {
								smallestWeight = 46;
							}
							if (biggestWeight <= 0) {
								biggestWeight = 49;
							}
							if (smallestWeight - 1 > 0) {
								smallestWeight -= 1;
							}
							biggestWeight += 1;
							motherChart.setStartNum(smallestWeight);
							motherChart.setEndNum(biggestWeight);
							motherChart.setList(weights);
							motherChart.invalidate();
							motherChart.addPointView();

							if (clickSave) {
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										postResultToFeed();
										DialogMrg.getInstance().dismiss();
									}
								}, 300);
							}
						} else {

							// Baby-range results replace the main list's rows.
							weightList.clear();
							weightList.addAll(weights);
							adapter.notifyDataSetChanged();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Closes the loading dialog on failure; on success it is closed by the share runnable.
			if (error) {
				DialogMrg.getInstance().dismiss();
			}

		}
	}

}

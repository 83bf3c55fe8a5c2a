/*
 * Shows and edits the logged-in user's health profile from the ScaleInfo cached in UserInfoMrg,
 * with a layout that depends on the profile type (1 pregnant mother, 2 postnatal mother, any other
 * value an ordinary user). setData draws the cache, and getScaleInfo, run from initData and on
 * pull-to-refresh, fetches again and then calls setData. The ibRightOf* handlers in onClick check
 * the picked value, write it into the cache in stored units (heights in tenths of a cm, weights in
 * grams, dates in epoch seconds), update the label and pass the value to updateHealthData. That
 * method posts it on executorService to a service chosen from mType.
 */
package com.garmedex.scale;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.imp.GetScaleInfoTask;
import com.garmedex.scale.imp.OnTaskImp2;
import com.garmedex.scale.model.Baby;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.model.ScaleInfo;
import com.garmedex.scale.tools.DateUtil;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.HeightRulerView;
import com.garmedex.scale.widget.RTPullListView;
import com.garmedex.scale.widget.WeightRulerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 健康档案
 */
public class MyHealthActivity extends ImpEditScaleInfoActivity implements
		View.OnClickListener, RTPullListView.OnRefreshListener {

	private RTPullListView listView;
	private View rlGender, rlBornDate, rlWeight, rlBaby;
	private TextView tvResultState, tvWeight;

	/**
	 * Profile type read in setData; updateHealthData sends it as "type" and picks the service from
	 * it, so setData must have run before any upload.
	 */
	private int mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Draws the cached profile at once; it writes to tvResultState and the row views, so those
		// must already be bound here.
		setData();

		setCommonInfoListener(new CommonInfoListener() {

			// Stores the value in the cached ScaleInfo for display (a height in tenths of a cm, as
			// it is uploaded). The raw value is posted unchanged in the background.
			@Override
			public void update(final String key, final String value) {

				ScaleInfo scaleUserInfo = UserInfoMrg.getInstance().getLoginInfo()
						.getScale_info();

				// Any key other than gender and age is treated as a height; a non-numeric value
				// makes parseInt or parseFloat throw before anything is submitted.
				if (key.equals("gender")) {
					scaleUserInfo.setGender(value);
				} else if (key.equals("age")) {
					scaleUserInfo.setAge(Integer.parseInt(value));
				} else {
					tvResultHeight.setText(heightNum + "cm");
					scaleUserInfo.setHeight(Float.parseFloat(value));
				}

				// The post runs off the UI thread and its Respond is not examined, so the cache
				// keeps the new value whatever the server answers.
				executorService.submit(new Runnable() {

					@Override
					public void run() {

						Map<String, String> map = new HashMap<String, String>();
						map.put("service", "Device_Scale.SetCommonInfo");
						map.put(key, value);

						UrlFormat.post(map, true, true);
					}
				});
			}
		});

		setMotherInfoListener(new MotherInfoListener() {

			@Override
			public void update(final String key, final String value) {
				ScaleInfo scaleUserInfo = UserInfoMrg.getInstance().getLoginInfo()
						.getScale_info();
				// Only height changes the cache here; any other key from the mother editor is
				// posted without a cached change.
				if (key.equals("height")) {
					tvResultHeight.setText(heightNum + "cm");
					scaleUserInfo.setHeight(Float.parseFloat(value));
				}

				executorService.submit(new Runnable() {

					@Override
					public void run() {
						Map<String, String> map = new HashMap<String, String>();
						map.put("service", "Device_Scale.SetPregnantMotherInfo");
						map.put(key, value);

						UrlFormat.post(map, true, true);
					}
				});

			}
		});
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_myhealth);

		findViewById(R.id.ibBack).setOnClickListener(this);

		listView = (RTPullListView) findViewById(R.id.listView);
		// A null adapter leaves the list with just its header, and every profile row below is
		// looked up inside that header, so the rows scroll with the pull-to-refresh list.
		listView.setAdapter(null);
		listView.setonRefreshListener(this);

		parent = listView.getHeaderView();

		tvResultState = (TextView) parent.findViewById(R.id.tvResultState);
		tvResultState.setTypeface(getTypeface());

		// 修改档案状态
		TextView tvState = (TextView) findViewById(R.id.tvState);
		tvState.setTypeface(getTypeface());
		tvState.setOnClickListener(this);

		tvWeight = (TextView) parent.findViewById(R.id.tvWeight);

		rlGender = parent.findViewById(R.id.rlGender);
		rlBornDate = parent.findViewById(R.id.rlBornDate);
		rlBaby = parent.findViewById(R.id.rlBaby);
		rlWeight = parent.findViewById(R.id.rlWeight);
	}

	@Override
	public void initData() {
		getScaleInfo();
	}

	private void getScaleInfo() {
		// The empty string is the task's only argument; doneLoading closes the refresh indicator
		// and redraws from the cache whatever respond holds.
		runTask(new GetScaleInfoTask(new OnTaskImp2() {

			@Override
			public void preLoading() {

			}

			@Override
			public void doneLoading(Respond respond) {
				listView.onRefreshComplete();
				setData();
			}
		}), "");
	}

	@Override
	public void changeFont() {
		((TextView) findViewById(R.id.tvTitle)).setTypeface(getTypeface());
		((TextView) parent.findViewById(R.id.tvSectionStatus))
				.setTypeface(getTypeface());
		((TextView) parent.findViewById(R.id.tvSectionMe))
				.setTypeface(getTypeface());
		((TextView) parent.findViewById(R.id.tvSectionBaby))
				.setTypeface(getTypeface());
	}

	@Override
	public void onRefresh() {
		getScaleInfo();
	}

	/**
	 * Type 1 shows the born-date and weight rows with the pre-pregnancy weight label, type 2 shows
	 * the weight and baby rows with a plain weight label, and any other value shows only gender,
	 * leaving tvWeight's text untouched.
	 */
	private void setUI(int type) {
		if (type == 1) {
			tvResultState.setText("孕期妈妈");

			rlGender.setVisibility(View.GONE);
			rlBornDate.setVisibility(View.VISIBLE);
			rlWeight.setVisibility(View.VISIBLE);
			rlBaby.setVisibility(View.GONE);
			tvWeight.setText("孕前体重");
		} else if (type == 2) {
			tvResultState.setText("产后妈妈");

			rlGender.setVisibility(View.GONE);
			rlBornDate.setVisibility(View.GONE);
			rlWeight.setVisibility(View.VISIBLE);
			rlBaby.setVisibility(View.VISIBLE);
			tvWeight.setText("体重");
		} else {
			tvResultState.setText("普通用户");

			rlGender.setVisibility(View.VISIBLE);
			rlBornDate.setVisibility(View.GONE);
			rlWeight.setVisibility(View.GONE);
			rlBaby.setVisibility(View.GONE);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void setData() {

		ScaleInfo scaleUserInfo = UserInfoMrg.getInstance().getLoginInfo().getScale_info();

		mType = scaleUserInfo.getType();

		setUI(mType);
		// Birthday is kept in epoch seconds and multiplied by 1000 for Date; 0 or less counts as
		// unset and leaves the label as it was.
		if (scaleUserInfo.getBirthday() > 0) {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			tvResultBirthday.setText(sdf.format(new Date(scaleUserInfo.getBirthday() * 1000)));
		}

		// Stored height is in tenths of a cm, so 1705 shows as 170.5cm.
		tvResultHeight.setText(scaleUserInfo.getHeight() / 10 + "cm");

		// The outer try keeps a null gender or baby field from ending the screen setup; labels
		// after the failing line simply keep their old text.
		try {
			switch (mType) {
			// default is listed first but only runs for types other than 1 and 2; any gender other
			// than "male" shows as female.
			default:
				if (scaleUserInfo.getGender().equals("male")) {
					tvResultGender.setText("男");
				} else {
					tvResultGender.setText("女");
				}

				break;

			case 1:

				// The inner try lets a bad due date still reach the weight label below.
				try {
					long time = scaleUserInfo.getExpect_born_date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date date = new Date(time * 1000);
					tvResultPreDate.setText(sdf.format(date));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Weights are stored in grams and divided by 1000 for the kg label.
				tvResultWeight.setText(scaleUserInfo.getWeight_before_born() / 1000
						+ "kg");
				break;
			case 2:

				tvResultWeight.setText(scaleUserInfo.getWeight_after_born() / 1000
						+ "kg");

				// With an empty baby list a fresh Baby is shown, so its default fields decide what
				// appears.
				Baby babyInfo = new Baby();
				if (scaleUserInfo.getBabys().size() > 0) {
					babyInfo = scaleUserInfo.getBabys().get(0);
				}

				if (babyInfo.getGender().equals("male")) {
					tvResultBabyGender.setText("男");
				} else {
					tvResultBabyGender.setText("女");
				}
				try {
					long time = babyInfo.getBirthday();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date date = new Date(time * 1000);
					tvResultBabyBirthday.setText(sdf.format(date));
				} catch (Exception e) {
					e.printStackTrace();
				}

				tvResultBabyHeight.setText(babyInfo.getHeight() / 10 + "cm");

				tvResultBabyWeight.setText(babyInfo.getWeight() / 1000 + "kg");

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the one used when the profile editor is opened from tvState.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				setData();

				// After the redraw, receivers listening for refresh_feed_list are told to reload.
				Intent intent = new Intent();
				intent.setAction("refresh_feed_list");
				sendBroadcast(intent);
				break;

			default:
				break;
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibBack:
			finishThisActivity();
			break;
		case R.id.tvState:
			Intent intent = new Intent(getContext(),
					EditScaleInfoActivity.class);
			// The extra, keyed by this class's simple name, tells the editor it was opened from
			// here; request code 0 routes its result back to onActivityResult.
			intent.putExtra(MyHealthActivity.class.getSimpleName(), true);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
			break;
		case R.id.ibRightOfHeight:
			hideMenu();

			final ScaleInfo scaleInfo = UserInfoMrg.getInstance().getLoginInfo().getScale_info();

			// The ruler's maximum tells whose height is edited: the adult maximum means the user,
			// anything else the first baby. heightNum "170.5" is stored and posted as 1705.0
			// tenths of a cm.
			if (hrv.getMaxHeight() == HeightRulerView.MAX_HEIGHT_OF_ADULT) {
				scaleInfo.setHeight(Float.parseFloat(heightNum) * 10);
				tvResultHeight.setText(heightNum + "cm");
				updateHealthData("height", Float.parseFloat(heightNum) * 10 + "");
			} else {
				tvResultBabyHeight.setText(heightNum + "cm");
				// The baby label changes even with an empty list; only the cache write is skipped.
				if (scaleInfo.getBabys().size() > 0) {
					scaleInfo.getBabys().get(0).setHeight(Float.parseFloat(heightNum) * 10);
				}
				updateHealthData("height", Float.parseFloat(heightNum) * 10 + "", true);
			}
			break;

		case R.id.ibRightOfWeight:
			hideMenu();

			ScaleInfo scaleInfo2 = UserInfoMrg.getInstance().getLoginInfo().getScale_info();

			// The adult minimum marks the user's ruler. "62.5" becomes 62500.0 grams; type 0
			// writes weight, type 2 weight_after_born, and type 1 weight_before_born.
			if (wrv.getMinWeight() == WeightRulerView.MIN_WEIGHT_OF_ADULT) {
				// 当前为大人，显示加减值
				tvResultWeight.setText(weightNum + "kg");
				try {
					float f_weight = Float.parseFloat(weightNum);
					if (scaleInfo2.getType() == 0) {
						scaleInfo2.setWeight(f_weight * 1000);
					} else if (scaleInfo2.getType() == 2) {
						scaleInfo2.setWeight_after_born(f_weight * 1000);
					} else {
						scaleInfo2.setWeight_before_born(f_weight * 1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The upload key differs from the cache field: type 2 sends weight, while types 0
				// and 1 both send weight_before_born.
				if (scaleInfo2.getType() == 2) {
					updateHealthData("weight", Float.parseFloat(weightNum) * 1000 + "");
				} else {
					updateHealthData("weight_before_born", Float.parseFloat(weightNum) * 1000 + "");
				}

			} else {
				tvResultBabyWeight.setText(weightNum + "kg");

				try {
					float f_weight = Float.parseFloat(weightNum);
					// get(0) throws on an empty baby list; the catch keeps the label set and the
					// upload still goes out.
					scaleInfo2.getBabys().get(0).setWeight(f_weight * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				updateHealthData("weight", Float.parseFloat(weightNum) * 1000 + "", true);
			}
			break;

		case R.id.ibRightOfDate:
			final ScaleInfo scaleInfo3 = UserInfoMrg.getInstance().getLoginInfo().getScale_info();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Today and the picked day both go through getOnlyDate so the checks compare whole
			// days, not times of day.
			long lCurrent = System.currentTimeMillis();
			lCurrent = DateUtil.getOnlyDate(lCurrent);
			Calendar calendar = Calendar.getInstance();
			// DatePicker months are zero-based like Calendar's, so they pass through unchanged.
			calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
			String strShowTime = sdf.format(calendar.getTime());
			long lTime = calendar.getTime().getTime();
			lTime = DateUtil.getOnlyDate(lTime);
			// tvDateType's text decides which date is set: the baby's birth date, the due date, or
			// otherwise the user's own birthday.
			if (tvDateType.getText().toString().contains("宝宝出生日期")) {
				// On a rejected date the picker is reset to the nearest allowed day and break
				// leaves onClick before hideMenu, so the picker stays open for another try.
				if (lTime > lCurrent) {
					ToastUtil.show("出生日期不能超过当前日期！");
					calendar.setTimeInMillis(lCurrent);
					date.updateDate(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
					break;
				} else {
					if (scaleInfo3.getBabys().size() > 0) {
						// The baby birth date is stored and posted in epoch seconds and, once the
						// post succeeds, also refreshes the feed title.
						scaleInfo3.getBabys().get(0).setBirthday(lTime / 1000);
					}
					UserInfoMrg.getInstance().saveLong("baby_birthday", lTime / 1000);
					tvResultBabyBirthday.setText(strShowTime);
					updateHealthData("birthday", lTime / 1000 + "", true, true);
				}
			} else if (tvDateType.getText().toString().contains("预产期")) {
				if (lTime < lCurrent) {
					ToastUtil
							.show(R.string.expected_date_of_childbirth_invalid);
					calendar.setTimeInMillis(lCurrent);
					date.updateDate(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
					break;
				} else if (lTime > lCurrent + 40L * DateUtil.TIME_A_WEEK) {
					ToastUtil.show("预产期不能超过40周");
					calendar.setTimeInMillis(lCurrent + 40L * DateUtil.TIME_A_WEEK);
					date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					break;
				} else {
					scaleInfo3.setExpect_born_date(lTime / 1000);
					UserInfoMrg.getInstance().saveLong("expect_born_date",
							lTime / 1000);
					tvResultPreDate.setText(strShowTime);
					updateHealthData("expect_born_date",
							scaleInfo3.getExpect_born_date() + "", false, true);
				}
			} else {
				if (lTime > lCurrent) {
					ToastUtil.show("出生日期不能超过当前日期！");
					calendar.setTimeInMillis(lCurrent);
					date.updateDate(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
					break;
				} else {
					scaleInfo3.setBirthday(lTime / 1000);
					tvResultBirthday.setText(strShowTime);
					updateHealthData("birthday", lTime / 1000 + "");
				}
			}
			hideMenu();

			// Reparses dateStr for the baby birth date and the due date, checks the same limits,
			// then stores and posts them; the user's own birthday has no step here.
			ScaleInfo scaleInfo4 = UserInfoMrg.getInstance().getLoginInfo().getScale_info();

			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
			Date curDate = new Date(System.currentTimeMillis());
			String curTime = sdf2.format(curDate);
			Date date;
			if (tvDateType.getText().toString().contains("宝宝出生日期")) {

				try {
					date = sdf2.parse(dateStr);
					long time = DateUtil.getOnlyDate(date.getTime());
					long current = DateUtil.getOnlyDate(System
							.currentTimeMillis());
					// 不能大于当前日期
					if (time > current) {
						ToastUtil.show("出生日期不能超过今天！");
						break;
					} else {
						scaleInfo4.getBabys().get(0).setBirthday(date.getTime() / 1000);
						UserInfoMrg.getInstance().saveLong("baby_birthday", date.getTime() / 1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				tvResultBabyBirthday.setText(dateStr);
				// 上传到服务器
				if (scaleInfo4.getBabys().size() > 0) {
					updateHealthData("birthday", scaleInfo4.getBabys().get(0).getBirthday() + "", true, true);
				}
			}
			if (tvDateType.getText().toString().contains("预产期")) {
				try {
					date = sdf2.parse(dateStr);
					curDate = sdf2.parse(curTime);
					// 不能早于当前日期
					if (date.getTime() < curDate.getTime()) {
						showToast("预产期不能早于当前日期");
						// return leaves onClick before hideMenu, as the break above does, so the
						// menu stays open.
						return;
					}
					// 不能晚于40周
					if (date.getTime() - curDate.getTime() > DateUtil.TIME_A_WEEK * 40L) {
						showToast("预产期不能晚于" + sdf2.format(new Date(curDate.getTime() + DateUtil.TIME_A_WEEK * 40L)));
						return;
					}

					scaleInfo4.setExpect_born_date(date.getTime() / 1000);
					UserInfoMrg.getInstance().saveLong("expect_born_date", date.getTime() / 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				tvResultPreDate.setText(dateStr);
				// 上传到服务器
				updateHealthData("expect_born_date", scaleInfo4.getExpect_born_date() + "", false, true);
			}
			hideMenu();

			break;
		case R.id.btMale:
			hideMenu();
			// 如果选择一样，则不操作
			final ScaleInfo scaleInfo5 = UserInfoMrg.getInstance().getLoginInfo().getScale_info();

			// whichGender 0 edits the user, any other value the first baby; a choice that matches
			// the shown label posts nothing.
			if (whichGender == 0) {
				if (!tvResultGender.getText().toString().equals("男")) {
					tvResultGender.setText("男");
					scaleInfo5.setGender("male");
					updateHealthData("gender", "male");
				}
			} else {
				if (!tvResultBabyGender.getText().toString().equals("男")) {
					tvResultBabyGender.setText("男");
					if (scaleInfo5.getBabys().size() > 0) {
						scaleInfo5.getBabys().get(0).setGender("male");
					}
					updateHealthData("gender", "male", true);
				}
			}
			break;
		case R.id.btFemale:
			hideMenu();
			// 如果选择一样，则不操作
			final ScaleInfo scaleInfo6 = UserInfoMrg.getInstance().getLoginInfo().getScale_info();
			if (whichGender == 0) {
				if (!tvResultGender.getText().toString().equals("女")) {
					tvResultGender.setText("女");
					scaleInfo6.setGender("female");
					updateHealthData("gender", "female");
				}
			} else {
				if (!tvResultBabyGender.getText().toString().equals("女")) {
					tvResultBabyGender.setText("女");
					if (scaleInfo6.getBabys().size() > 0) {
						scaleInfo6.getBabys().get(0).setGender("female");
						updateHealthData("gender", "female", true);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Defaults to the user's own profile with no title refresh.
	 */
	private void updateHealthData(String key, String value) {
		updateHealthData(key, value, false);
	}

	private void updateHealthData(String key, String value, boolean isBaby) {
		updateHealthData(key, value, isBaby, false);
	}

	/**
	 * Service choice: type 0 gets common info, type 1 pregnant-mother info even for baby fields,
	 * and any other type baby info when isBaby, otherwise common info. For example, mType 2 with
	 * isBaby posts type=2 to SetBabyInfo.
	 */
	private void updateHealthData(final String key, final String value,
			final boolean isBaby, final boolean refreshTitle) {
		final Map<String, String> map = new HashMap<String, String>();
		map.put("type", mType + "");

		if (mType == 0) {
			map.put("service", "Device_Scale.SetCommonInfo");
		} else if (mType == 1) {
			map.put("service", "Device_Scale.SetPregnantMotherInfo");
		} else {
			if (isBaby) {
				map.put("service", "Device_Scale.SetBabyInfo");
			} else {
				map.put("service", "Device_Scale.SetCommonInfo");
			}
		}

		map.put(key, value);

		// The post runs on executorService instead of AsyncTask's default executor; onPostExecute
		// runs on the UI thread, and only a successful respond with refreshTitle set broadcasts
		// refresh_feed_title.
		new AsyncTask<String, Void, Respond>() {

			@Override
			protected Respond doInBackground(String... params) {

				return UrlFormat.post(map, true, true);
			}

			@Override
			protected void onPostExecute(Respond result) {
				super.onPostExecute(result);

				if (JsonUtil.isRespondSuccss(result)) {
					if (refreshTitle) {
						Intent intent = new Intent();
						intent.setAction("refresh_feed_title");
						sendBroadcast(intent);
					}
				}
			}
		}.executeOnExecutor(executorService, "");
	}
}

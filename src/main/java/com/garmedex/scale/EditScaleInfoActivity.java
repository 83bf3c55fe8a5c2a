/*
 * Collects a scale user's profile in one of three modes (0, 1 or 2, picked from rows on page ll0),
 * sends it to the server and saves it locally. Page ll1 holds the personal rows and ll2 the baby
 * rows; tapping a row opens a bottom panel (gender buttons, date picker, height ruler or weight
 * ruler), and its confirm button writes both a result label and the scaleUserInfo or baby model.
 * Page changes start a pair of animations, and the shared listener reads the field type when they
 * end to set page visibility and rebind btLeft and btRight. While an animation runs, animRun
 * blocks the page buttons. Done runs SetCommonInfoTask, which posts the model and on success saves
 * it and opens the next screen.
 */
package com.garmedex.scale;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Baby;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.model.ScaleInfo;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DateUtil;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.HeightRulerView;
import com.garmedex.scale.widget.HeightScrollView;
import com.garmedex.scale.widget.WeightRulerView;
import com.garmedex.scale.widget.WeightScrollView;
import com.garmedex.scale.widget.wheelview.NumericWheelAdapter;
import com.garmedex.scale.widget.wheelview.WheelVerticalView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EditScaleInfoActivity extends BottomMenuActivity implements OnClickListener {
	/**
	 * Mode read from the logged-in user's saved scale info when the view is built.
	 */
	private int info_type;
	
	/**
	 * Mode choices on page ll0, wired to this activity's onClick; item 0, 1 and 2 start modes 0, 1
	 * and 2.
	 */
	private TextView tvItem0;
	private TextView tvItem1;
	private TextView tvItem2;
	/**
	 * Page counter ("1/2" or "2/2"), made visible only for mode 2, which is the only mode with a
	 * second page.
	 */
	private TextView tvIndex;
	
	/**
	 * ll0 is the mode picker, ll1 the personal info page and ll2 the baby info page; the animation
	 * end handler swaps which is VISIBLE or INVISIBLE.
	 */
	private View ll0;
	private View ll1;
	private View ll2;

	/**
	 * Their listeners are replaced on every animation end, so what back and next do depends on the
	 * page just reached.
	 */
	private Button btLeft;
	private Button btRight;

	/**
	 * True from the start of any page animation until the end handler finishes. Each transition
	 * animates two views with two Animation objects that share one listener, so the end handler
	 * runs twice per transition; its branches only set state, so the second run repeats the first.
	 */
	private boolean animRun;

	/**
	 * Optional rows on ll1: due date, gender and weight. Each mode shows or hides them before its
	 * forward animation.
	 */
	private View rlTime;
	private View rlSex;
	private View rlWeight;
	private TextView tvWeight;
	
	/**
	 * Result labels on ll1; an empty label means the value is unset, and the done and next checks
	 * test exactly that.
	 */
	private TextView tvResultHeight;
	private TextView tvResultGender;
	private TextView tvResultPreDate;
	private TextView tvResultWeight;
	private TextView tvResultBirthday;
	
	/**
	 * Result labels on the baby page ll2, checked the same way before the baby data is sent.
	 */
	private TextView tvResultBabyBirthday;
	private TextView tvResultBabyHeight;
	private TextView tvResultBabyWeight;
	private TextView tvResultBabyGender;

	/**
	 * Loaded in initAnim: page_dismiss and page_index move forward, the _anti pair moves back;
	 * each transition starts one on the leaving page and one on the arriving page.
	 */
	private Animation page_dismiss;
	private Animation page_index;
	private Animation page_dismiss_anti;
	private Animation page_index_anti;
	private View lineAboveWeight;

	/**
	 * Code of the last transition started, one of the TYPE constants; -1 until a mode is chosen.
	 * The animation end handler branches on it, so it must be set before the animations start.
	 */
	private int type = -1;

	/**
	 * Shared listener for all four page animations; onAnimationEnd finishes a transition by fixing
	 * visibility and rebinding the two page buttons.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			animRun = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			// Reached personal page for mode 0 or 1: back returns to the picker and right becomes
			// done.
			if (type == TYPE.Page0_TO_Page0_0 || type == TYPE.Page0_TO_Page0_1) {
				ll0.setVisibility(View.INVISIBLE);
				ll1.setVisibility(View.VISIBLE);
				btLeft.setVisibility(View.VISIBLE);
				btLeft.setOnClickListener(new OnClickListener() {								
					@Override
					public void onClick(View v) {
						if (animRun) return;
						// Modes 0 and 1 both use Page0_0_TO_Page0 on the way back; the end handler
						// treats all three return codes alike.
						type = TYPE.Page0_0_TO_Page0;	
						ll0.startAnimation(page_dismiss_anti);
						ll1.startAnimation(page_index_anti);
					}
				});
				btRight.setBackgroundResource(R.drawable.selector_scale_info_done);
				btRight.setOnClickListener(new OnClickListener() {								
					@Override
					public void onClick(View v) {
						// Done checks fields in a fixed order and stops at the first empty one
						// with a toast: mode 0 needs gender, birthday, height; mode 1 needs due
						// date, birthday, height, pre-pregnancy weight. Only when all pass is the
						// task started.
						if (scaleUserInfo.getType() == 0) {
							if (tvResultGender.getText().toString().equals("")) {
								ToastUtil.show(R.string.please_set_gender);
								return;
							}
							if (tvResultBirthday.getText().toString().equals("")) {
								ToastUtil.show("请设置出生日期");
								return;
							}
							if (tvResultHeight.getText().toString().equals("")) {
								ToastUtil.show(R.string.please_set_height);
								return;
							}
						} else if (scaleUserInfo.getType() == 1) {
							if (tvResultPreDate.getText().toString().equals("")) {
								ToastUtil.show(R.string.please_set_expected_date_of_childbirth);
								return;
							}
							if (tvResultBirthday.getText().toString().equals("")) {
								ToastUtil.show("请设置出生日期");
								return;
							}
							if (tvResultHeight.getText().toString().equals("")) {
								ToastUtil.show(R.string.please_set_height);
								return;
							}
							if (tvResultWeight.getText().toString().equals("")) {
								ToastUtil.show(R.string.please_set_prepregnancy_weight);
								return;
							}
						}
						// The string argument is not read by doInBackground; the task takes
						// everything from scaleUserInfo and baby.
						runTask(new SetCommonInfoTask(), "");
					}
				});
			} else if (type == TYPE.Page0_2_0_TO_Page0_2) {
				// Back from the baby page to mode 2's personal page: next leads to the baby page
				// again, this time without the birthday and height check.
				ll1.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.INVISIBLE);
				btLeft.setVisibility(View.VISIBLE);
				btLeft.setOnClickListener(new OnClickListener() {								
					@Override
					public void onClick(View v) {
						if (animRun) return;
						// Back from mode 2's personal page to the picker also hides the page
						// counter, which only mode 2 shows.
						type = TYPE.Page0_2_TO_Page0;
						ll0.startAnimation(page_dismiss_anti);
						ll1.startAnimation(page_index_anti);
						tvIndex.setVisibility(View.GONE);
					}
				});
				btRight.setBackgroundResource(R.drawable.selector_scale_info_next);
				btRight.setOnClickListener(new OnClickListener() {								
					@Override
					public void onClick(View v) {
						if (animRun) return;
						type = TYPE.Page0_2_TO_Page0_2_0;
						ll1.startAnimation(page_dismiss);
						ll2.startAnimation(page_index);
						tvIndex.setText("2/2");
					}
				});
			} else if (type == TYPE.Page0_2_TO_Page0_2_0) {
				// Reached the baby page: back returns to the personal page, right becomes done.
				ll1.setVisibility(View.INVISIBLE);
				ll2.setVisibility(View.VISIBLE);
				btLeft.setVisibility(View.VISIBLE);
				btLeft.setOnClickListener(new OnClickListener() {								
					@Override
					public void onClick(View v) {
						if (animRun) return;	
						type = TYPE.Page0_2_0_TO_Page0_2;
						ll1.startAnimation(page_dismiss_anti);
						ll2.startAnimation(page_index_anti);
						tvIndex.setText("1/2");
					}
				});
				btRight.setBackgroundResource(R.drawable.selector_scale_info_done);
				btRight.setOnClickListener(new OnClickListener() {								
					@Override
					public void onClick(final View v) {
						// Baby fields are checked in the order gender, birthday, weight, height;
						// the first empty one shows its toast and nothing is sent.
						if (tvResultBabyGender.getText().toString().equals("")) {
							ToastUtil.show(R.string.please_set_baby_gender);
						} else if(tvResultBabyBirthday.getText().toString().equals("")){
							ToastUtil.show(R.string.please_set_baby_birthday);
						} else if(tvResultBabyWeight.getText().toString().equals("")) {
							ToastUtil.show(R.string.please_set_baby_born_weight);
						} else if(tvResultBabyHeight.getText().toString().equals("")) {
							ToastUtil.show(R.string.please_set_baby_born_height);
						} else
							runTask(new SetCommonInfoTask(), "");
					}
				});
			} else if (type == TYPE.Page0_TO_Page0_2) {
				// Reached mode 2's personal page from the picker.
				ll0.setVisibility(View.INVISIBLE);
				ll1.setVisibility(View.VISIBLE);
				btLeft.setVisibility(View.VISIBLE);
				btLeft.setOnClickListener(new OnClickListener() {								
					@Override
					public void onClick(View v) {
						if (animRun) return;
						tvIndex.setVisibility(View.GONE);
						type = TYPE.Page0_2_TO_Page0;
						ll0.startAnimation(page_dismiss_anti);
						ll1.startAnimation(page_index_anti);
					}
				});
				btRight.setBackgroundResource(R.drawable.selector_scale_info_next);
				btRight.setOnClickListener(new OnClickListener() {								
					@Override
					public void onClick(View v) {
						if (animRun) return;
						// Mode 2 hides the gender row, so next only requires the user's birthday
						// and height before moving to the baby page.
						if (tvResultBirthday.getText().toString().equals(""))
							ToastUtil.show("请设置出生日期");
						else if (tvResultHeight.getText().toString().equals(""))
							ToastUtil.show(R.string.please_set_height);
						else {
							type = TYPE.Page0_2_TO_Page0_2_0;
							ll1.startAnimation(page_dismiss);
							ll2.startAnimation(page_index);
							tvIndex.setText("2/2");
						}
					}
				});
			} else if (type == TYPE.Page0_0_TO_Page0 || type == TYPE.Page0_1_TO_Page0 || type == TYPE.Page0_2_TO_Page0) {
				// Back on the picker: btLeft is hidden and btRight only asks the user to choose a
				// mode, since a mode starts by tapping one of the tvItem rows.
				btLeft.setVisibility(View.GONE);
				btRight.setBackgroundResource(R.drawable.selector_scale_info_next);
				btRight.setOnClickListener(new OnClickListener() {								
					@Override
					public void onClick(View v) {
						ToastUtil.show(R.string.please_set_status);
					}
				});
				ll0.setVisibility(View.VISIBLE);
				ll1.setVisibility(View.INVISIBLE);
			}
			// Cleared after the branch, so the listeners just attached accept taps.
			animRun = false;
		}
	};

	/**
	 * One picker serves the birthday, due date and baby birthday prompts; tvDateType's text tells
	 * the confirm button which field to write.
	 */
	DatePicker date;
	private View viewSelectGender;
	private WheelVerticalView wheel;
	private View viewSelectAge;
	private View viewSelectDate;
	private View viewMeasureHeight;
	private HeightRulerView hrv;
	/**
	 * Set false on touch down and true on lift; the delayed snap after a lift runs only if no new
	 * touch has started.
	 */
	private boolean hsvUp;

	private WeightScrollView wsv;

	/**
	 * Same lift flag as hsvUp, but for the weight ruler's scroll view.
	 */
	private boolean wsvUp = false;

	private WeightRulerView wrv;

	private View viewMeasureWeight;

	private HeightScrollView hsv;

	private TextView tvDateType;

	/**
	 * 0 makes the gender panel write the user's gender, 1 the baby's.
	 */
	private int whichGender = 0;

	/**
	 * Latest height reading as text with one decimal (for example "165.0"), written by the ruler's
	 * scroll callback and read by the snap and the confirm button.
	 */
	private String heightNum;

	/**
	 * Latest weight reading as text with one decimal, kept the same way as heightNum.
	 */
	private String weightNum;

	/**
	 * The single baby being edited; initData places this same object in scaleUserInfo's baby list,
	 * so the pickers write to it directly.
	 */
	private Baby baby;

	/**
	 * Profile under edit: filled by setBeforeInfo and the pickers, sent by SetCommonInfoTask and
	 * saved on success.
	 */
	private ScaleInfo scaleUserInfo;
	
	/**
	 * Transition codes for the field type. Page0 is the picker, Page0_N the personal page of mode
	 * N, and Page0_2_0 the baby page.
	 */
	private static final class TYPE {
		public static final int Page0_TO_Page0_0 = 1;//选择了几句话说清楚
		public static final int Page0_0_TO_Page0 = 2;//从几句话说清楚 返回
		public static final int Page0_TO_Page0_1 = 3;//选择了我已怀孕
		public static final int Page0_1_TO_Page0 = 4;//从我已怀孕 返回
		public static final int Page0_TO_Page0_2 = 5;//选择了我已出生 
		public static final int Page0_2_TO_Page0 = 6;//从我已出生 返回
		public static final int Page0_2_TO_Page0_2_0 = 7;//从我已出生 到 我已出生2
		public static final int Page0_2_0_TO_Page0_2 = 8;//从我已出生2 返回 我已出生
	}

	@Override
	public void initView() {
		// Read before setContentView; it needs login info with scale info already loaded.
		info_type = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType();
		setContentView(R.layout.activity_edit_scale_info);
		root = (RelativeLayout) findViewById(R.id.root);
		
		// Back and the scale shortcut go through this activity's onClick switch.
		findViewById(R.id.ibBack).setOnClickListener(this);
		findViewById(R.id.btWeightScale).setOnClickListener(this);
		
		tvResultBirthday = (TextView)findViewById(R.id.tvResultBirthday);
		tvResultHeight = (TextView)findViewById(R.id.tvResultHeight);
		tvResultGender = (TextView)findViewById(R.id.tvResultGender);
		tvResultPreDate = (TextView)findViewById(R.id.tvResultPreDate);
		tvResultWeight = (TextView)findViewById(R.id.tvResultWeight);
		
		tvItem0 = (TextView) findViewById(R.id.tvItem0);
		tvItem0.setOnClickListener(this);
		tvItem1 = (TextView) findViewById(R.id.tvItem1);
		tvItem1.setOnClickListener(this);
		tvItem2 = (TextView) findViewById(R.id.tvItem2);
		tvItem2.setOnClickListener(this);

		ll0 = findViewById(R.id.ll0);
		ll1 = findViewById(R.id.ll1);
		ll2 = findViewById(R.id.ll2);
		
		rlTime = findViewById(R.id.rlTime);
		rlSex = findViewById(R.id.rlSex);
		rlWeight = findViewById(R.id.rlWeight);
		tvWeight = (TextView) findViewById(R.id.tvWeight);
		tvWeight.setOnClickListener(this);
		
		btLeft = (Button) findViewById(R.id.btLeft);
		btLeft.setOnClickListener(this);
		btRight = (Button) findViewById(R.id.btRight);
		btRight.setOnClickListener(this);
		
		tvResultBabyBirthday = (TextView) findViewById(R.id.tvResultBabyBirthday);
		tvResultBabyHeight = (TextView) findViewById(R.id.tvResultBabyHeight);
		tvResultBabyWeight = (TextView) findViewById(R.id.tvResultBabyWeight);
		tvResultBabyGender = (TextView) findViewById(R.id.tvResultBabyGender);
		
		tvIndex = (TextView) findViewById(R.id.tvIndex);
		// The counter uses the same typeface as the other labels from getTypeface.
		tvIndex.setTypeface(getTypeface());
		
		lineAboveWeight =  findViewById(R.id.lineAboveWeight);
	}
	
	/**
	 * Gives every page animation the same listener, so all transitions run through onAnimationEnd.
	 * initData calls this before any row can be tapped.
	 */
	private void initAnim() {
		page_dismiss = AnimationUtils.loadAnimation(this, R.anim.page_dismiss);
		page_dismiss.setAnimationListener(animationListener);
		page_dismiss_anti = AnimationUtils.loadAnimation(this, R.anim.page_dismiss_anti);
		page_dismiss_anti.setAnimationListener(animationListener);
		page_index = AnimationUtils.loadAnimation(this, R.anim.page_index);
		page_index.setAnimationListener(animationListener);
		page_index_anti = AnimationUtils.loadAnimation(this, R.anim.page_index_anti);
		page_index_anti.setAnimationListener(animationListener);
	}

	@Override
	public void changeFont() {
		((TextView) findViewById(R.id.tvTitle)).setTypeface(getTypeface());
		((TextView) findViewById(R.id.tvNote)).setTypeface(getTypeface());
		((TextView)findViewById(R.id.tvType)).setTypeface(getTypeface());
		((TextView) findViewById(R.id.tvYourInfo)).setTypeface(getTypeface());
		
		TextView tvAge = (TextView)findViewById(R.id.tvAge); 
		tvAge.setOnClickListener(this);
		TextView tvHeight = (TextView)findViewById(R.id.tvHeight);
		tvHeight.setOnClickListener(this);
		TextView tvGender = (TextView)findViewById(R.id.tvGender);
		tvGender.setOnClickListener(this);
		TextView tvPreDate = (TextView)findViewById(R.id.tvPreDate);
		tvPreDate.setOnClickListener(this);
		TextView tvBirthday = (TextView)findViewById(R.id.tvBirthday);
		tvBirthday.setOnClickListener(this);
		
		((TextView) findViewById(R.id.tvBabyInfo)).setTypeface(getTypeface());

		TextView tvBabyBirthday = (TextView)findViewById(R.id.tvBabyBirthday);
		tvBabyBirthday.setOnClickListener(this);
		TextView tvBabyHeight = (TextView)findViewById(R.id.tvBabyHeight);
		tvBabyHeight.setOnClickListener(this);
		TextView tvBabyWeight = (TextView)findViewById(R.id.tvBabyWeight);
		tvBabyWeight.setOnClickListener(this);
		TextView tvBabyGender = (TextView)findViewById(R.id.tvBabyGender);
		tvBabyGender.setOnClickListener(this);
		
		// Applies the shared typeface to the row labels and result labels in one call.
		UIUtil.setTypeface(getTypeface(),
				tvWeight, tvItem0, tvItem1, tvItem2, tvAge,
				tvHeight, tvGender, tvPreDate,
				tvBirthday,
				tvBabyBirthday, tvBabyHeight,
				tvBabyWeight, tvBabyGender, tvResultHeight,
				tvResultGender, tvResultPreDate, tvResultWeight,
				tvResultBirthday, tvResultBabyBirthday, tvResultBabyHeight,
				tvResultBabyWeight, tvResultBabyGender);
	}

	@Override
	public void initData() {
		// The animations must exist before any row or button is tapped. scaleUserInfo starts with
		// one empty baby entry, the same object as baby, and is filled by prefill and the pickers.
		initAnim();
		scaleUserInfo = new ScaleInfo();
		baby = new Baby();
		scaleUserInfo.getBabys().add(baby);
	}
	
	/**
	 * Sets the ruler's range, then its height: the range in cm times pixels per mm times 10, plus
	 * 2/5 of the screen height, the same height initMenu gives the scroll view. For example, a 100
	 * to 250 cm range at 3 px per mm gives 150 × 30 = 4500 px plus that margin.
	 */
	public void reDrawHeightRuler(String str) {
		if(str.equals("adult")) {
			hrv.setMaxHeight(HeightRulerView.MAX_HEIGHT_OF_ADULT);
			hrv.setMinHeight(100);
		}
		else {
			hrv.setMaxHeight(HeightRulerView.MAX_HEIGHT_OF_BABY);
			hrv.setMinHeight(0);
		}

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hrv.getLayoutParams();
		params.height = (hrv.getMaxHeight()-hrv.getMinHeight())*hrv.getPx_of_1mm()*10+(CONSTANTS.SCREEN_HEIGHT*2/5);
		hrv.setLayoutParams(params);
	}
	
	@SuppressLint("SimpleDateFormat") 
	private void setBeforeInfo(int forWhat) {
		ScaleInfo scale_info = UserInfoMrg.getInstance().getLoginInfo().getScale_info();
		switch (forWhat) {
		case 0://“几句话说清楚”页面 
			// Only "female" and "male" are recognised; any other value clears the label and leaves
			// scaleUserInfo's gender untouched.
			if (scale_info.getGender().equals("female")) {
				tvResultGender.setText("女");
				scaleUserInfo.setGender(scale_info.getGender());
			} else if(scale_info.getGender().equals("male")) {
				tvResultGender.setText("男");
				scaleUserInfo.setGender(scale_info.getGender());
			} else {
				tvResultGender.setText("");
			}
			
			if(scale_info.getBirthday() > 0) {//出生日期有值
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				// Saved dates are seconds since the epoch; multiplying by 1000L gives the
				// milliseconds Date expects without int overflow.
				tvResultBirthday.setText(df.format(new Date(scale_info.getBirthday() * 1000L)));
				scaleUserInfo.setBirthday(scale_info.getBirthday());
			}
			
			if(scale_info.getHeight() > 0) {
				// Height is stored in tenths of a centimetre: 1650 shows as "165.0cm" and is
				// copied as is.
				tvResultHeight.setText(scale_info.getHeight()/10f+"cm");
				scaleUserInfo.setHeight(scale_info.getHeight());
			}
			break;
		case 1://准妈妈
			long expect_born_date = scale_info.getExpect_born_date();
			if (expect_born_date > 0) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				tvResultPreDate.setText(df.format(new Date(expect_born_date * 1000L)));
				scaleUserInfo.setExpect_born_date(expect_born_date);
			}
			
			if(scale_info.getBirthday() > 0) {//出生日期有值
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				tvResultBirthday.setText(df.format(new Date(scale_info.getBirthday() * 1000L)));
				scaleUserInfo.setBirthday(scale_info.getBirthday());
			}
			if(scale_info.getHeight() > 0) {
				tvResultHeight.setText(scale_info.getHeight()/10f+"cm");
				scaleUserInfo.setHeight(scale_info.getHeight());
			}
			// Weight is stored in grams: 58500 becomes 58.5 and shows "58.5kg"; it is multiplied
			// back by 1000 before storing.
			float weight_before_born = scale_info.getWeight_before_born()/1000f;
			if(weight_before_born > 0) {
				tvResultWeight.setText(weight_before_born+"kg");
				scaleUserInfo.setWeight_before_born(weight_before_born*1000f);
			}
			break;
		case 2://新生儿
			// Mode 2 prefills only when a profile was saved before (type not -1). Height is copied
			// even when zero, and the baby comes from the first saved baby entry.
			if(UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType() != -1){				
				if(scale_info.getBirthday() > 0) {//出生日期有值
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					tvResultBirthday.setText(df.format(new Date(scale_info.getBirthday() * 1000L)));
					scaleUserInfo.setBirthday(scale_info.getBirthday());
				}
				tvResultHeight.setText(scale_info.getHeight()/10f+"cm");
				scaleUserInfo.setHeight(scale_info.getHeight());
				// This local baby is the saved one; values are copied into scaleUserInfo's first
				// baby, which is the field baby.
				Baby baby = scale_info.getBabys().get(0);
				long birthday = baby.getBirthday();
				if(birthday > 0) {//出生日期有值
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				    tvResultBabyBirthday.setText(df.format(new Date(birthday * 1000L)));
				    scaleUserInfo.getBabys().get(0).setBirthday(birthday);
				}
				String strGender = baby.getGender();
				if(strGender.equals("female")) {
					tvResultBabyGender.setText("女");
					scaleUserInfo.getBabys().get(0).setGender(strGender);
				} else if(strGender.equals("male")) {
					tvResultBabyGender.setText("男");
					scaleUserInfo.getBabys().get(0).setGender(strGender);
				}
				float babyHeight = baby.getHeight();
				// Dividing by 10 does not change the sign, so this is a plain positive check; the
				// same holds for the weight check below.
				if(babyHeight/10f > 0) {
				    tvResultBabyHeight.setText(babyHeight/10f+"cm");
				    scaleUserInfo.getBabys().get(0).setHeight(babyHeight);
				}
				float babyWeight = baby.getWeight();
				if(babyWeight/1000f > 0) {
				    tvResultBabyWeight.setText(babyWeight/1000f+"kg");
				    scaleUserInfo.getBabys().get(0).setWeight(babyWeight);
				}
				
			    // Posted before tvItem2 starts its forward animations, so after 800 ms the user is
			    // moved on from the personal page to the baby page.
			    Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						gotoSecondPage();
					}
				}, 800);	
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Same steps as mode 2's next button, but without the birthday and height check or the animRun
	 * guard.
	 */
	private void gotoSecondPage() {
		type = TYPE.Page0_2_TO_Page0_2_0;
		ll1.startAnimation(page_dismiss);
		ll2.startAnimation(page_index);
		tvIndex.setText("2/2");
	}

	@SuppressLint("SimpleDateFormat") 
	private void timeWidgetOnClick(int type) {
		String strDateType = "";
		String strNowTime = "";
		switch (type) {
		case 0://出生年月
			strDateType = "请设置出生日期";
			strNowTime = tvResultBirthday.getText().toString();
			break;
		case 1://预产期
			strDateType = "请设置预产期";
			strNowTime = tvResultPreDate.getText().toString();
			break;
		case 2:
			strDateType = "请设置宝宝出生日期";//新生儿
			strNowTime = tvResultBabyBirthday.getText().toString();
		default:
			break;
		}
		tvDateType.setText(strDateType);
		
		// Stays true when the label is empty or fails to parse as yyyy-MM-dd; the exception is
		// caught and the default date is used.
		boolean needInit = true;
		try {
			if (!strNowTime.equals("")) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				Date preDate = df.parse(strNowTime);
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(preDate);
				date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				needInit = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (needInit) {
			Calendar calendar = Calendar.getInstance();
			long millis = System.currentTimeMillis();
			// Defaults: the due date starts 40 weeks from now, the user's birthday 27 years before
			// today, and any other prompt today.
			if (type == 1)
				millis += DateUtil.TIME_A_WEEK * 40L;
			calendar.setTimeInMillis(millis);
			if (type == 0)
				date.updateDate(calendar.get(Calendar.YEAR) - 27, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			else
				date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
		// bottomView is set before showMenu, which is called right after and opens the bottom
		// panel.
		bottomView = viewSelectDate;
		showMenu();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibBack:
			// A saved type of -1 means no profile yet, so leaving asks for confirmation first;
			// otherwise the screen closes at once.
			if (UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType() == -1) {
				DialogMrg.getInstance().showConfirmDialog(EditScaleInfoActivity.this.getContext(), "不完善资料无法正常使用！", "确定退出", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishThisActivity();					
					}});
				
			} else {				
				finishThisActivity();
			}
			break;
		case R.id.btWeightScale://跳转到秤首页
			startNewActivity(new Intent(getContext(), WeightScaleActivity.class));
			break;
		// Listener from initView, used until the first animation end replaces it; it plays the
		// backward pair without setting type.
		case R.id.btLeft:
			if (animRun) return;
			tvIndex.setVisibility(View.GONE);
			ll0.startAnimation(page_dismiss_anti);
			ll1.startAnimation(page_index_anti);
			break;
		// Mode 1: prefill first, then set the transition code, then show the due date and weight
		// rows, hide gender and relabel the weight row before animating.
		case R.id.tvItem1:
			if (animRun) return;
			setBeforeInfo(1);
			type = TYPE.Page0_TO_Page0_1;
			scaleUserInfo.setType(1);
			rlTime.setVisibility(View.VISIBLE);
			rlSex.setVisibility(View.GONE);
			rlWeight.setVisibility(View.VISIBLE);
			tvWeight.setText("孕前体重");
			ll0.startAnimation(page_dismiss);
			ll1.startAnimation(page_index);
			break;
		// Mode 2 hides all three optional rows and shows the counter at "1/2"; setBeforeInfo(2)
		// may also schedule the jump to the baby page.
		case R.id.tvItem2:
			if (animRun) return;
			setBeforeInfo(2);
			tvIndex.setVisibility(View.VISIBLE);
			tvIndex.setText("1/2");

			type = TYPE.Page0_TO_Page0_2;
			scaleUserInfo.setType(2);
			rlTime.setVisibility(View.GONE);
			rlSex.setVisibility(View.GONE);
			rlWeight.setVisibility(View.GONE);
			ll0.startAnimation(page_dismiss);
			ll1.startAnimation(page_index);
			break;
		// Mode 0 shows only the gender row among the optional ones.
		case R.id.tvItem0:
			if (animRun) return;
			setBeforeInfo(0);
			type = TYPE.Page0_TO_Page0_0;
			scaleUserInfo.setType(0);

			rlTime.setVisibility(View.GONE);
			rlSex.setVisibility(View.VISIBLE);
			rlWeight.setVisibility(View.GONE);
			ll0.startAnimation(page_dismiss);
			ll1.startAnimation(page_index);
			break;
		// Same seeding as timeWidgetOnClick(1): use the label's date if it parses, else 40 weeks
		// from now.
		case R.id.tvPreDate://"预产期"时间按钮	
			bottomView = viewSelectDate;
			tvDateType.setText("请设置预产期");
			boolean needInit = true;
			try {
				String strNowTime = tvResultPreDate.getText().toString();
				if (!strNowTime.equals("")) {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					Date preDate = df.parse(strNowTime);
					
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(preDate);
					date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					needInit = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (needInit) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis() + DateUtil.TIME_A_WEEK * 40L);
				date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			}
			showMenu();
			break;
		// Gender panel aimed at the user's own gender.
		case R.id.tvGender://"性别"选择按钮
			whichGender = 0;
			bottomView = viewSelectGender;
			showMenu();
			break;
		case R.id.tvBirthday://"出生日期"时间按钮
			timeWidgetOnClick(0);
			break;
		// The ruler gets its adult range before the panel opens. The scroll is posted to the
		// handler so it runs after this click handler returns, once the new layout params are set.
		case R.id.tvHeight://"身高"测量按钮
			reDrawHeightRuler("adult");
			bottomView = viewMeasureHeight;
			showMenu();			
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					int scrollHeight = hrv.getPx_of_1mm() * 10 * 160;
					boolean redraw = false;
					try {						
						String strHeight = tvResultHeight.getText().toString();
						// A label of at least two characters loses its last two ("cm") and is
						// parsed. The scroll offset from the top is (max − height) × 10 × px per
						// mm; with a max of 250, 3 px per mm and 165 cm that is 7500 − 4950 =
						// 2550.
						if(strHeight.length() >= 2) {
							float resultHeight = Float.parseFloat(strHeight.substring(0,strHeight.length()-2));
							scrollHeight = (int) (hrv.getPx_of_1mm()  * resultHeight * 10);							
							hsv.scrollTo(0, (hrv.getMaxHeight() * hrv.getPx_of_1mm()* 10 - scrollHeight));
							redraw = true;
						} else {
							redraw = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!redraw) {
						// Empty or unparsable label: align the ruler on 160 cm.
						hsv.scrollTo(0, (hrv.getMaxHeight()-160)* hrv.getPx_of_1mm() * 10);//默认对准160cm刻度
					}
				}
			});
			break;
		// Weight ruler in adult range; the scroll is posted for the same reason as the height
		// ruler's.
		case R.id.tvWeight://"体重"测量按钮
			reDrawWeightRuler("adult");
			bottomView = viewMeasureWeight;
			showMenu();
			
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					boolean redraw = false;
					try {
						String strWeight = tvResultWeight.getText().toString();
						if(strWeight.length() >= 2) {
							float resultWeight = Float.parseFloat(strWeight.substring(0,strWeight.length()-2));
							// One kilogram is 10 graduations, so offset = (weight − min) × 10 × px
							// per graduation. With min 20, 8 px and 58.5 kg: 4680 − 1600 = 3080.
							// Weights below the minimum use the default.
							int scrollWidth10 = (int) (resultWeight * 10 * wrv.getPx_of_graduation());
							if (scrollWidth10 >= (wrv.getMinWeight()*10*wrv.getPx_of_graduation())) {//result >=minWeight
								wsv.scrollTo(scrollWidth10-wrv.getMinWeight()*10*wrv.getPx_of_graduation(), 0);
								redraw = true;
							} else {
								redraw = false;
							}
						} else {
							redraw = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!redraw) {
						// Default offset of 200 graduations, which is 20 kg above the ruler's
						// minimum.
						wsv.scrollTo(wrv.getPx_of_graduation() * 200, 0);
					}
				}
			});
			break;
		// Gender panel aimed at the baby's gender.
		case R.id.tvBabyGender:
			whichGender = 1;
			bottomView = viewSelectGender;
			showMenu();
			break;
		case R.id.tvBabyBirthday:
			// Baby birthday prompt; the picker starts at the label's date or, if the label is
			// empty or unparsable, today.
			bottomView = viewSelectDate;
			tvDateType.setText("请设置宝宝出生日期");
			boolean needInit2 = true;
			try {
				String strNowTime = tvResultBabyBirthday.getText().toString();
				if (!strNowTime.equals("")) {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					Date preDate = df.parse(strNowTime);
					
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(preDate);
					date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					needInit2 = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (needInit2) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			}
			showMenu();
			break;
		case R.id.tvBabyWeight:
			// Baby range; the offset here is weight × 10 × px per graduation, with no minimum
			// subtracted. The default is 3.5 kg.
			reDrawWeightRuler("baby");
			bottomView = viewMeasureWeight;
			showMenu();
			
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					boolean redraw = false;
					try {
						String strWeight = tvResultBabyWeight.getText().toString();
						if(strWeight.length() >= 2) {
							float resultWeight = Float.parseFloat(strWeight.substring(0,strWeight.length()-2));
							int scrollWidth10 = (int) (resultWeight * 10 * wrv.getPx_of_graduation());
							wsv.scrollTo(scrollWidth10, 0);
							redraw = true;
						} else {
							redraw = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!redraw) {
						int  scrollWidth10 = (int) (3.5f * 10 * wrv.getPx_of_graduation());
						wsv.scrollTo(scrollWidth10, 0);
					}
				}
			});
			break;
		case R.id.tvBabyHeight:
			// Baby range; the offset is measured from 100 cm at the top: (100 − height) × 10 × px
			// per mm, with 50 cm as the default.
			reDrawHeightRuler("baby");
			bottomView = viewMeasureHeight;
			showMenu();
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					int scrollHeight = hrv.getPx_of_1mm() * 10 * 50;
					int drawedHeight = hrv.getPx_of_1mm() * 10;
					boolean redraw = false;
					try {
						String strHeight = tvResultBabyHeight.getText().toString();
						if(strHeight.length() >= 2) {
							float resultHeight = Float.parseFloat(strHeight.substring(0,strHeight.length()-2));
							scrollHeight = (int) (drawedHeight * resultHeight);
							hsv.scrollTo(0,  (drawedHeight * 100 - scrollHeight));
							redraw = true;
						} else {
							redraw = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!redraw) {
						hsv.scrollTo(0, (drawedHeight * 100 - scrollHeight));
					}
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	public void initMenu() {
		viewMeasureHeight = getLayoutInflater().inflate(R.layout.measure_height_layout, null);
		viewMeasureHeight.setOnClickListener(null);
		
		//RulerScrollView
		hsv = (HeightScrollView) viewMeasureHeight.findViewById(R.id.hsv);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hsv.getLayoutParams();
		// The viewport is 2/5 of the screen height, the same margin reDrawHeightRuler adds to the
		// ruler.
		params.height = (CONSTANTS.SCREEN_HEIGHT * 2 / 5);
		hsv.setLayoutParams(params);
		
		//Ruler num TextView
		final TextView tvNum0 = (TextView)viewMeasureHeight.findViewById(R.id.num0);
		final TextView tvNum1 = (TextView)viewMeasureHeight.findViewById(R.id.num1);
		final TextView tvNum2 = (TextView)viewMeasureHeight.findViewById(R.id.num2);
		final TextView tvNum3 = (TextView)viewMeasureHeight.findViewById(R.id.num3);
		
		//point
		TextView tvPoint = (TextView)viewMeasureHeight.findViewById(R.id.point);
		tvPoint.setTypeface(getTypeface());
		tvNum0.setTypeface(getTypeface());
		tvNum1.setTypeface(getTypeface());
		tvNum2.setTypeface(getTypeface());
		tvNum3.setTypeface(getTypeface());
		
		hsv.setHeightScollChange(new HeightScrollView.HeightScollChange() {

			@Override
			public void refreshHeight(int hScrollChanging) {
				// Reading = max − scrollY / (10 px per cm), plus 0.05, then cut to one decimal,
				// which rounds to the nearest 0.1 cm. With max 250, 3 px per mm and scrollY 2550:
				// 250 − 85 + 0.05 = 165.05, giving "165.0".
				float result = hrv.getMaxHeight()-((float)hScrollChanging/(hrv.getPx_of_1mm() * 10));
				result = result + 0.05f;
				try {
					String strHeight = result+"";
					strHeight = strHeight.substring(0, strHeight.indexOf(".")+2);
					heightNum = strHeight;
					// Digits go to tenths, units, tens and hundreds boxes by string length: "5.5"
					// (3), "50.2" (4) or "165.0" (5), hiding the unused leading boxes.
					if(strHeight.length() == 3) {
						tvNum0.setVisibility(View.GONE);
						tvNum1.setVisibility(View.GONE);
						tvNum2.setText(strHeight.substring(0, 1));
						tvNum3.setText(strHeight.substring(2, 3));
					} else if(strHeight.length() == 4) {
						tvNum0.setVisibility(View.GONE);
						tvNum1.setVisibility(View.VISIBLE);
						tvNum1.setText(strHeight.substring(0, 1));
						tvNum2.setText(strHeight.substring(1, 2));
						tvNum3.setText(strHeight.substring(3, 4));
					} else if(strHeight.length() == 5) {
						tvNum0.setVisibility(View.VISIBLE);
						tvNum1.setVisibility(View.VISIBLE);
						tvNum0.setText(strHeight.substring(0, 1));
						tvNum1.setText(strHeight.substring(1, 2));
						tvNum2.setText(strHeight.substring(2, 3));
						tvNum3.setText(strHeight.substring(4, 5));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		hsv.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the scroll view still handles the touch itself.
				v.performClick();
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					hsvUp = false;
				}
				
				if(event.getAction() == MotionEvent.ACTION_UP) {
					hsvUp = true;
					Handler h = new Handler();
					// 500 ms after a lift with no new touch, smooth-scroll to the exact offset of
					// heightNum so the ruler settles on the 0.1 cm mark shown.
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(hsvUp) {
								try {
									String result = heightNum;
									float height =  Float.parseFloat(result);
									int drawedHeight = hrv.getPx_of_1mm() * 10;
									int scrollHeight = (int) (height * drawedHeight);
									int scrollY = drawedHeight * hrv.getMaxHeight() - scrollHeight;
									hsv.smoothScrollTo(0, scrollY);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}, 500);
				}
				return false;
			}
		});
		
		//RulerView
		hrv = (HeightRulerView) viewMeasureHeight.findViewById(R.id.hrv);
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) hrv.getLayoutParams();
		params1.width = HeightRulerView.WIDTH_OF_RULER;
		// Start height covers 168 cm of range plus the viewport margin; reDrawHeightRuler sets it
		// again each time the panel opens.
		params1.height = hrv.getPx_of_1mm() * 168 * 10+(CONSTANTS.SCREEN_HEIGHT * 2 / 5);
		hrv.setLayoutParams(params1);		
		
		//RedLine
		View line = viewMeasureHeight.findViewById(R.id.line);
		RelativeLayout.LayoutParams paramsLine = (RelativeLayout.LayoutParams) line.getLayoutParams();
		paramsLine.width = HeightRulerView.WIDTH_OF_RULER*8/4;//宽度
		paramsLine.topMargin = (AndroidUtil.dpToPx(60, EditScaleInfoActivity.this) + CONSTANTS.SCREEN_HEIGHT * 4 / 25) -AndroidUtil.dpToPx(0.5, EditScaleInfoActivity.this);
		line.setLayoutParams(paramsLine);
		
		//HeightNum LinerLayout
		LinearLayout llHeightNum = (LinearLayout)viewMeasureHeight.findViewById(R.id.llHeightNum);
		RelativeLayout.LayoutParams paramsHeightNum = (RelativeLayout.LayoutParams) llHeightNum.getLayoutParams();
		paramsHeightNum.topMargin = (AndroidUtil.dpToPx(45, EditScaleInfoActivity.this) + CONSTANTS.SCREEN_HEIGHT * 4 / 25) -AndroidUtil.dpToPx(0.5, EditScaleInfoActivity.this);
		paramsHeightNum.leftMargin = AndroidUtil.dpToPx(10, EditScaleInfoActivity.this);
		llHeightNum.setLayoutParams(paramsHeightNum);
		
		// Top Buttons
		viewMeasureHeight.findViewById(R.id.ibLeftOfHeight).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						hideMenu();
					}
				});
		viewMeasureHeight.findViewById(R.id.ibRightOfHeight).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						hideMenu();
						// The ruler's current max height tells whose height is set: the adult
						// maximum writes the user's height, anything else the baby's. Values are
						// stored ×10, so "165.0" becomes 1650.
						if (hrv.getMaxHeight() == HeightRulerView.MAX_HEIGHT_OF_ADULT) {
							tvResultHeight.setText(heightNum+"cm");
							//修改
							try {
								scaleUserInfo.setHeight(Float.parseFloat(heightNum)*10);
							} catch (Exception e) {
								e.printStackTrace();
							}							
						}
						else {
							tvResultBabyHeight.setText(heightNum+"cm");
							//修改
							try {
								baby.setHeight(Float.parseFloat(heightNum)*10);
							} catch (Exception e) {
								e.printStackTrace();
							}							
						}
					}
				});

		TextView tvCm = (TextView) viewMeasureHeight.findViewById(R.id.tvCm);
		tvCm.setTypeface(getTypeface());

		initWeightView();
		initWheelView();
		initDateView();
		initGenderView();
	}

	/**
	 * Date panel; its confirm button checks the chosen day against today and writes the field
	 * named by the prompt text.
	 */
	private void initDateView() {
		viewSelectDate = getLayoutInflater().inflate(R.layout.select_date_layout, null);
		viewSelectDate.setOnClickListener(null);
		date = (DatePicker) viewSelectDate.findViewById(R.id.date);

		tvDateType = (TextView) viewSelectDate.findViewById(R.id.tvDateType);
		tvDateType.setTypeface(getTypeface());
		//左按钮
		viewSelectDate.findViewById(R.id.ibLeftOfDate).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						hideMenu();
					}
				});
		//右按钮
		viewSelectDate.findViewById(R.id.ibRightOfDate).setOnClickListener(
				new OnClickListener() {
					@SuppressLint("SimpleDateFormat") 
					@Override
					public void onClick(View v) {
						//处理日期
						SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
						// getOnlyDate is applied to both today and the chosen date so they are
						// compared on the same basis.
						long lCurrent = System.currentTimeMillis();
						lCurrent = DateUtil.getOnlyDate(lCurrent);
						Calendar calendar = Calendar.getInstance();
						calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
						String strShowTime=df1.format(calendar.getTime());
						long lTime = calendar.getTime().getTime();
						lTime = DateUtil.getOnlyDate(lTime);
						
						// The target field is picked from the prompt text, so the prompts set in
						// onClick and timeWidgetOnClick must keep these substrings. The baby
						// prompt is tested first, and anything matching neither goes to the user's
						// birthday.
						if (tvDateType.getText().toString().contains("宝宝出生日期")) {
							// A future birthday is rejected: the picker resets to today and the
							// panel stays open.
							if (lTime > lCurrent) {
								ToastUtil.show("出生日期不能超过当前日期！");
								calendar.setTimeInMillis(lCurrent);
								date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
								return;
							}
							// Seconds since the epoch, like the other date fields, though cast to
							// int here.
							baby.setBirthday((int) (lTime / 1000));
							tvResultBabyBirthday.setText(strShowTime);
						} else if (tvDateType.getText().toString().contains("预产期")) {
							// The due date must fall between today and 40 weeks ahead; outside
							// that range the picker snaps to the nearer limit and the panel stays
							// open.
							if (lTime < lCurrent) {
								ToastUtil.show(R.string.expected_date_of_childbirth_invalid);
								calendar.setTimeInMillis(lCurrent);
								date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
								return;
							} else if(lTime > lCurrent + DateUtil.TIME_A_WEEK * 40L) {
								ToastUtil.show("预产期不能超过40周");
								calendar.setTimeInMillis(lCurrent + DateUtil.TIME_A_WEEK * 40L);
								date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
								return;
							}
							scaleUserInfo.setExpect_born_date(lTime / 1000);
							tvResultPreDate.setText(strShowTime);
						} else {
							if (lTime > lCurrent) {
								ToastUtil.show("出生日期不能超过当前日期！");
								calendar.setTimeInMillis(lCurrent);
								date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
								return;
							}
							scaleUserInfo.setBirthday(lTime / 1000);
							tvResultBirthday.setText(strShowTime);
						}
						hideMenu();
					}
				});
	}

	/**
	 * Age wheel with values 1 to 120. Text size is dpToPx(25) × 2/5, adjusted by screen width: at
	 * 75 px that base is 30, giving 20 on screens at least 850 wide, 35 on those at most 550, else
	 * 30.
	 */
	private void initWheelView() {
		viewSelectAge = getLayoutInflater().inflate(R.layout.select_age_layout, null);
		viewSelectAge.setOnClickListener(null);

		wheel = (WheelVerticalView) viewSelectAge.findViewById(R.id.wheel);
		NumericWheelAdapter adapter = new NumericWheelAdapter(getContext(), 1, 120);
		adapter.setTextTypeface(getTypeface());
		if(CONSTANTS.SCREEN_WIDTH >= 850) {
			adapter.setTextSize(AndroidUtil.dpToPx(25, this.getContext())*2/5-10);
		} else if(CONSTANTS.SCREEN_WIDTH <= 550) {
			adapter.setTextSize(AndroidUtil.dpToPx(25, this.getContext())*2/5+5);
		} else {
			adapter.setTextSize(AndroidUtil.dpToPx(25, this.getContext())*2/5);
		}
		adapter.setTextColor(getResources().getColor(R.color.gray_30));
		wheel.setViewAdapter(adapter);
		
		viewSelectAge.findViewById(R.id.ibLeftOfAge).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						hideMenu();
					}
				});
		viewSelectAge.findViewById(R.id.ibRightOfAge).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						hideMenu();
						//年龄选择未做
					}
				});
	}
	
	/**
	 * Sets the weight range, then the width: screen width plus (max − min) × 10 graduations × px
	 * per graduation. With 20 to 150 kg and 8 px that is 10400 px plus the screen width.
	 */
	public void reDrawWeightRuler(String str) {
		if(str.equals("adult")) {
			wrv.setMinWeight(WeightRulerView.MIN_WEIGHT_OF_ADULT);
			wrv.setMaxWeight(WeightRulerView.MAX_WEIGHT_OF_ADULT);
		}
		else {
			wrv.setMinWeight(WeightRulerView.MIN_WEIGHT_OF_BABY);
			wrv.setMaxWeight(WeightRulerView.MAX_WEIGHT_OF_BABY);
		}
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wrv.getLayoutParams();
        params.width = CONSTANTS.SCREEN_WIDTH + (wrv.getMaxWeight()-wrv.getMinWeight()) * 10 *wrv .getPx_of_graduation();
        params.height = WeightRulerView.SIZE_OF_RULER;
        wrv.setLayoutParams(params);
	}
	
	/**
	 * Weight panel: sizes the masks from screen width, builds the ruler in adult range and wires
	 * the scroll reading, the snap and the confirm buttons.
	 */
	private void initWeightView() {
		viewMeasureWeight = getLayoutInflater().inflate(R.layout.measure_weight_layout, null);
		viewMeasureWeight.setOnClickListener(null);
		
		RelativeLayout rlMeasure = (RelativeLayout) viewMeasureWeight.findViewById(R.id.rlMeasure);
		RelativeLayout.LayoutParams paramsRl = (RelativeLayout.LayoutParams) rlMeasure.getLayoutParams();
		paramsRl.height = CONSTANTS.SCREEN_HEIGHT / 2;
		rlMeasure.setLayoutParams(paramsRl);
		
		ImageView ivMask  = (ImageView) viewMeasureWeight.findViewById(R.id.ivMask);
		// The mask reports a click and returns false, so touches still reach the views beneath it.
		ivMask.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				return false;
			}
		});
		
		ImageView ivMaskTop = (ImageView) viewMeasureWeight.findViewById(R.id.ivMaskTop) ;
		RelativeLayout.LayoutParams paramsMaskTop = (RelativeLayout.LayoutParams) ivMaskTop.getLayoutParams();
		// Mask heights scale with screen width in ratios 90/1126 and 80/1126; the ruler's top
		// padding is 76/90 of the top mask plus 1dp.
		paramsMaskTop.height = (CONSTANTS.SCREEN_WIDTH*90/1126);
		ivMaskTop.setLayoutParams(paramsMaskTop);
		int paddingTop = (paramsMaskTop.height * 76/90)+AndroidUtil.dpToPx(1, this); 
		
		wrv = (WeightRulerView) viewMeasureWeight.findViewById(R.id.wrv);
		wrv.setPaddingTop(paddingTop);
		// Redraws the ruler so the new padding takes effect.
		wrv.invalidate();
		
		ImageView ivMaskBottom  = (ImageView) viewMeasureWeight.findViewById(R.id.ivMaskBottom);
		RelativeLayout.LayoutParams paramsMaskBottom = (RelativeLayout.LayoutParams) ivMaskBottom.getLayoutParams();
		paramsMaskBottom.height = (CONSTANTS.SCREEN_WIDTH*80/1126);
		ivMaskBottom.setLayoutParams(paramsMaskBottom);
		
        reDrawWeightRuler("adult");
        
		final TextView tvNum0 = (TextView)viewMeasureWeight.findViewById(R.id.num0);
		final TextView tvNum1 = (TextView)viewMeasureWeight.findViewById(R.id.num1);
		final TextView tvNum2 = (TextView)viewMeasureWeight.findViewById(R.id.num2);
		final TextView tvNum3 = (TextView)viewMeasureWeight.findViewById(R.id.num3);
	    TextView tvKg = (TextView)viewMeasureWeight.findViewById(R.id.tvKg);
	    tvKg.setTypeface(getTypeface());
		TextView tvPoint = (TextView)viewMeasureWeight.findViewById(R.id.point);
		tvPoint.setTypeface(getTypeface());
		tvNum0.setTypeface(getTypeface());
		tvNum1.setTypeface(getTypeface());
		tvNum2.setTypeface(getTypeface());
		tvNum3.setTypeface(getTypeface());
        
		wsv = (WeightScrollView) viewMeasureWeight.findViewById(R.id.wsv);
		wsv.setWeightScollChange(new WeightScrollView.WeightScollChange() {
			
			@Override
			public void refreshWeight(int hScrollChanging) {
				// Reading = min + scrollX / (10 px per kg), plus 0.05, cut to one decimal. With
				// min 20, 8 px and scrollX 3080: 20 + 38.5 + 0.05 = 58.55, giving "58.5".
				float result = wrv.getMinWeight()+((float)hScrollChanging/(wrv.getPx_of_graduation() * 10));
				result = result + 0.05f;
				try {
					String strWeight = result+"";
					strWeight = strWeight.substring(0, strWeight.indexOf(".")+2);
					weightNum = strWeight;
					// Digit boxes by length: 5 characters ("100.0") use all four, 3 ("5.5") hide
					// two, any other length is treated as two integer digits ("58.5").
					if(strWeight.length() == 5) {
						tvNum0.setVisibility(View.VISIBLE);
						tvNum1.setVisibility(View.VISIBLE);
						tvNum0.setText(strWeight.substring(0, 1));
						tvNum1.setText(strWeight.substring(1, 2));
						tvNum2.setText(strWeight.substring(2, 3));
						tvNum3.setText(strWeight.substring(4, 5));
					} else if(strWeight.length() == 3) {
						tvNum0.setVisibility(View.GONE);
						tvNum1.setVisibility(View.GONE);
						tvNum2.setText(strWeight.substring(0, 1));
						tvNum3.setText(strWeight.substring(2, 3));
					} else {
						tvNum0.setVisibility(View.GONE);
						tvNum1.setVisibility(View.VISIBLE);
						tvNum1.setText(strWeight.substring(0, 1));
						tvNum2.setText(strWeight.substring(1, 2));
						tvNum3.setText(strWeight.substring(3, 4));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		wsv.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					wsvUp = false;
				}
				
				// 500 ms after a lift with no new touch, smooth-scroll to the exact offset of
				// weightNum; readings below the minimum are left where they are.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					wsvUp = true;
					Handler h =new Handler();
					h.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(wsvUp) {
								try {
									String result = weightNum;
									float weight =  Float.parseFloat(result);
									int scrollWeight10 = (int) (weight * 10 * wrv.getPx_of_graduation());
									if(scrollWeight10 >= wrv.getMinWeight()*10*wrv.getPx_of_graduation()) {
										int scrollX = scrollWeight10-wrv.getMinWeight()*10*wrv.getPx_of_graduation();
										wsv.smoothScrollTo(scrollX, 0);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
						}
					}, 500);
				}
				return false;
			}
		});


		// Top Buttons
		viewMeasureWeight.findViewById(R.id.ibLeftOfWeight).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						hideMenu();
					}
				});
		viewMeasureWeight.findViewById(R.id.ibRightOfWeight).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						hideMenu();
						// The ruler's minimum tells adult from baby. For the adult, the mode picks
						// the field: 0 sets weight, 2 weight after birth, anything else weight
						// before birth, all in grams (58.5 → 58500).
						if (wrv.getMinWeight() == WeightRulerView.MIN_WEIGHT_OF_ADULT) {
							tvResultWeight.setText(weightNum+"kg");
							//修改
							try {
								float f_weight = Float.parseFloat(weightNum);
								if (scaleUserInfo.getType() == 0) {
									scaleUserInfo.setWeight(f_weight*1000f);
								} else if(scaleUserInfo.getType() == 2){
									scaleUserInfo.setWeight_after_born(f_weight*1000f);
								} else {
									scaleUserInfo.setWeight_before_born(f_weight*1000f);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								float f_weight = Float.parseFloat(weightNum);
								baby.setWeight(f_weight*1000f);
							} catch (Exception e) {
								e.printStackTrace();
							}
							tvResultBabyWeight.setText(weightNum+"kg");
						}
					}
				});
	}

	/**
	 * Gender panel; whichGender, set by the row that opened it, decides whether the user or the
	 * baby gets the choice.
	 */
	private void initGenderView() {
		viewSelectGender = View.inflate(this, R.layout.select_gender_layout, null);
		viewSelectGender.setOnClickListener(null);

		Button btLeftOfGender = (Button) viewSelectGender.findViewById(R.id.btMale);
		btLeftOfGender.setTypeface(getTypeface());
		btLeftOfGender.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideMenu();
				if (whichGender == 0) {
					tvResultGender.setText("男");
					scaleUserInfo.setGender("male");
				} else {
					baby.setGender("male");
					tvResultBabyGender.setText("男");					
				}
			}
		});
		
		Button btRightOfGender = (Button) viewSelectGender.findViewById(R.id.btFemale);
		btRightOfGender.setTypeface(getTypeface());
		btRightOfGender.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideMenu();
				if (whichGender == 0) {
					tvResultGender.setText("女");
					scaleUserInfo.setGender("female");
				} else {
					tvResultBabyGender.setText("女");	
					baby.setGender("female");
				}
			}
		});
		
		Button btCancel = (Button)viewSelectGender.findViewById(R.id.btCancel);
		btCancel.setTypeface(getTypeface());
		btCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideMenu();				
			}
		});
		((TextView) viewSelectGender.findViewById(R.id.tvMenutitle)).setTypeface(getTypeface());
	}
	
	/**
	 * Posts the profile off the UI thread, showing a loading dialog until onPostExecute. Modes 0
	 * and 1 make one request; mode 2 sends the base info, then the baby.
	 */
	private class SetCommonInfoTask extends AsyncTask<String, Void, Respond> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogMrg.getInstance().showLoadingDialog(EditScaleInfoActivity.this.getContext(), "正在设置，请稍候...");
		}
		
		@Override
		protected Respond doInBackground(String... params) {
			Respond respond = null;
			Map<String, String> parameters = new HashMap<String, String>();
			// Every request carries the login UUID and token; numbers are sent as decimal strings
			// by concatenation.
			parameters.put("UUID", UserInfoMrg.getInstance().getLoginInfo().getUUID());
			parameters.put("token", UserInfoMrg.getInstance().getLoginInfo().getToken());
			
			if (scaleUserInfo.getType() == 0) {//几句话说清楚
				parameters.put("service", "Device_Scale.SetCommonInfo"); 
				parameters.put("type", "0");
				parameters.put("gender", scaleUserInfo.getGender());
				parameters.put("birthday", scaleUserInfo.getBirthday()+"");
				parameters.put("height", scaleUserInfo.getHeight()+"");
				respond = UrlFormat.post(parameters, true, true);
			} else if(scaleUserInfo.getType() == 1){//我已怀孕
				parameters.put("service", "Device_Scale.SetPregnantMotherInfo"); 
				parameters.put("type", "1");
				parameters.put("expect_born_date", scaleUserInfo.getExpect_born_date()+"");
				parameters.put("birthday", scaleUserInfo.getBirthday()+"");
				parameters.put("height", scaleUserInfo.getHeight()+"");
				parameters.put("weight_before_born", scaleUserInfo.getWeight_before_born()+"");
				respond = UrlFormat.post(parameters, true, true);
			} else if (scaleUserInfo.getType() == 2) {//我已出生
				parameters.put("service", "Device_Scale.SetCommonInfo");
				parameters.put("type", "2");
				parameters.put("age", scaleUserInfo.getAge()+"");
				parameters.put("height", scaleUserInfo.getHeight()+"");
				parameters.put("weight", scaleUserInfo.getWeight_after_born()+"");
				parameters.put("birthday", scaleUserInfo.getBirthday()+"");	
				
				Respond baseInfoRespond = UrlFormat.post(parameters, true, true);
				// If the first post returns state 0 but its body does not show ret 200 and
				// data.code 0, null is returned. If the post returns null or a non-zero state, the
				// flow goes on to the baby request.
				if (baseInfoRespond != null && baseInfoRespond.getState() == 0) {
					boolean hasExecuted = false;
					try {
						JSONObject json = new JSONObject(baseInfoRespond.getData());
						if(!json.isNull("ret")&&json.getInt("ret") == 200) {
							if(!json.isNull("data")) {
								json = json.getJSONObject("data");
								if(!json.isNull("code")&&json.getInt("code") == 0) {
									//我已出生中的基础信息(baseInfoRespond)完善成功
									hasExecuted = true;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 服务器明确返回失败时不再保存宝宝信息
					if (!hasExecuted) {
						return respond;
					}
				}
			
				Map<String, String> parametersBaby = new HashMap<String, String>();
				// The baby list is replaced by a list holding only the edited baby before sending.
				List<Baby> babyList = new ArrayList<Baby>();//宝宝列表只添加一个baby
				babyList.add(baby);
				scaleUserInfo.setBabys(babyList);
				
				parametersBaby.put("service", "Device_Scale.SetBabyInfo");
				parametersBaby.put("gender", baby.getGender());
				parametersBaby.put("birthday", baby.getBirthday()+"");
				parametersBaby.put("weight", baby.getWeight()+"");
				parametersBaby.put("height", baby.getHeight()+"");
				// The baby request's response is what onPostExecute judges for mode 2.
				respond = UrlFormat.post(parametersBaby, true, true);
			}
			return respond;
		}
		
		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			DialogMrg.getInstance().dismiss();
			if (result != null && result.getState() == 0) {
				try {
					JSONObject json = new JSONObject(result.getData());
					if(!json.isNull("ret")&&json.getInt("ret") == 200) {
						if(!json.isNull("data")) {
							json = json.getJSONObject("data");
							if(!json.isNull("code")&&json.getInt("code") == 0) {
								ToastUtil.show(R.string.set_info_successful);
								UserInfoMrg.getInstance().saveScaleUserInfo(scaleUserInfo);
								
								if (getIntent().getBooleanExtra(MyHealthActivity.class.getSimpleName(), false)) {//如果从个人页跳转过来需要完善秤资料，完善后用户仍在个人界面
									setResult(RESULT_OK);
								} else {
									if (scaleUserInfo.getType() == 1) {
										Intent intent = new Intent(getContext(), WeighActivity.class);
										startNewActivity(intent);
									} else {
										Intent intent = new Intent(getContext(), WeightScaleActivity.class);
										startNewActivity(intent);
									}
								}
								
								EditScaleInfoActivity.this.finish();
							} else if(!json.isNull("code")&&json.getInt("code") != 0) {
								if(!json.isNull("msg")) {
									ToastUtil.show(json.getString("msg"));
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The refresh broadcast goes out after every attempt, whether it failed or succeeded.
			Intent intentRefresh = new Intent();
			intentRefresh.setAction("refresh_feed_list");
			sendBroadcast(intentRefresh);
		}
	}
}

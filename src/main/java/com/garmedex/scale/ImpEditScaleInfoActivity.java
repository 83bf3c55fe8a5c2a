/*
 * Abstract activity that edits profile values (a due date, birthdays, genders, heights and weights
 * for an adult and a baby) through bottom panels instead of typing. Tapping one of the nine value
 * rows assigns a panel to bottomView and calls showMenu: a shared date picker, a gender chooser, a
 * vertical height ruler, a horizontal weight ruler, or an age wheel. The rulers turn their scroll
 * offset into a one-decimal value, show it digit by digit and store it in heightNum or weightNum.
 * 500 ms after the finger lifts, the ruler snaps to the exact pixel of that value. The confirm
 * buttons and the male and female buttons are handed to the activity itself, so a subclass's
 * onClick must read dateStr, heightNum, weightNum and whichGender.
 */
package com.garmedex.scale;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.model.ScaleInfo;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DateUtil;
import com.garmedex.scale.widget.HeightRulerView;
import com.garmedex.scale.widget.HeightScrollView;
import com.garmedex.scale.widget.HeightScrollView.HeightScollChange;
import com.garmedex.scale.widget.WeightRulerView;
import com.garmedex.scale.widget.WeightScrollView;
import com.garmedex.scale.widget.WeightScrollView.WeightScollChange;
import com.garmedex.scale.widget.wheelview.NumericWheelAdapter;
import com.garmedex.scale.widget.wheelview.WheelVerticalView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class ImpEditScaleInfoActivity extends BottomMenuActivity implements OnClickListener{
	/**
	 * Root view in which onCreate looks up every row. It must already be set when super.onCreate
	 * returns, or the lookups below throw NullPointerException.
	 */
	public View  parent;
	
	protected TextView tvResultBirthday;
	protected TextView tvResultGender;
	protected TextView tvResultHeight;
	protected TextView tvResultWeight;
	protected TextView tvResultPreDate;
	protected TextView tvResultBabyBirthday;
	protected TextView tvResultBabyGender;
	protected TextView tvResultBabyHeight;
	protected TextView tvResultBabyWeight;
	
	private ScaleInfo si;
	private CommonInfoListener commonInfoListener;
	
	private MotherInfoListener motherInfoListener;
	protected WeightRulerView wrv;
	private WeightScrollView wsv;
	protected HeightRulerView hrv;
	private HeightScrollView hsv;
	
	/**
	 * Panel views built once in initMenu and swapped into bottomView on each tap. The rulers and
	 * picker inside them are reused, so each tap resets their range and position.
	 */
	private View viewMeasureWeight;
	public View viewMeasureHeight;
	private View viewSelectAge;
	private View viewSelectDate;
	private View viewSelectGender;
	protected TextView tvDateType;
	/**
	 * One picker serves the due-date, birthday and baby-birthday rows; tvDateType's text is the
	 * only thing that tells the user which value is being set.
	 */
	DatePicker date;
	protected WheelVerticalView wheel;
	/**
	 * Last date picked, as yyyy-MM-dd. It is written only by the picker's change listener.
	 */
	protected String dateStr;
	/**
	 * Latest ruler readings with exactly one decimal, as produced by refreshWeight and
	 * refreshHeight. The snap runnables parse them back into pixels.
	 */
	protected String weightNum;
	public  String heightNum;

	/**
	 * Set true on ACTION_UP and false on ACTION_DOWN. A new touch within the 500 ms delay cancels
	 * the pending snap.
	 */
	private boolean wsvUp=false;
	private boolean hsvUp;
	/**
	 * 0 when the gender panel was opened from the adult row, 1 from the baby row, so the male and
	 * female buttons can tell the rows apart.
	 */
	protected int whichGender=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Every id must name a TextView inside parent; each gets the shared click listener and the
		// typeface.
		setOnClickAndTF(R.id.tvPreDate,R.id.tvGender,R.id.tvBirthday,R.id.tvWeight,R.id.tvHeight,
				R.id.tvBabyBirthday,R.id.tvBabyGender,R.id.tvBabyHeight,R.id.tvBabyWeight);
		
		tvResultBirthday=(TextView)parent.findViewById(R.id.tvResultBirthday);
		tvResultBirthday.setTypeface(getTypeface());
		
		tvResultGender=(TextView)parent.findViewById(R.id.tvResultGender);
		tvResultGender.setTypeface(getTypeface());
		
		tvResultHeight=(TextView)parent.findViewById(R.id.tvResultHeight);
		tvResultHeight.setTypeface(getTypeface());
		
		tvResultWeight=(TextView)parent.findViewById(R.id.tvResultWeight);
		tvResultWeight.setTypeface(getTypeface());
		
		tvResultPreDate=(TextView)parent.findViewById(R.id.tvResultPreDate);
		tvResultPreDate.setTypeface(getTypeface());
		
		tvResultBabyBirthday=(TextView)parent.findViewById(R.id.tvResultBabyBirthday);
		tvResultBabyBirthday.setTypeface(getTypeface());
		
		tvResultBabyHeight=(TextView)parent.findViewById(R.id.tvResultBabyHeight);
		tvResultBabyHeight.setTypeface(getTypeface());
		
		tvResultBabyWeight=(TextView)parent.findViewById(R.id.tvResultBabyWeight);
		tvResultBabyWeight.setTypeface(getTypeface());
		
		tvResultBabyGender=(TextView)parent.findViewById(R.id.tvResultBabyGender);
		tvResultBabyGender.setTypeface(getTypeface());
	}
	
	
	/**
	 * Dispatches row taps. Date rows preload the picker from the row's current text. Ruler rows
	 * resize the ruler for adult or baby and then scroll it to the row's value, or to a default
	 * when the text is short or fails to parse.
	 */
	private OnClickListener editScaleClickListener=new OnClickListener() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			case R.id.tvPreDate:
				bottomView=viewSelectDate;
				tvDateType.setText("请设置预产期");
				boolean isNew=true;
				try {
					String preDate=tvResultPreDate.getText().toString();
					// Empty text skips parsing. A ParseException from malformed text is caught,
					// which leaves isNew true, so both cases fall through to the default date.
					if(!preDate.equals("")){
						SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
						Date d=sdf.parse(preDate);
						Calendar c=Calendar.getInstance();
						c.setTime(d);
						// Calendar.MONTH is zero-based like DatePicker's month, so it passes
						// straight through.
						date.updateDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
						isNew=false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(isNew){
					Calendar c=Calendar.getInstance();
					// Defaults to forty TIME_A_WEEK steps from now. The 40L makes the product
					// long, so it cannot overflow int before it is added to the millisecond clock.
					c.setTimeInMillis(System.currentTimeMillis()+DateUtil.TIME_A_WEEK*40L);
					date.updateDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
				}
				showMenu();
				break;
				
			case R.id.tvGender:
				whichGender=0;
				bottomView=viewSelectGender;
				showMenu();
				break;
				
			case R.id.tvBirthday:
				bottomView=viewSelectDate;
				tvDateType.setText("请设置出生日期");
				boolean isNew1=true;
				try {
					String preDate=tvResultBirthday.getText().toString();
					if(!preDate.equals("")){
						SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
						Date d=sdf.parse(preDate);
						Calendar c=Calendar.getInstance();
						c.setTime(d);
						date.updateDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
						isNew1=false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(isNew1){
					Calendar c=Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					// With no birthday yet, the picker opens on today's date 27 years back.
					date.updateDate(c.get(Calendar.YEAR)-27,c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
				}
				showMenu();
				break;
				
			case R.id.tvHeight:
				reDrawHeightRuler("adult");
				bottomView=viewMeasureHeight;
				showMenu();
				// The scroll is posted so it runs after this click returns, once the ruler's new
				// layout parameters set by reDrawHeightRuler have had a chance to apply.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						boolean flag=false;
						try {
							
							String str=tvResultHeight.getText().toString();
							// The last two characters of the row text are dropped as a suffix
							// before parsing. Text shorter than two characters, or text that fails
							// to parse, leaves flag false.
							if(str.length()>=2){
								String strFloat=str.substring(0, str.length()-2);
								float leftHeight=Float.parseFloat(strFloat);
								int heightPx=(int) (leftHeight*hrv.getPx_of_1mm()*10);
								// scrollY of 0 is the ruler's maximum height, and each cm further
								// down adds 10 × px_of_1mm. With 2 px per mm, 170.0 cm scrolls to
								// (max − 170) × 20 px.
								hsv.scrollTo(0, hrv.getMaxHeight()*hrv.getPx_of_1mm()*10-heightPx);
								flag=true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(!flag){
							// The fallback shows 160 cm.
							hsv.scrollTo(0, (hrv.getMaxHeight()-160)*hrv.getPx_of_1mm()*10);
						}
						
					}
				});
				break;
				
			case R.id.tvWeight:
				reDrawWeightRuler("adult");
				bottomView=viewMeasureWeight;
				showMenu();
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						boolean flag=false;
						try {
							String str=tvResultWeight.getText().toString();
							if(str.length()>=2){
								String strFloat=str.substring(0, str.length()-2);
								float weight=Float.parseFloat(strFloat);
								// Converts kg to pixels at 10 graduations per kg. The ruler's left
								// edge is its minimum weight, so that offset is subtracted; values
								// below the minimum are rejected and use the fallback.
								int weightX=(int) (weight*10*wrv.getPx_of_graduation());
								if(weightX>=wrv.getMinWeight()*10*wrv.getPx_of_graduation()){
									wsv.scrollTo(weightX-wrv.getMinWeight()*10*wrv.getPx_of_graduation(), 0);
									flag=true;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if(!flag){
							// 200 graduations is 20.0 kg past the minimum, by the refreshWeight
							// formula min + h/(10 × px_of_graduation).
							wsv.scrollTo(wrv.getPx_of_graduation()*200, 0);
						}
					}
				});
				break;
				
			case R.id.tvBabyGender:
				// Same gender panel as the adult row; only whichGender differs.
				whichGender=1;
				bottomView=viewSelectGender;
				showMenu();
				break;
				
			case R.id.tvBabyBirthday:
				bottomView=viewSelectDate;
				tvDateType.setText("请设置宝宝出生日期");
				boolean isNew2=true;
				try {
					String preDate=tvResultBabyBirthday.getText().toString();
					if(!preDate.equals("")){
						SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
						Date d=sdf.parse(preDate);
						Calendar c=Calendar.getInstance();
						c.setTime(d);
						date.updateDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
						isNew2=false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(isNew2){
					Calendar c=Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					// With no baby birthday yet, the picker opens on today.
					date.updateDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
				}
				showMenu();
				break;
			
			case R.id.tvBabyWeight:
				reDrawWeightRuler("baby");
				bottomView=viewMeasureWeight;
				showMenu();
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						boolean flag=false;
						try {
							String str=tvResultBabyWeight.getText().toString();
							if(str.length()>=2){
								String strFloat=str.substring(0, str.length()-2);
								float weight=Float.parseFloat(strFloat);
								// Unlike the adult branch, no minimum is subtracted and no lower
								// bound is checked before scrolling.
								int weightX=(int) (weight*10*wrv.getPx_of_graduation());
								wsv.scrollTo(weightX, 0);
								flag=true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(!flag){
							// The fallback is 35 graduations, which is 3.5 kg past the ruler's
							// minimum.
							int weightX=35*wrv.getPx_of_graduation();
							wsv.scrollTo(weightX,0);
						}
					}
				});
				break;
				
			case R.id.tvBabyHeight:
				reDrawHeightRuler("baby");
				bottomView=viewMeasureHeight;
				showMenu();
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						boolean flag=false;
						try {
							String str=tvResultBabyHeight.getText().toString();
							if(str.length()>=2){
								String strFloat=str.substring(0, str.length()-2);
								float leftHeight=Float.parseFloat(strFloat);
								// As on the adult ruler, scrollY counts down from the baby ruler's
								// 100 cm top: 50.0 cm scrolls to 50 cm × 10 mm × px_of_1mm.
								int heightPx=(int) (leftHeight*hrv.getPx_of_1mm()*10);
								hsv.scrollTo(0, hrv.getMaxHeight()*hrv.getPx_of_1mm()*10-heightPx);
								flag=true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(!flag){
							// Falls back to 50 cm.
							hsv.scrollTo(0, (hrv.getMaxHeight()-50)*hrv.getPx_of_1mm()*10);
						}
						
					}
				});
				
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	public void initMenu() {
		initHeightView();
		initWeightView();
		initDateView();
		initGenderView();
		initAgeView();
	}
	
	/**
	 * Any type other than "adult" selects the baby range.
	 */
	public void reDrawWeightRuler(String type){
		if(type.equals("adult")){
			
			wrv.setMinWeight(WeightRulerView.MIN_WEIGHT_OF_ADULT);
			wrv.setMaxWeight(WeightRulerView.MAX_WEIGHT_OF_ADULT);
		}else{
			wrv.setMinWeight(WeightRulerView.MIN_WEIGHT_OF_BABY);
			wrv.setMaxWeight(WeightRulerView.MAX_WEIGHT_OF_BABY);
		}
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) wrv.getLayoutParams();
		// Adds one screen width to the span. A viewport as wide as the screen can then scroll
		// exactly (max − min) × 10 graduations, so both ends of the range can reach the centre.
		lp2.width=CONSTANTS.SCREEN_WIDTH+(wrv.getMaxWeight()-wrv.getMinWeight())*10*wrv.getPx_of_graduation();
		lp2.height=WeightRulerView.SIZE_OF_RULER;
		wrv.setLayoutParams(lp2);
	}
	public void reDrawHeightRuler(String type){
		if(type.equals("adult")){
			hrv.setMaxHeight(HeightRulerView.MAX_HEIGHT_OF_ADULT);
			// The adult ruler starts at 100 cm, and the baby ruler at 0 cm.
			hrv.setMinHeight(100);
		}else{
			hrv.setMaxHeight(HeightRulerView.MAX_HEIGHT_OF_BABY);
			hrv.setMinHeight(0);
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) hrv.getLayoutParams();
		// The added 2/5 screen height equals the scroll view's height set in initHeightView. The
		// scroll range is therefore exactly (max − min) cm of pixels, from the maximum at the top
		// down to the minimum.
		lp.height=(hrv.getMaxHeight()-hrv.getMinHeight())*hrv.getPx_of_1mm()*10+CONSTANTS.SCREEN_HEIGHT*2/5;
		hrv.setLayoutParams(lp);
	
		
	}
	/**
	 * 初始化高度尺view
	 */
	public void initHeightView() {
		viewMeasureHeight = getLayoutInflater().inflate(R.layout.measure_height_layout, null);
		// A null listener still makes the panel clickable, so taps on its background are consumed
		// rather than reaching the views behind it.
		viewMeasureHeight.setOnClickListener(null);
		hsv=(HeightScrollView) viewMeasureHeight.findViewById(R.id.hsv);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hsv.getLayoutParams();
		// The viewport is 2/5 of the screen height, and reDrawHeightRuler pads the ruler by the
		// same amount.
		lp.height=CONSTANTS.SCREEN_HEIGHT*2/5;
		hsv.setLayoutParams(lp);
		
		
		final TextView[] nums=new TextView[]{
				(TextView) viewMeasureHeight.findViewById(R.id.num0),
				(TextView) viewMeasureHeight.findViewById(R.id.num1),
				(TextView) viewMeasureHeight.findViewById(R.id.num2),
				(TextView) viewMeasureHeight.findViewById(R.id.num3)};
		
		TextView point=(TextView) viewMeasureHeight.findViewById(R.id.point);
		point.setTypeface(getTypeface());
		nums[0].setTypeface(getTypeface());
		nums[1].setTypeface(getTypeface());
		nums[2].setTypeface(getTypeface());
		nums[3].setTypeface(getTypeface());
		hsv.setHeightScollChange(new HeightScollChange() {
			@Override
			public void refreshHeight(int h) {
				// Inverts the scroll formula: height = max − scrollY / pxPerCm. The added 0.05
				// together with the one-decimal cut below rounds to the nearest tenth; for
				// example, 170.47 becomes 170.52 and then "170.5".
				int heightX=hrv.getPx_of_1mm()*10;//每一厘米占的像素
				float height=hrv.getMaxHeight()-(float)h/heightX+0.05f;
				try {
					String numStr=height+"";
					// Keeps everything up to one digit after the point, from the float's string
					// form.
					numStr=numStr.substring(0,numStr.indexOf(".")+2);
				
					heightNum=numStr;
					// Three to five characters map onto the digit views, and the leading ones are
					// hidden for short values: "9.5" uses two views, "50.2" three and "170.5"
					// four. The decimal point is a separate view.
					if(numStr.length()==3){
						nums[0].setVisibility(View.GONE);
						nums[1].setVisibility(View.GONE);
						nums[2].setText(numStr.substring(0, 1));
						nums[3].setText(numStr.substring(2, 3));
					}else if(numStr.length()==4){
						nums[0].setVisibility(View.GONE);
						nums[1].setVisibility(View.VISIBLE);
						nums[1].setText(numStr.substring(0, 1));
						nums[2].setText(numStr.substring(1, 2));
						nums[3].setText(numStr.substring(3, 4));
					}else if(numStr.length()==5){
						nums[0].setVisibility(View.VISIBLE);
						nums[1].setVisibility(View.VISIBLE);
						nums[0].setText(numStr.substring(0, 1));
						nums[1].setText(numStr.substring(1, 2));
						nums[2].setText(numStr.substring(2, 3));
						nums[3].setText(numStr.substring(4, 5));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// After each lift, waits 500 ms and snaps to the pixel for heightNum, unless a new touch
		// has started. This lines the ruler up exactly with the displayed tenth.
		hsv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				v.performClick();
				if(e.getAction()==MotionEvent.ACTION_DOWN){
					hsvUp=false;
				}
				
				if(e.getAction()==MotionEvent.ACTION_UP){
					hsvUp=true;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(hsvUp){
								try {
									String str=heightNum;
									float leftHeight=Float.parseFloat(str);
									int pxOf1cm=hrv.getPx_of_1mm()*10;
									int heightPx=(int) (leftHeight*pxOf1cm);
									hsv.smoothScrollTo(0, hrv.getMaxHeight()*pxOf1cm-heightPx);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}, 500);
				}
				// Returning false lets the scroll view still handle the touch and scroll.
				return false;
			}
		});
		// hrv is assigned after the listeners above are set, which is safe because they read it
		// only when a scroll or touch happens.
		hrv = (HeightRulerView) viewMeasureHeight.findViewById(R.id.hrv);
		
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) hrv.getLayoutParams();
		lp2.width=HeightRulerView.WIDTH_OF_RULER;
		// The initial height covers a fixed 168 cm span plus the viewport. reDrawHeightRuler
		// replaces it whenever a height row is tapped.
		lp2.height=hrv.getPx_of_1mm()*168*10+CONSTANTS.SCREEN_HEIGHT*2/5;
		hrv.setLayoutParams(lp2);
	
		
		View line = viewMeasureHeight.findViewById(R.id.line);
		RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) line.getLayoutParams();
		// The marker line is twice the ruler's width.
		lp3.width=HeightRulerView.WIDTH_OF_RULER*8/4;
		// Both the line and the number block are placed from 4/25 of the screen height, minus half
		// a dp. The number sits 15 dp above the line.
		lp3.topMargin=CONSTANTS.SCREEN_HEIGHT*4/25+AndroidUtil.dpToPx(60, this)-AndroidUtil.dpToPx(0.5,this);
		line.setLayoutParams(lp3);
		
		LinearLayout llHeightNum = (LinearLayout) viewMeasureHeight.findViewById(R.id.llHeightNum);
		RelativeLayout.LayoutParams heightNumParams = (RelativeLayout.LayoutParams) llHeightNum.getLayoutParams();
		heightNumParams.topMargin=CONSTANTS.SCREEN_HEIGHT*4/25+AndroidUtil.dpToPx(45, this)-AndroidUtil.dpToPx(0.5,this);
		heightNumParams.leftMargin=AndroidUtil.dpToPx(10, this);
		llHeightNum.setLayoutParams(heightNumParams);
		
		
		viewMeasureHeight.findViewById(R.id.ibLeftOfHeight).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();	
			}
		});
		// Confirm goes to the activity's own onClick, which the subclass supplies.
		viewMeasureHeight.findViewById(R.id.ibRightOfHeight).setOnClickListener(this);
		
		TextView tvCm = (TextView) viewMeasureHeight.findViewById(R.id.tvCm);
		tvCm.setTypeface(getTypeface());		

	}

	/**
	 * 初始化体重尺view
	 */
	public void initWeightView() {
		viewMeasureWeight = getLayoutInflater().inflate(R.layout.measure_weight_layout, null);
		viewMeasureWeight.setOnClickListener(null);
		
		RelativeLayout rl = (RelativeLayout) viewMeasureWeight.findViewById(R.id.rlMeasure);
		RelativeLayout.LayoutParams lp_rl = (RelativeLayout.LayoutParams) rl.getLayoutParams();
		// The weight panel's measuring area is half the screen height.
		lp_rl.height=CONSTANTS.SCREEN_HEIGHT/2;
		rl.setLayoutParams(lp_rl);
				
		ImageView ivMask = (ImageView) viewMeasureWeight.findViewById(R.id.ivMask);
		// Touches on the mask call performClick but return false, so they are not consumed.
		ivMask.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				v.performClick();
				return false;
			}
		});
		
		ImageView ivMaskTop = (ImageView) viewMeasureWeight.findViewById(R.id.ivMaskTop);
		RelativeLayout.LayoutParams top_lp = (RelativeLayout.LayoutParams) ivMaskTop.getLayoutParams();
		// The mask heights scale with screen width, at 90/1126 for the top and 80/1126 for the
		// bottom.
		top_lp.height=CONSTANTS.SCREEN_WIDTH*90/1126;
		ivMaskTop.setLayoutParams(top_lp);


		
		// The ruler's top padding is 76/90 of the top mask's height plus 1 dp.
		int rulerPaddingTop=top_lp.height*76/90+AndroidUtil.dpToPx(1, this);
		wrv = (WeightRulerView) viewMeasureWeight.findViewById(R.id.wrv);
		wrv.setPaddingTop(rulerPaddingTop);
		wrv.invalidate();
		
		ImageView ivMaskBottom = (ImageView) viewMeasureWeight.findViewById(R.id.ivMaskBottom);
		RelativeLayout.LayoutParams bottom_lp = (RelativeLayout.LayoutParams) ivMaskBottom.getLayoutParams();
		bottom_lp.height=CONSTANTS.SCREEN_WIDTH*80/1126;
		ivMaskBottom.setLayoutParams(bottom_lp);
		
		// The panel starts on the adult range; each weight row re-applies its own range on tap.
		reDrawWeightRuler("adult");
		
		final TextView[] nums=new TextView[]{
				(TextView) viewMeasureWeight.findViewById(R.id.num0),
				(TextView) viewMeasureWeight.findViewById(R.id.num1),
				(TextView) viewMeasureWeight.findViewById(R.id.num2),
				(TextView) viewMeasureWeight.findViewById(R.id.num3)};
		TextView tvKg = (TextView) viewMeasureWeight.findViewById(R.id.tvKg);
		tvKg.setTypeface(getTypeface());	
		
		TextView point=(TextView) viewMeasureWeight.findViewById(R.id.point);
		point.setTypeface(getTypeface());
		nums[0].setTypeface(getTypeface());
		nums[1].setTypeface(getTypeface());
		nums[2].setTypeface(getTypeface());
		nums[3].setTypeface(getTypeface());
		
		wsv = (WeightScrollView) viewMeasureWeight.findViewById(R.id.wsv);
		wsv.setWeightScollChange(new WeightScollChange() {
			@Override
			public void refreshWeight(int h) {
				// Turns the scroll offset into kg past the minimum, at 10 graduations per kg. The
				// +0.05 with the one-decimal cut rounds to the nearest tenth; for example, 65.27
				// becomes "65.3".
				float position=(float)h/(wrv.getPx_of_graduation()*10);
				float weight=wrv.getMinWeight()+position+0.05f;
				
				//刷新数字
				try {
					String numStr=weight+"";
					numStr=numStr.substring(0,numStr.indexOf(".")+2);
				
					weightNum=numStr;
					// "100.5" fills all four digit views and "9.5" uses two. Every other length,
					// such as "65.3", takes the else branch and uses three.
					if(numStr.length()==5){
						nums[0].setVisibility(View.VISIBLE);
						nums[1].setVisibility(View.VISIBLE);
						nums[0].setText(numStr.substring(0, 1));
						nums[1].setText(numStr.substring(1, 2));
						nums[2].setText(numStr.substring(2, 3));
						nums[3].setText(numStr.substring(4, 5));
					}else if(numStr.length()==3){
						nums[0].setVisibility(View.GONE);
						nums[1].setVisibility(View.GONE);
						nums[2].setText(numStr.substring(0, 1));
						nums[3].setText(numStr.substring(2, 3));
					}else{
						nums[0].setVisibility(View.GONE);
						nums[1].setVisibility(View.VISIBLE);
						nums[1].setText(numStr.substring(0, 1));
						nums[2].setText(numStr.substring(1, 2));
						nums[3].setText(numStr.substring(3, 4));
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Same delayed-snap scheme as the height ruler, using wsvUp.
		wsv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				v.performClick();
				if(e.getAction()==MotionEvent.ACTION_DOWN){
					wsvUp=false;
				}
				if(e.getAction()==MotionEvent.ACTION_UP){
					wsvUp=true;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(wsvUp){
								try {
									String str=weightNum;
									float leftWeight=Float.parseFloat(str);
									int weightPx=(int) (leftWeight*10*wrv.getPx_of_graduation());
									// Snaps only when the value is at or above the ruler's
									// minimum, and then subtracts the minimum's pixels as the
									// scroll formula does.
									if(weightPx>=wrv.getMinWeight()*10*wrv.getPx_of_graduation()){
										wsv.smoothScrollTo(weightPx-wrv.getMinWeight()*10*wrv.getPx_of_graduation(), 0);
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
		
		viewMeasureWeight.findViewById(R.id.ibLeftOfWeight).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});
		viewMeasureWeight.findViewById(R.id.ibRightOfWeight).setOnClickListener(this);

	}

	/**
	 * 初始化选择日期View
	 */
	public void initDateView() {
		viewSelectDate = getLayoutInflater().inflate(R.layout.select_date_layout, null);
		viewSelectDate.setOnClickListener(null);
		date = (DatePicker) viewSelectDate.findViewById(R.id.date);
		// The first value is a placeholder; every date row calls updateDate before the panel is
		// shown. Month 10 is zero-based.
		date.init(2010, 10, 10, new OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar c=Calendar.getInstance();
				// Calendar.set keeps the current time of day, but only the date part is formatted.
				c.set(year, monthOfYear, dayOfMonth);
				
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
				dateStr = sdf.format(c.getTime());
			}
		});

		tvDateType = (TextView) viewSelectDate.findViewById(R.id.tvDateType);
		tvDateType.setTypeface(getTypeface());
		
		viewSelectDate.findViewById(R.id.ibLeftOfDate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});
		viewSelectDate.findViewById(R.id.ibRightOfDate).setOnClickListener(this);
	}

	public void initGenderView() {
		viewSelectGender = View.inflate(this, R.layout.select_gender_layout, null);
		viewSelectGender.setOnClickListener(null);
		
		Button btMale = (Button) viewSelectGender.findViewById(R.id.btMale);
		btMale.setTypeface(getTypeface());	
		// Male and female go to the activity's onClick, which can tell the rows apart through
		// whichGender.
		btMale.setOnClickListener(this);
		Button btFemale = (Button) viewSelectGender.findViewById(R.id.btFemale);
		btFemale.setTypeface(getTypeface());	
		btFemale.setOnClickListener(this);
		Button btCancel = (Button) viewSelectGender.findViewById(R.id.btCancel);
		btCancel.setTypeface(getTypeface());
		btCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});
		
		TextView tvMenutitle =  (TextView) viewSelectGender.findViewById(R.id.tvMenutitle);
		tvMenutitle.setTypeface(getTypeface());	

	}

	/**
	 * 初始化选择年龄View
	 */
	public void initAgeView() {
		viewSelectAge = getLayoutInflater().inflate(R.layout.select_age_layout, null);
		viewSelectAge.setOnClickListener(null);
		wheel = (WheelVerticalView) viewSelectAge.findViewById(R.id.wheel);
		// The wheel offers whole numbers from 1 to 120.
		NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(getContext(), 1, 120);
		numericWheelAdapter.setTextTypeface(getTypeface());
		// Text size is 2/5 of 25 dp in pixels, reduced by 10 on screens at least 850 px wide and
		// increased by 5 on screens at most 550 px wide.
		if (CONSTANTS.SCREEN_WIDTH >= 850) {
			numericWheelAdapter.setTextSize(AndroidUtil.dpToPx(25, getContext())*2/5-10);
		} else if (CONSTANTS.SCREEN_WIDTH <= 550) {
			numericWheelAdapter.setTextSize(AndroidUtil.dpToPx(25, getContext())*2/5+5);
		} else {
			numericWheelAdapter.setTextSize(AndroidUtil.dpToPx(25, getContext())*2/5);
		}
		numericWheelAdapter.setTextColor(getResources().getColor(R.color.gray_30));
		wheel.setViewAdapter(numericWheelAdapter);

		viewSelectAge.findViewById(R.id.ibLeftOfAge).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});
		viewSelectAge.findViewById(R.id.ibRightOfAge).setOnClickListener(this);
	}
	
	public void setOnClickAndTF(int...ids) {
		for(int i=0;i<ids.length;i++){
			TextView tv=(TextView)parent.findViewById(ids[i]);
			tv.setOnClickListener(editScaleClickListener);
			tv.setTypeface(getTypeface());
		}
	}
	
	
	/**
	 * Only stores the listener; nothing in this class calls it.
	 */
	public void setCommonInfoListener(CommonInfoListener commonInfoListener) {
		this.commonInfoListener = commonInfoListener;
	}

	public void setMotherInfoListener(MotherInfoListener motherInfoListener) {
		this.motherInfoListener = motherInfoListener;
	}

	/**
	 * 父母共有的信息
	 */
	public interface CommonInfoListener {
		public void update(String key, String value);
		
	}
	
	/**
	 * 母亲的信息
	 */
	public interface MotherInfoListener {
		public void update(String key, String value);
		
	}
}

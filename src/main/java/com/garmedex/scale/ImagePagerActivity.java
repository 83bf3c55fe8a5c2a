/*
 * Shows a full-screen, swipeable set of images listed in intent extras: an optional list of small
 * URLs and a list of big URLs, with the page count taken from the big list. Each page is an
 * ImageDetailFragment given both URLs and the needBar flag. A text counter and a dot IndicatorView
 * follow the current page. The right button asks, through the inherited bottom menu, whether to
 * delete the shown photo; deletePhoto then shortens both lists, broadcasts the removed index,
 * rebuilds the adapter, and closes when no images remain.
 */
package com.garmedex.scale;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.fragment.ImageDetailFragment;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.widget.HackyViewPager;
import com.garmedex.scale.widget.IndicatorView;

import java.util.ArrayList;

public class ImagePagerActivity extends BaseBottomMenuActivity {

	private static final String STATE_POSITION = "STATE_POSITION";
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	public static final String EXTRA_IMAGE_BIG_URLS = "image_big_urls";

	private HackyViewPager mPager;
	private ImagePagerAdapter mAdapter;
	private int pagerPosition;
	private TextView indicator; 
	private IndicatorView vIndicator; 
	private Button btSave; 
	private Button btDelete;
	private Bitmap blurBitmap;
	private ImageView ivBlur;
	private RelativeLayout rlBar;
	
	/**
	 * urls may be null; big_urls sets the page count and must be non-null, since initView reads
	 * its size.
	 */
	ArrayList<String> urls;
	ArrayList<String> big_urls;
	
	
	private boolean needBar;
	private boolean isQrCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Takes back the page saved in onSaveInstanceState and shows it; initView has already set
		// the pager to the intent's page.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
			mPager.setCurrentItem(pagerPosition);
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses any dialog that DialogMrg holds when the activity leaves the foreground.
		DialogMrg.getInstance().dismiss();
	}


	private void deletePhoto(){
		if(big_urls.size()==0){
			finishThisActivity();
		}else{
			// The removed index is the page now shown. For example, with three images on page
			// index 2, both lists drop entry 2, and the current index is clamped below to 1.
			int currentItem=mPager.getCurrentItem();
			
			if(urls!=null&&currentItem<urls.size()){
				urls.remove(currentItem);
			}
			
			// 广播被删除的照片位置
			Intent intent=new Intent();
			intent.setAction("delete_photo");
			// The broadcast carries the index before clamping, which is the position of the
			// removed photo.
			intent.putExtra("item", currentItem);
			sendBroadcast(intent);
			
			
			if(big_urls!=null&&currentItem<big_urls.size()){
				big_urls.remove(currentItem);

				if(currentItem>=big_urls.size()){
					currentItem =big_urls.size()-1;
				}
				
				// A new adapter is set so the pager asks for fresh fragments built from the
				// shortened lists, instead of reusing pages made for the old ones.
				mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls,big_urls);
				mPager.setAdapter(mAdapter);
				mPager.setCurrentItem(currentItem);

				// In the three-image example this shows position 2 of count 2 and moves the dots
				// to index 1.
				CharSequence text = getString(R.string.viewpager_indicator, currentItem +1, mAdapter.getCount());
				indicator.setText(text);
				
				setIndicator(currentItem);
			}
			
			// With one image left the counter is hidden, as in initView; with none the activity
			// closes.
			if(big_urls.size()<=1){
				indicator.setVisibility(View.GONE);
			}
			
			if(big_urls.size()==0){
				finishThisActivity();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());

	}
	
	/**
	 * The save button is made once and reused; each call replaces its listener with the caller's.
	 */
	public void  longClickOperation( View.OnClickListener onClickListener){
		if(btSave==null){
			btSave=newGrayButton("保存到手机");
		}
		btSave.setOnClickListener(onClickListener);
		showMenu("请选择",new Button[]{btSave});
	}

	public void runAnimation(){
		// rlBar's selected state acts as a busy flag so that a second call during the 150 ms slide
		// is ignored.
		if(!rlBar.isSelected()){
			rlBar.setSelected(true);
			float fromY = 0, toY =0;
			// Offsets are fractions of the bar's own height: a hidden bar slides from -1 (one
			// height above) down to 0, and a shown bar slides from 0 up to -1. Any state other
			// than INVISIBLE counts as shown.
			if(rlBar.getVisibility()==View.INVISIBLE){
				fromY=-1;
			}else {
				toY=-1;
			}
			
			TranslateAnimation animation = new TranslateAnimation(  
			           Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  
			           0.0f, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF,  
			           toY); 
			animation.setDuration(150);  
	        animation.setFillAfter(true);  
	        animation.setFillEnabled(true);  
	        animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					// Visibility flips only after the slide, so the check above sees the old state
					// on the next call.
					if(rlBar.getVisibility()==View.INVISIBLE){
						rlBar.setVisibility(View.VISIBLE);
					}else{
						rlBar.setVisibility(View.INVISIBLE);
					}
					rlBar.setSelected(false);
				}
			});
	        rlBar.startAnimation(animation); 
		}
		
	}
	
	private void setIndicator(int position){
		// The dot count comes from the adapter, so after a delete the dots shrink to match.
		vIndicator.setPointNum(mPager.getAdapter().getCount());
		vIndicator.setPosition(position);
		vIndicator.invalidate();
	}

	@Override
	public void initView() {
		setContentView(R.layout.image_detail_pager);
		
		ivBlur=(ImageView)findViewById(R.id.ivBlur);

		// Starts at index 0 if no index extra is given; needBar and isQrCode default to false.
		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		urls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
		big_urls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_BIG_URLS);
		needBar=getIntent().getBooleanExtra("needBar", false);
		isQrCode=getIntent().getBooleanExtra("isQrCode", false);

		mPager = (HackyViewPager) findViewById(R.id.pager);
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls,big_urls);
		mPager.setAdapter(mAdapter);
		indicator = (TextView) findViewById(R.id.indicator);
		indicator.setTypeface(getTypeface());
		// The counter first shows page 1; the setCurrentItem call below updates it if the start
		// page differs.
		CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
		indicator.setText(text);
		// Zero or one image needs no counter.
		if(big_urls.size()<=1){
			indicator.setVisibility(View.GONE);
		}
		
		vIndicator=(IndicatorView)findViewById(R.id.vIndicator);
		setIndicator(0);
		

		// 更新下标
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int position) {
				// The counter shows position + 1, so the first page reads as 1.
				CharSequence text = getString(R.string.viewpager_indicator, position + 1, mPager.getAdapter().getCount());
				indicator.setText(text);
				setIndicator(position);
			}
		});
		// Called after the listener is registered, so moving to the intent's start page also
		// updates both indicators.
		mPager.setCurrentItem(pagerPosition);
		
		findViewById(R.id.ibRight).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The delete button is made once; each tap on ibRight replaces its listener, which
				// closes the menu before deleting.
				if(btDelete==null){
					btDelete=newRedButton("删除");
				}
				btDelete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						hideBottomWindow();
						
						deletePhoto();
					}
				});
				showMenu("确定删除该照片？",new Button[]{btDelete});
			}
		});
		
		findViewById(R.id.ibLeft).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rlBar=(RelativeLayout)findViewById(R.id.rlBar);
		// Without needBar the bar is GONE.
		if (!needBar) {
			rlBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void changeFont() {
		
	}

	@Override
	public void onClick(View v) {
		
	}
	

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ArrayList<String> fileList;
		public ArrayList<String> bigFileList;

		public ImagePagerAdapter(FragmentManager fm, ArrayList<String> fileList,ArrayList<String> bigFileList) {
			super(fm);
			this.fileList = fileList;
			this.bigFileList=bigFileList;
		}

		@Override
		public int getCount() {
			// A null big-URL list gives an empty pager instead of a crash.
			return bigFileList== null ? 0 : bigFileList.size();
		}

		@Override
		public Fragment getItem(int position) {
			String url = null;
			// Without a small-URL list each page gets a null small URL and only the big URL.
			if(fileList!=null){
				url = fileList.get(position);
			}
			
			String big_url = bigFileList.get(position);
			return ImageDetailFragment.newInstance(url, big_url,needBar);
		}
	}
	
	public interface OnClickPageListener{
		void onClick(boolean isEnable);
	}

	@Override
	public void initData() {
		
	}

}

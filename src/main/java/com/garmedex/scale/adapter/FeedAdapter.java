/*
 * Binds FeedItem objects to feed rows in three layouts chosen by getItemViewType: photo posts with
 * a paged gallery, an optional sound clip and an owner menu, plus two web layouts whose picture is
 * shown either plainly or blurred. getView reuses rows through a ViewHolder kept as the view tag.
 * It binds handlers that open member details or a browser, toggle likes through
 * HolderOnClickListener.showLove, or delete through moreOperation and delete. Sound prefetch,
 * blurring and deletes run on BaseActivity.executorService, with view updates posted back to the
 * UI thread where needed. Share tasks load a thumbnail before sending a WeChat or Weibo message.
 */
package com.garmedex.scale.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.BaseBottomMenuActivity;
import com.garmedex.scale.BaseFeedActivity;
import com.garmedex.scale.BrowserActivity;
import com.garmedex.scale.FeedListActivity;
import com.garmedex.scale.MemberDetailActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.imp.OnHttpListener;
import com.garmedex.scale.model.Audio;
import com.garmedex.scale.model.Comment;
import com.garmedex.scale.model.FeedItem;
import com.garmedex.scale.model.Member;
import com.garmedex.scale.model.Photo;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.recorder.SoundPlayer;
import com.garmedex.scale.tools.ApiUtil;
import com.garmedex.scale.tools.DateUtil;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.widget.IndicatorView;
import com.garmedex.scale.widget.RTPullListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FeedAdapter extends BaseAdapter {

	/**
	 * Cast from the Context passed to either constructor, so any other activity type throws
	 * ClassCastException. The adapter relies on its soundPlayer, typeface, runTask,
	 * showCommentView and bottom-menu methods.
	 */
	private BaseFeedActivity context;
	private LayoutInflater inflater;
	private List<FeedItem> list;
	private SoundPlayer soundPlayer;
	/**
	 * Created lazily by moreOperation on first use and reused for every later menu, with its click
	 * handler rebound to the current item each time.
	 */
	private Button btDelete;
	private RTPullListView lvComments;
	private List<Comment> comments;
	private EditText etContent;
	private Button btSendCmmt;
	/**
	 * isLoading, loadedAll and cPage together track comment paging. CommentTask sets isLoading
	 * during a request, advances cPage after each parsed page and sets loadedAll when a page comes
	 * back short.
	 */
	private boolean isLoading;
	private AsyncTask<String, Void, Respond> cTask;
	private boolean loadedAll;
	private CommentAdapter commentAdapter;
	private View llTip;
	public View llMenus;
	public View rlBlur;
	/**
	 * When true, photo rows get a pager adapter over a null list instead of their photos, with no
	 * page listener, so their pictures are not bound while it is set.
	 */
	private boolean stopLoad;

	public void setStopLoad(boolean stopLoad){
		this.stopLoad = stopLoad;
	}
	public boolean isStopLoad(){
		return this.stopLoad;
	}
	/**
	 * Shared by every play animation: reset to 0 when a clip starts and incremented on the UI
	 * thread for each icon frame.
	 */
	private int playIconIndex;
	/**
	 * One of the FROM constants, or -1 from the two-argument constructor. delete uses it to choose
	 * between sending a broadcast, updating the FeedListActivity tip, or neither.
	 */
	private int from = -1;

	public FeedAdapter(Context context, List<FeedItem> list) {
		this.context = (BaseFeedActivity) context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		soundPlayer = this.context.soundPlayer;
	}

	public FeedAdapter(Context context, List<FeedItem> list, int from) {
		this.context = (BaseFeedActivity) context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		soundPlayer = this.context.soundPlayer;
		this.from = from;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public FeedItem getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public static final int PHOTO_TYPE = 0;
	public static final int WEB_TYPE = 1;
	public static final int RECIPE_TYPE = 2;

	/**
	 * Items whose type is neither photo nor web fall to PHOTO_TYPE. For web items, content types 1
	 * to 5 and 13 to 16 pick the recipe layout and all others the web layout; setPregnancy labels
	 * those same ranges. The result must stay below getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		int viewType = PHOTO_TYPE;
		if(getItem(position).getType().equals("photo")){
			viewType = PHOTO_TYPE;
		}else if(getItem(position).getType().equals("web")){
			int content_type = getItem(position).getType_struct().getContent_type();
			switch(content_type){
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 13:
			case 14:
			case 15:
			case 16:
				viewType = RECIPE_TYPE;
				break;
			default:
				viewType = WEB_TYPE;
				break;
			}
			
		}
		return viewType;
	}
	/**
	 * Must match the three layout constants, because the list only hands back a convertView
	 * inflated for the same view type; that is what lets getView trust the holder it finds in the
	 * tag.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FeedItem item = list.get(position); 
		if(item == null) return null;
		
		int type = getItemViewType(position);
		ViewHolder holder;
		// New rows inflate the layout for their type and cache its child views in a ViewHolder set
		// as the tag. Only the photo layout fills viewPager, tvPageIndex, ibPlay, ibMore and
		// vIndicator; the other two fill tvPregnancy, rlContent and ivPhoto.
		if(convertView == null){
			holder = new ViewHolder();
			switch(type){
			case PHOTO_TYPE:
				convertView = inflater.inflate(R.layout.feed_item_photo, null);
				holder.viewPager = (ViewPager) convertView.findViewById(R.id.viewPager);
				holder.tvPageIndex = (TextView) convertView.findViewById(R.id.tvPageIndex);
				holder.ibPlay = (ImageButton) convertView.findViewById(R.id.ibPlay);
				holder.tvPageIndex.setTypeface(context.getTypeface());
				holder.ibMore = (ImageButton) convertView.findViewById(R.id.ibMore);
				holder.vIndicator = (IndicatorView) convertView.findViewById(R.id.vIndicator);
				holder.vIndicator.setColor_not_selected(context.getResources().getColor(R.color.gray_80));
				holder.vIndicator.setColor_selected(context.getResources().getColor(R.color.gray_50));
				break;
			case WEB_TYPE:
				convertView = inflater.inflate(R.layout.feed_item_web, null);
				holder.tvPregnancy = (TextView) convertView.findViewById(R.id.tvPregnancy);
				holder.tvPregnancy.setTypeface(context.getTypeface());
				holder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rlContent);
				holder.ivPhoto =(ImageView) convertView.findViewById(R.id.ivPhoto);
				break;
			case RECIPE_TYPE:
				convertView = inflater.inflate(R.layout.feed_item_recipe, null);
				holder.tvPregnancy = (TextView) convertView.findViewById(R.id.tvPregnancy);
				holder.tvPregnancy.setTypeface(context.getTypeface());
				holder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rlContent);
				holder.ivPhoto =(ImageView) convertView.findViewById(R.id.ivPhoto);
				break;
			}
			holder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			holder.tvNickname = (TextView) convertView.findViewById(R.id.tvNickname);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
			holder.btComment = (Button) convertView.findViewById(R.id.btComment);
			holder.btLike = (Button) convertView.findViewById(R.id.btLike);
			UIUtil.setTypeface(context.getTypeface(),holder.tvNickname, holder.tvTime, holder.tvMessage, holder.btLike, holder.btComment);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// One listener per binding, holding this row's item, so like and comment taps act on the
		// item now shown even when the row view was recycled.
		HolderOnClickListener onClickListener = new HolderOnClickListener(item);
		switch(type){
		case PHOTO_TYPE:
			List<Photo> photos = item.getPic_list();
			// The pager's height follows the first photo's aspect ratio at full screen width,
			// capped at the screen height. With a 1080 wide screen and an 800 by 600 photo, the
			// pager is 1080 * 600 / 800 = 810 high. A photo without positive sizes leaves the
			// row's previous layout params in place.
			if(photos != null && photos.size() >= 1){
				Photo firstPhoto = photos.get(0);
				if(firstPhoto != null){
					int w = firstPhoto.getWidth();
					int h = firstPhoto.getHeight();
					if(w > 0 && h > 0){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.viewPager.getLayoutParams();
						params.width = CONSTANTS.SCREEN_WIDTH;
						params.height = params.width * h / w;
						if(params.height >= CONSTANTS.SCREEN_HEIGHT){
							params.height = CONSTANTS.SCREEN_HEIGHT;
						}
						holder.viewPager.setLayoutParams(params);
					}
				}
			
			// Two or more photos show the dot indicator set to the first page. The photo count is
			// also stored as the tag of the page label and of the indicator, so the page listener
			// can read it back.
			if(photos.size() >= 2){
				holder.tvPageIndex.setVisibility(View.VISIBLE);
				holder.tvPageIndex.setText("1/" + photos.size());
				holder.vIndicator.setVisibility(View.VISIBLE);
				holder.vIndicator.setPointNum(photos.size());
				holder.vIndicator.setPosition(0);
				holder.vIndicator.invalidate();
			}else{
				holder.tvPageIndex.setVisibility(View.GONE);
				holder.vIndicator.setVisibility(View.GONE);
			}
			holder.tvPageIndex.setVisibility(View.GONE);
			final TextView tv = holder.tvPageIndex;
			final IndicatorView indicatorView = holder.vIndicator;
			tv.setTag(photos.size());
			indicatorView.setTag(photos.size());
			// Content type 18 selects the three-argument FeedPagerAdapter constructor; every other
			// type uses the two-argument one.
			if (!stopLoad) {
				if(item.getType_struct().getContent_type() == 18){
					holder.viewPager.setAdapter(new FeedPagerAdapter(context, photos, true));
				}else{
					holder.viewPager.setAdapter(new FeedPagerAdapter(context, photos));
				}
				holder.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
					@Override
					public void onPageScrollStateChanged(int position) {}
					@Override
					public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {}
					@Override
					public void onPageSelected(int position) {
						// Turns the zero-based page into a one-based label, so the second of three
						// pages reads 2/3, and moves the indicator dot to the same page.
						tv.setText((position+1) + "/" + tv.getTag());
						indicatorView.setPointNum((Integer) tv.getTag());
						indicatorView.setPosition(position);
						indicatorView.invalidate();
					}
				});
			} else {
				holder.viewPager.setAdapter(new FeedPagerAdapter(context, null));
			}
			}else{
				holder.viewPager.setAdapter(new FeedPagerAdapter(context, photos));
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.viewPager.getLayoutParams();
				params.width = CONSTANTS.SCREEN_WIDTH;
				params.height = 0;
				holder.viewPager.setLayoutParams(params);
			}
			// Only the first sound clip is used. It is downloaded in the background as soon as the
			// row is bound, so a later tap can play the local copy.
			List<Audio> audios = item.getSounds();
			if(audios.size() > 0 && audios.get(0) != null){
				final String  soundurl = audios.get(0).getUrl();
				BaseActivity.executorService.submit(new Runnable() {

					@Override
					public void run() {
						FileUtil.downFile(soundurl);
					}
				});
				holder.ibPlay.setVisibility(View.VISIBLE);
				holder.ibPlay.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						// A tap on the clip that is already playing stops it and resets the icon.
						// Any other tap stops whatever is playing and starts this clip.
						boolean isStart = true;
						if(soundPlayer.isPlaying() && soundurl.equals(currentPlayUrl)){
							soundPlayer.stop();
							soundPlayer.release();
							isStart = false;
							((ImageButton)v).setImageResource(R.drawable.selector_feed_play);
						}
						if(isStart){
							currentPlayUrl = soundurl;
							soundPlayer.stop();
							soundPlayer.release();
							try {
								File file = null;
								// Remote urls map to a cached file in FileUtil.FEED_CACHA_SOUND
								// named by the last path segment, so a url ending in /x1 looks for
								// x1 there. Other values are names under FileUtil.SOUND_PATH. When
								// the file is absent, the player is given the original value.
								if(soundurl.startsWith("http")){
									String fileName = soundurl.substring(soundurl.lastIndexOf("/")+1);
									file = new File(FileUtil.FEED_CACHA_SOUND+fileName);
								}else{
									file = new File(FileUtil.SOUND_PATH+soundurl);
								}
								if(file.exists()){
									soundPlayer.setData(file.getAbsolutePath());
								}else{
									soundPlayer.setData(soundurl);
								}
								soundPlayer.start(new SoundPlayer.PlayImp() {
									
									@Override
									public void run() {
										BaseActivity.executorService.submit(new Runnable(){

											@Override
											public void run() {
												// playIconIndex is an adapter field. The icon advances every 300
												// ms through PLAY_ICON[0..3] and wraps with % 4.
												// Each change is posted to the UI thread because the
												// loop runs on a worker.
												playIconIndex=0;
												// 播放期间循环切换喇叭图标
												while (soundPlayer.isPlaying()) {
													context.runOnUiThread(new Runnable() {
														public void run() {
															((ImageButton)v).setImageResource(PLAY_ICON[playIconIndex++%4]);
														};
													});
													try {
														Thread.sleep(300);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
												}
											}
										});
									}
									
									@Override
									public void finish() {
										// Called when playback ends; it releases the player and
										// restores the play icon on the button that was tapped.
										soundPlayer.stop();
										soundPlayer.release();
										((ImageButton)v).setImageResource(R.drawable.selector_feed_play);
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}else{
				holder.ibPlay.setVisibility(View.GONE);
			}
			// The more button is shown only when the logged-in user's UUID matches the post's.
			// INVISIBLE keeps the button's space in the layout.
			if(UserInfoMrg.getInstance().getLoginInfo().getUUID().equals(item.getUUID())){
				holder.ibMore.setVisibility(View.VISIBLE);
			}else{
				holder.ibMore.setVisibility(View.INVISIBLE);
			}
			holder.ibMore.setOnClickListener(new ButtonOnClick(item));
			// Like button style and text color follow the item's is_my_love flag, which
			// HolderOnClickListener flips before the server replies.
			if(item.isIs_my_love()){
				holder.btLike.setBackgroundResource(R.drawable.selector_like_selected);
				holder.btLike.setTextColor(context.getResources().getColor(R.color.red_txt));
			}else{
				holder.btLike.setBackgroundResource(R.drawable.selector_like);
				holder.btLike.setTextColor(context.getResources().getColor(R.color.gray_70));
			}
			// Leading spaces pad the count so one- and two-digit numbers sit alike: 5 shows as two
			// spaces then 5, 42 as one space then 42, and anything above 99 as 99+. Zero or less
			// shows the comment label.
			int  comments_num = item.getComments_num();
			if(comments_num <= 0){
				holder.btComment.setText("评论");
			}else if(comments_num > 0 && comments_num <= 9){
				holder.btComment.setText("  "+item.getComments_num());
			}else if(comments_num <= 99){
				holder.btComment.setText(" "+item.getComments_num());
			}else{
				holder.btComment.setText("99+");
			}
			holder.btComment.setVisibility(View.VISIBLE);
			holder.btLike.setVisibility(View.VISIBLE);
			break;
		// Web rows compute like and comment texts but hide both buttons.
		case WEB_TYPE:
			if(item.isIs_my_love()){
				holder.btLike.setBackgroundResource(R.drawable.sel_liked_above_pic);
			}else{
				holder.btLike.setBackgroundResource(R.drawable.sel_like_abve_pic);
			}
			int  comments_num2 = item.getComments_num();
			if(comments_num2 <= 0){
				holder.btComment.setText("");
			}else if(comments_num2 > 0 && comments_num2 <= 99){
				holder.btComment.setText(""+item.getComments_num());
			}else{
				holder.btComment.setText("99+");
			}
			holder.btComment.setVisibility(View.GONE);
			holder.btLike.setVisibility(View.GONE);
			
			setPregnancy(holder.tvPregnancy, item);
			// The content box takes the first picture's aspect ratio at screen width. For example,
			// a 600 by 900 picture on a 1080 wide screen gives 1080 * 900 / 600 = 1620. The image
			// url gets a query carrying the screen width.
			if(item.getPic_list().size()>0){
				Photo photo = item.getPic_list().get(0);
				if(photo.getWidth()>0 && photo.getHeight()>0){
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.rlContent.getLayoutParams();
					params.height = CONSTANTS.SCREEN_WIDTH * photo.getHeight() / photo.getWidth();
					holder.rlContent.setLayoutParams(params);
				}
				String url = photo.getUrl() + "?imageView2/2/w/" + CONSTANTS.SCREEN_WIDTH;
				ImageLoader.getInstance().displayImage(url, holder.ivPhoto);
			}
			break;
		case RECIPE_TYPE:
			holder.btComment.setVisibility(View.GONE);
			holder.btLike.setVisibility(View.GONE);
			
			setPregnancy(holder.tvPregnancy, item);
			if(item.getPic_list().size()>0){
				Photo photo = item.getPic_list().get(0);
				if(photo.getWidth()>0 && photo.getHeight()>0){
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.rlContent.getLayoutParams();
					params.height = CONSTANTS.SCREEN_WIDTH * photo.getHeight() / photo.getWidth();
					holder.rlContent.setLayoutParams(params);
				}
				String url = photo.getUrl() + "?imageView2/2/w/" + CONSTANTS.SCREEN_WIDTH;
				// Recipe rows show the first picture blurred with radius 5 through setImageView
				// instead of loading it directly.
				setImageView(holder.ivPhoto, url,5);
			}
			break;
		}
		// Every row loads the avatar with a query carrying a 200 by 200 size.
		ImageLoader.getInstance().displayImage(item.getAvatar()+"?imageView2/1/w/200/h/200", holder.ivAvatar);
	
		
		// Recipe rows strip the substrings 每月 and 每周 from the nickname; other rows prefer a
		// non-empty alias over the nickname.
		if(type == RECIPE_TYPE){
			String name=item.getNickname();
			if(name.contains("每月")){
				name = name.replace("每月", "");
			}
			if(name.contains("每周")){
				name = name.replace("每周", "");
			}
			holder.tvNickname.setText(name);
		}else{
			if(!item.getAlias().equals("")){
				holder.tvNickname.setText(item.getAlias());// 显示别名
			}else{
				holder.tvNickname.setText(item.getNickname());
			}
		}
		if (getItemViewType(position) == RECIPE_TYPE) {
			// 食谱
			holder.tvMessage.setVisibility(View.GONE);
		} else {
			// 除去食谱
			if (item.getMessage() != null && !item.getMessage().equals("")) {
				holder.tvMessage.setText(item.getMessage());
				holder.tvMessage.setVisibility(View.VISIBLE);
			} else {
				holder.tvMessage.setVisibility(View.GONE);
			}
		}
		// DateUtil.transTime turns the item's dateline into the displayed time text.
		holder.tvTime.setText(DateUtil.transTime(item.getDateline()));
		
		holder.btLike.setOnClickListener(onClickListener);
		holder.btComment.setOnClickListener(onClickListener);
		// Avatar taps open member details only for photo posts, passing a Member built from the
		// item's UUID, nickname, alias and avatar.
		holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(item.getType().equals("photo")){
					Intent intent = new Intent(context, MemberDetailActivity.class);
					Member member = new Member();
					member.setUUID(item.getUUID());
					member.setNickname(item.getNickname());
					member.setAlias(item.getAlias());
					member.setAvatar(item.getAvatar());
					intent.putExtra("member", member);
					context.startNewActivity(intent);
				}
			}
		});
		// Row taps act only for web posts, opening BrowserActivity with the post url, the source
		// value feed and the item itself.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(item.getType().equals("web")){
					Intent intent = new Intent(context, BrowserActivity.class);
					String url = item.getType_struct().getUrl();
					if("http://api.app.example/".equals("http://test.api.app.example/")){
						url = url.replace("www", "test");
					}
					intent.putExtra("url", url);
					intent.putExtra("from", "feed");
					intent.putExtra("item", item);
					context.startNewActivity(intent);
				}
				
			}
		});
		return convertView;
	}
	
	public boolean isStopAnim() {
		return stopAnim;
	}

	public void setStopAnim(boolean stopAnim) {
		this.stopAnim = stopAnim;
	}

	private boolean stopAnim;
	/**
	 * Next comment page to request, starting at 1. CommentTask clears the comment list when it
	 * loads page 1 and increments this after each parsed page.
	 */
	private int cPage =1;

	/**
	 * Frames of the speaker animation cycled during playback. The loop in getView indexes them
	 * modulo 4, so the array must keep four entries.
	 */
	public static final int[] PLAY_ICON = new int[]{
		R.drawable.feed_horn_playing0,
		R.drawable.feed_horn_playing1,
		R.drawable.feed_horn_playing2,
		R.drawable.feed_horn_playing3};
	/**
	 * Caches a row's child views so recycled rows skip findViewById. Fields that belong to one
	 * layout stay null in the others.
	 */
	public static  class ViewHolder{
		public ImageView ivAvatar;
		public TextView tvNickname;
		public TextView tvTime;
		public ViewPager viewPager;
		public TextView tvMessage;
		public Button btComment;
		public Button btLike;
		public TextView tvPageIndex;
		public ImageButton ibPlay;
		public ImageButton ibMore;
		private IndicatorView vIndicator;
		public TextView tvPregnancy;
		private ImageView ivPhoto;
		private RelativeLayout rlContent;
	}
	/**
	 * Values for the from constructor argument. delete broadcasts delete_feeditem for
	 * FEED_FRAGMENT and toggles the FeedListActivity tip for LOVE_LIST_ACTIVITY.
	 */
	public static final class FROM {
		public static final int FEED_FRAGMENT = 0;
		public static final int LOVE_LIST_ACTIVITY = 1;
	}
	/**
	 * Handles only the more button, opening the delete menu for the bound item; other view ids are
	 * ignored.
	 */
	private class ButtonOnClick implements View.OnClickListener {

		private FeedItem item;
		
		public ButtonOnClick(FeedItem item) {
			this.item = item;
		}
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.ibMore:
				moreOperation(item);
				break;
			}
		}
	}
	/**
	 * Url of the clip last started. The play handler compares it so a second tap on the same
	 * playing clip stops it instead of restarting it.
	 */
	private String currentPlayUrl = "";
	/**
	 * Shared handler for one row's like and comment buttons. Items with a negative id ignore both
	 * taps.
	 */
	public class HolderOnClickListener implements View.OnClickListener {

		private FeedItem item;
		
		public HolderOnClickListener(FeedItem item) {
			this.item = item;
		}
		@Override
		public void onClick(final View v) {
			switch(v.getId()){
			case R.id.ibMore:
				moreOperation(item);
				break;
			// Opens the activity's comment view. When llTip is set, it shows the empty-comments
			// tip only if the item has no comments.
			case R.id.btComment:
				if(item.getId()<0){return;}
				context.showCommentView(item);
			
				if(item.getComments_num() <= 0){
					if(llTip != null){
						llTip.setVisibility(View.VISIBLE);
					}
				}else{
					if(llTip != null){
						llTip.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.btLike:
				// The flag flips and the list redraws at once. A request is sent only when none is
				// in flight for this item; showLove reconciles any further toggles once it
				// returns.
				if(item.getId()<0){return;}
				final boolean mylove = item.isIs_my_love();
				item.setIs_my_love(!mylove);
				notifyDataSetChanged();
				if(!item.isLoving()){
					showLove(v, mylove);
				}
				break;
			}
		}
		/**
		 * mylove is the state before the tap, so the request sends 0 to remove a like and 1 to add
		 * one, and beforeLoad marks the item busy. On a success reply, if the flag changed again
		 * during the request, another request is sent for the current state. For example, a like
		 * followed by an unlike before the reply leads to a second call with mylove true that
		 * sends 0. A non-success reply flips the flag back.
		 */
		public void showLove(final View v, final boolean mylove) {
			context.runTask(ApiUtil.feedlove("" + item.getFeed_id(), item.getIdtype(), mylove ? "0"
							: "1",
							UserInfoMrg.getInstance().getLoginInfo().getToken(),
							v,
							new OnHttpListener() {

								@Override
								public void beforeLoad(View v) {
									item.setLoving(true);
								}

								@Override
								public void loadSuccess(View v, Respond result) {
									if(JsonUtil.isRespondSuccss(result)) {
										// 请求期间状态又被切换时，按当前状态再同步一次
										if(!mylove){
											if(!item.isIs_my_love()){
												showLove(v, true);
											}
										}else{
											if(item.isIs_my_love()){
												showLove(v, false);
											}
										}
									}else{
										item.setIs_my_love(!item.isIs_my_love());
									}
									item.setLoving(false);
									notifyDataSetChanged();
								}

								@Override
								public void loadError(View v, Respond result) {
									// On loadError the flag is left as tapped, setMylove gets 0
									// when the flag is set and 1 otherwise, and the busy mark is
									// cleared without a redraw.
									item.setMylove(item.isIs_my_love() ? 0 : 1);
									item.setLoving(false);
								}
								
							}), "");
		}
	}

	/**
	 * Fetches one page of comments for an item, reading and filling the adapter fields comments,
	 * commentAdapter, lvComments and llTip.
	 */
	private class CommentTask extends AsyncTask<String, Void, Respond>{

		private FeedItem item;

		public CommentTask(FeedItem item) {
			this.item = item;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
			// Page 1 is a refresh, so earlier comments are cleared before the request.
			if(cPage == 1){
				comments.clear();
				commentAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected Respond doInBackground(String... params) {
			// Posts the comment-list service call with the current page number and a page size of
			// 99.
			Map<String, String> map = new HashMap<String, String>();
			map.put("service", "Feed_Comment.GetCommentList");
			map.put("feed_id", "" + item.getFeed_id());
			map.put("page", "" + cPage);
			map.put("perpage", "99");
			return UrlFormat.post(map);
		}
		
		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			if(cPage == 1){
				lvComments.onRefreshComplete();
			}
			// The data field is parsed as JSON and its comments array is mapped to Comment objects
			// with Gson. A parse failure is only logged and leaves cPage unchanged.
			if (JsonUtil.isRespondSuccss(result)) {
				try {
					JSONObject object = new JSONObject(result.getData())
							.getJSONObject("data");
					Gson gson = new Gson();
					List<Comment> list = gson
							.fromJson(
									object.optString("comments"),
									new TypeToken<List<Comment>>() {
									}.getType());
					if(list != null&&list.size()>0){
						comments.addAll(list);
						commentAdapter.notifyDataSetChanged();
					}
					// The empty tip shows only when page 1 returns nothing. A page of fewer than
					// 20 comments, say 7, marks loadedAll, and cPage advances after any parsed
					// reply.
					if(cPage == 1 && (list == null || list.size() == 0)){
						llTip.setVisibility(View.VISIBLE);
					}else{
						llTip.setVisibility(View.GONE);
					}
					if(list != null && list.size()<20){
						loadedAll = true;
					}
					cPage ++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// isLoading is cleared on every outcome, including a non-success reply.
			isLoading = false;
		}
	}
	/**
	 * After the confirm dialog, the item leaves the list and the view redraws before the server is
	 * told. A background post then sends the feed id to the delete service without reading the
	 * reply.
	 */
	private void delete(final FeedItem item) {
		DialogMrg.getInstance().showConfirmDialog(context, "确定删除帖子？","删除",
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						list.remove(item);
						notifyDataSetChanged();
						if(from == FROM.FEED_FRAGMENT){
							Intent intent = new Intent();
							intent.setAction("delete_feeditem");
							intent.putExtra("from",from);
							context.sendBroadcast(intent);
						}else if(from == FROM.LOVE_LIST_ACTIVITY){
							// From the love list, the activity's empty tip appears once the last
							// item is removed and hides otherwise.
							if(list.size() == 0){
								((FeedListActivity)context).llTip.setVisibility(View.VISIBLE);
							}else{
								((FeedListActivity)context).llTip.setVisibility(View.GONE);
							}
						}
						BaseActivity.executorService.submit(new Runnable() {
							
							@Override
							public void run() {
								Map<String,String> map = new HashMap<String, String>();
								map.put("service", "Feed.DeleteFeed");
								map.put("feed_id", "" + item.getFeed_id());
								UrlFormat.post(map);
							}
						});
					}
				});
	}
	
	/**
	 * 分享到微信，type 为 0 时分享到朋友圈，否则分享给好友
	 */
	public void shareToWeixin(int type , FeedItem item,Bitmap bmp) {
		// The share url depends on idtype: photoid items use the photo share string with a photoid
		// parameter, and blogid items use the blog string with a blogid parameter.
		WXWebpageObject webpage = new WXWebpageObject();
		if(item.getIdtype().equals("photoid")){
			webpage.webpageUrl = context.getResources().getString(R.string.http_share_photo) + "&photoid=" + item.getId();
		}else if(item.getIdtype().equals("blogid")){
			webpage.webpageUrl = context.getResources().getString(R.string.http_share_blog) + "&blogid=" + item.getId();
		}
		WXMediaMessage msg = new WXMediaMessage(webpage);
		// Titles over 20 characters are cut to their first 20 plus ..., so a 25-character message
		// keeps 20. A null or empty message uses a fixed photo title.
		String title = item.getMessage();
		if(title != null && !title.equals("")){
			if (title.length() > 20) {
				try {
					title = title.substring(0, 20) + "...";
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			msg.title = title;
		} else {
			msg.title = "来自Famille的照片";
		}
		msg.description = "Famille";
		// The thumbnail bitmap is compressed through BitmapUtil.compressByQuality before it is
		// attached to the message.
		msg.thumbData = BitmapUtil.compressByQuality(bmp, 32);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction string includes the current time, so requests made at different moments
		// carry different ids.
		req.transaction = "webpage" + String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Type 0 posts to the WeChat timeline and any other value sends to a chat.
		// ShareWxTask.TYPE_CIRCLE and TYPE_FRIEND are 0 and 1.
		if(type == 0){
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}else{
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		IWXAPI wxAPI = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
		wxAPI.registerApp("YOUR_WX_APP_ID");
		wxAPI.sendReq(req);
	}
	
	private void moreOperation(final FeedItem item) {
		// The blur behind the menu is refreshed before the bottom menu with its single delete
		// button is shown.
		final BaseBottomMenuActivity activity = context;
		activity.updateBlur();
		if (btDelete == null)
			btDelete = context.newRedButton("删除");
		activity.setOnClick(btDelete, new BaseBottomMenuActivity.OnClickImp() {
			@Override
			public void onClick() {
				delete(item);
			}
		});
		activity.showMenu("请选择", new Button[]{btDelete});
	}

	/**
	 * Content types 1 to 4 and 13 to 16 show a month label from the zero-based month_num, so
	 * month_num 2 shows month 3. Type 5 shows week_num as is. Types 6 and 9 to 12 have fixed
	 * labels, and any other type clears the text.
	 */
	private void setPregnancy(TextView tv, FeedItem item) {
		switch (item.getType_struct().getContent_type()) {
		case 1:
		case 2:
		case 3:
		case 4:
			tv.setText("孕" + (item.getType_struct().getMonth_num() + 1) + "月");
			break;
		case 5:
			tv.setText("孕" + item.getType_struct().getWeek_num() + "周");
			break;
		case 6:
			tv.setText("怀孕欢迎致词");
			break;
		case 9:
			tv.setText("产后饮食指导");
			break;
		case 10:
			tv.setText("产后适宜食物");
			break;
		case 11:
			tv.setText("产后饮食禁忌");
			break;
		case 12:
			tv.setText("产后体重恢复");
			break;
		case 13:
		case 14:
		case 15:
		case 16:
			tv.setText("育" + (item.getType_struct().getMonth_num() + 1) + "月");
			break;
		default:
			tv.setText("");
			break;
		}
	}
	
	/**
	 * Builds a Weibo message in two steps. The background step loads images; onPostExecute, back
	 * on the UI thread, wraps them in webpage and image objects and hands the request to the given
	 * share API.
	 */
	private class ShareSinaTask extends AsyncTask<String, Void, Bitmap>{

		private FeedItem item;
		private IWeiboShareAPI api;
		private Bitmap bigBm;

		public ShareSinaTask(FeedItem item, IWeiboShareAPI api) {
			this.item = item;
			this.api = api;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			// For photo items it loads a larger image with the !600 suffix into bigBm and returns
			// a 100 by 100 thumbnail. An exception, or a non-photo item, returns the app icon
			// resource instead.
			if(item.getIdtype().equals("photoid")){
				try {
					String imgUrl = item.getPiclist().get(0).getPic();
					bigBm = ImageLoader.getInstance().loadImageSync(imgUrl + "!600");
					return ImageLoader.getInstance().loadImageSync(imgUrl, new ImageSize(100,100));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.famille_icon);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			weiboMessage.mediaObject = getWebpageObj(result);
			weiboMessage.imageObject = getImageObj(result);
			
			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.multiMessage = weiboMessage;
			api.sendRequest(context, request);
		}
		 /**
	     * 创建多媒体（网页）消息对象。
	     * 
	     * @return 多媒体（网页）消息对象。
	     */
	    private WebpageObject getWebpageObj(Bitmap bitmap) {
	        // Each call gets a new GUID as its identifier. The action url follows the same idtype
	        // rule as shareToWeixin. A missing message leaves the default text empty and uses a
	        // fixed photo description.
	        WebpageObject mediaObject = new WebpageObject();
	        mediaObject.identify = Utility.generateGUID();
	        mediaObject.title = "Famille";
	        mediaObject.setThumbImage(bitmap);
	        if (item.getIdtype().equals("photoid")) {
				mediaObject.actionUrl = context.getResources().getString(
						R.string.http_share_photo)
						+ "&photoid=" + item.getId();
			} else if (item.getIdtype().equals("blogid")) {
				mediaObject.actionUrl = context.getResources().getString(
						R.string.http_share_blog)
						+ "&blogid=" + item.getId();
			}
	        if(item.getMessage()!=null&&!item.getMessage().equals("")){
	        	mediaObject.defaultText = item.getMessage();
	        	mediaObject.description = item.getMessage();
	        }else{
	        	mediaObject.defaultText = "";
	        	mediaObject.description = "来自Famille的照片";
	        }
	        return mediaObject;
	    }
	  /**
     * 创建图片消息对象。
     * 
     * @return 图片消息对象。
     */
    private ImageObject getImageObj(Bitmap bitmap) {
        ImageObject imageObject = new ImageObject();
        // The larger image loaded in the background is preferred; the thumbnail passed in is used
        // when bigBm was not loaded.
        if(bigBm != null){
        	imageObject.setImageObject(bigBm);
        }else{
        	imageObject.setImageObject(bitmap);
        }
        return imageObject;
    }
	}
	
	/**
	 * Loads a 100 by 100 thumbnail of the first picture for photo items, or the app icon for other
	 * items or on failure. It then calls shareToWeixin on the UI thread with the stored type.
	 */
	private class ShareWxTask extends AsyncTask<String, Void, Bitmap>{
		public static final int TYPE_CIRCLE = 0;
		public static final int TYPE_FRIEND = TYPE_CIRCLE + 1;
		public int type;
		public FeedItem item;
		public ShareWxTask(int type, FeedItem item) {
			this.type = type;
			this.item = item;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			if(item.getIdtype().equals("photoid")){
				try {
					String imgUrl = item.getPiclist().get(0).getPic();
					return ImageLoader.getInstance().loadImageSync(imgUrl, new ImageSize(100,100));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.famille_icon);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			shareToWeixin(type,item,result);
		}
	}
	
	public void setImageView(final ImageView iv,final String url,final int radius){
		// The view's tag holds the url it shows now, so a blur finished after the row was
		// recycled for another url is not put into it.
		iv.setTag(url);
		// A blurred copy is cached on disk under the url plus blur. When it exists it is shown
		// directly; otherwise the view stays invisible while the sharp image loads and is blurred.
		File file = DiskCacheUtils.findInCache(url+"blur", ImageLoader.getInstance().getDiskCache());
		if(file != null && file.exists()){
			iv.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(url + "blur", iv);
		}else{
			iv.setVisibility(View.INVISIBLE);
			ImageLoader.getInstance().displayImage(url, iv, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				
				}
				
				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					
				}
				
				@Override
				public void onLoadingComplete(String arg0, View arg1,
						final Bitmap loadedImage) {
					// 在后台生成模糊图并以 url+"blur" 为键存入磁盘缓存
					BaseActivity.executorService.submit(new Runnable() {
						
						@Override
						public void run() {
							// The blur runs on a mutable copy, so the loader's bitmap is left
							// intact. The copy is recycled only when doBlur returned a different
							// bitmap, and the result is recycled once saved because display
							// reloads it from the disk cache.
							if (loadedImage != null) {
								Bitmap copy = loadedImage.copy(loadedImage.getConfig(), true);
								final Bitmap bitmap = BitmapUtil.doBlur(copy, radius);
								if(!bitmap.equals(copy)){
									BitmapUtil.recycle(copy);
								}
								try {
									ImageLoader.getInstance().getDiskCache().save(url+"blur", bitmap);
								} catch (Exception e) {
									e.printStackTrace();
								}
								BitmapUtil.recycle(bitmap);
								context.runOnUiThread(new Runnable() {
									public void run() {
										if (url.equals(iv.getTag())) {
											iv.setVisibility(View.VISIBLE);
											ImageLoader.getInstance().displayImage(url + "blur", iv);
										}
									};
								});
							}
						}
					});
				}
				
				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				}
			});
		}
	}

	
}

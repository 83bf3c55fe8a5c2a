/*
 * Shows a paged, pull-to-refresh feed of FeedItem posts, optionally filtered to one group, with a
 * title bar that slides away while scrolling and a drop-down group picker. onActivityCreated wires
 * the views in initView, then initData sets the title, attaches FeedAdapter to the shared mList,
 * shows the cached first page from the SD card and asks the list to load. getFeedList runs
 * GetFeedListTask with the current page and group_id, and mTaskImp.doneLoading merges the parsed
 * page into mList, advances page and toggles the footer and the empty-list tip. Broadcasts
 * registered in regiReceiver edit mList or reload, and onDestroy cancels the task and unregisters
 * them.
 */
package com.garmedex.scale.fragment;

import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.BaseCommentActivity.FeedUIChange;
import com.garmedex.scale.BaseFeedActivity;
import com.garmedex.scale.MainActivity;
import com.garmedex.scale.PregnantChartActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.WeightScaleActivity;
import com.garmedex.scale.adapter.FeedAdapter;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.imp.GetFeedListTask;
import com.garmedex.scale.imp.OnTaskImp2;
import com.garmedex.scale.model.Baby;
import com.garmedex.scale.model.BaseInfo;
import com.garmedex.scale.model.FeedItem;
import com.garmedex.scale.model.Group;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.model.WeekAndDay;
import com.garmedex.scale.tools.DateUtil;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.widget.RTPullListView;
import com.garmedex.scale.widget.RTPullListView.OnRefreshListener;
import com.garmedex.scale.widget.RTPullListView.OnScrollImageListerer;
import com.garmedex.scale.widget.RTPullListView.OnScrollStopAndEndListener;
import com.garmedex.scale.widget.RTPullListView.TitleBarImp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives its own view clicks, the list's pull-to-refresh callback and its scroll-stopped-at-end
 * callback, which drives paging.
 */
public class FeedFragment extends Fragment implements OnClickListener,
		OnRefreshListener, OnScrollStopAndEndListener {

	/**
	 * Backing list handed to FeedAdapter in initData; every change here must be followed by
	 * adapter.notifyDataSetChanged for the rows to update.
	 */
	private List<FeedItem> mList = new ArrayList<FeedItem>();
	/**
	 * Host activity, set in onActivityCreated; it is null until then, so no view or task code may
	 * run earlier.
	 */
	private BaseFeedActivity context;

	private RTPullListView listView;
	/**
	 * Last started feed task, kept so onDestroy can cancel it.
	 */
	private AsyncTask<String, Void, Respond> task;
	private FeedAdapter adapter;
	private TextView tvTitle;
	/**
	 * True between preLoading and doneLoading; onEndAndStopScroll checks it so a second page
	 * request is not started while one is in flight.
	 */
	private boolean isLoading;
	private View footerView;
	private ImageView ivLogo;
	private ImageView ivShadow;
	private View llTip;
	private View viewBottom;
	private Animation logoUpAnimation;
	private Animation logoDownAnimation;
	private Animation shadowNarrowAnimation;
	private Animation shadowAmplifyAnimation;
	/**
	 * Next page number to request. It is reset to 1 on refresh and raised only after a page
	 * parses, e.g. a refresh asks for 1, success makes it 2, and the next scroll-end asks for 2.
	 */
	private int page = 1;
	/**
	 * Marks a full reload so that only that reload's doneLoading closes the refresh header and
	 * brings the title bar back.
	 */
	private boolean isRefresh;
	/**
	 * Set once a page returns fewer than GetFeedListTask.PERPAGE items; stops scroll-end paging
	 * until onRefresh clears it.
	 */
	private boolean hasLoadAll;
	/**
	 * Last speed reported by the list's scroll-image callback.
	 */
	private int mSpeed = 0;
	/**
	 * Moves the title bar from its place up by its own full height (Y goes from 0 to -1 of
	 * itself); the 200 ms duration and listener are set in initView.
	 */
	private Animation outAnimation = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
			0,
			Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, -1);;
	/**
	 * Reverse of outAnimation: brings the title bar down from one height above back to its place.
	 */
	private Animation inAnimation = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
			0,
			Animation.RELATIVE_TO_SELF, -1,
			Animation.RELATIVE_TO_SELF, 0);;
	private RelativeLayout rlTitle;
	/**
	 * Checked by animateHide and animateBack so a slide already under way is not restarted.
	 */
	private boolean outRunning;
	private boolean inRunning;

	/**
	 * One listener shared by every animation in this fragment; onAnimationEnd tells them apart by
	 * identity and either sets a view's final visibility or chains the next animation.
	 */
	AnimationListener animationListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

			// Any animation started with this listener sets both flags, the looping logo and
			// shadow animations included.
			outRunning = true;
			inRunning = true;

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

			if (animation.equals(outAnimation)) {

				// The translate animation does not keep its end position, so the title bar is
				// hidden at the end; otherwise it would jump back into view.
				rlTitle.setVisibility(View.GONE);
			}

			if (animation.equals(inAnimation)) {

				rlTitle.setVisibility(View.VISIBLE);

			}

			outRunning = false;
			inRunning = false;
			// Logo up and down, and shadow narrow and amplify, restart each other here, so the
			// bounce keeps looping until setTipUI(false) clears them.
			if (animation.equals(logoUpAnimation)) {

				ivLogo.startAnimation(logoDownAnimation);

			} else if (animation.equals(logoDownAnimation)) {

				ivLogo.startAnimation(logoUpAnimation);

			} else if (animation.equals(shadowNarrowAnimation)) {

				ivShadow.startAnimation(shadowAmplifyAnimation);

			} else if (animation.equals(shadowAmplifyAnimation)) {

				ivShadow.startAnimation(shadowNarrowAnimation);

			} else if (animation.equals(scaleInAnimation)) {
				// The panel's visibility changes only when the scale animation ends, so during
				// scale-in it still reads INVISIBLE to onClick and showOrHideSelectGroupPage.
				rlFeedSelectGroup.setVisibility(View.VISIBLE);
			} else if (animation.equals(scaleOutAnimation)) {
				rlFeedSelectGroup.setVisibility(View.INVISIBLE);
			}

		}
	};
	private Animation upAnimation;
	private TextView tvAll;
	private RelativeLayout rlFeedSelectGroup;
	private ListView lvGroup;
	private Animation scaleInAnimation;
	private Animation scaleOutAnimation;
	private Animation downAnimation;
	/**
	 * Movement threshold for the touch listener, 90% of the system touch slop (computed in
	 * addTitleBarAnim).
	 */
	private int touchSlop;
	private AnimatorSet hideAnimatorSet;
	private AnimatorSet backAnimatorSet;
	private int count = 0;
	private String group_id;

	/**
	 * Turns a null group id into "", which getFeedList sends to request the feed of all groups.
	 */
	public String getGroup_id() {
		if (group_id == null) {
			group_id = "";
		}
		return group_id;
	}

	public FeedAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Handles the actions registered in regiReceiver; it runs on the main thread, so it can change
	 * mList and the views directly.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();

			if (action.equals("refresh_feed_list")) {

				listView.goLoading();

			} else if (action.equals("refresh_feed_title")) {

				displayPregnancy();

			} else if (action.equals("add_post_item")) {

				// New post is inserted at the top right away. A negative id marks it as not yet
				// confirmed, and "post_success" later replaces that id.
				FeedItem item = (FeedItem) intent.getSerializableExtra("item");
				mList.add(0, item);
				adapter.notifyDataSetChanged();
				setTipUI(false);

				// Scrolls to the top 200 ms later instead of at once, so the adapter change has
				// been applied when the list moves.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						if (mList.size() > 0) {
							listView.setSelection(0);
						}

					}
				}, 200);

			} else if (action.equals("post_success")) {

				// Only the head item is updated, and only while its id is still negative. If the
				// "feed_id" extra is missing the id becomes -2, which stays negative.
				if (mList.size() != 0) {
					FeedItem item = mList.get(0);
					if (item != null && item.getId() < 0) {

						item.setId(intent.getIntExtra("feed_id", -2));
						adapter.notifyDataSetChanged();
					}
				}

			} else if (action.equals("change_name_success")) {

				boolean datachange = false;

				try {
					for (int i = 0; i < mList.size(); i++) {

						FeedItem item = mList.get(i);

						// Each item's uid is compared with that of a newly built BaseInfo, whose
						// name is copied over on a match. Any exception stops the loop, and the
						// updates made so far then remain in mList without a notify.
						BaseInfo baseInfo = new BaseInfo();

						if (item.getUid() == baseInfo.getUid()) {
							item.setName(baseInfo.getName());
							datachange = true;
						}

					}

					if (datachange) {
						adapter.notifyDataSetChanged();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (action.equals("change_avatar_success")) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (action
					.equals("delete_member_from_user_detail")
					|| action
							.equals("agree_to_be_member_from_user_detail")) {

				// Only resets paging: no load is started here, but the next fetch asks for page 1,
				// which clears mList in doneLoading.
				page = 1;

			} else if (action.equals("delete_feeditem")) {
				// A missing "from" extra gives -1, which matches no sender.
				int from = intent.getIntExtra("from", -1);
				// Only from == FEED_FRAGMENT updates the empty-list tip. Other senders are ignored.
				if (from == FeedAdapter.FROM.FEED_FRAGMENT) {
					if (mList.size() == 0) {
						setTipUI(true);
					} else {
						setTipUI(false);
					}
				}

			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_feed, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The host must be a BaseFeedActivity. initView has to run before initData because
		// initData uses listView and tvTitle.
		context = (BaseFeedActivity) getActivity();
		initView();
		initData();

	}

	private void initView() {

		getView().findViewById(R.id.ibSearch).setOnClickListener(this);

		listView = (RTPullListView) getView().findViewById(R.id.listView);
		listView.setonRefreshListener(this);
		// Later list callbacks depend on these listeners being set before any data arrives.
		listView.setNeedFixLocation(true);
		listView.setOnScrollStopAndEndListener(this);
		tvTitle = (TextView) getView().findViewById(R.id.tvTitle);
		tvTitle.setTypeface(context.getTypeface());
		tvTitle.setOnClickListener(this);
		View headerView = listView.getHeaderView();
		llTip = headerView.findViewById(R.id.llTip);
		llTip.setOnClickListener(this);

		ivLogo = (ImageView) headerView.findViewById(R.id.ivLogo);
		((TextView) headerView.findViewById(R.id.tvText))
				.setTypeface(context.getTypeface());

		// setImageAlpha is missing on older platforms
		try {
			ivLogo.setImageAlpha(127);
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
		}

		ivShadow = (ImageView) headerView.findViewById(R.id.ivShadow);

		// Inflated once and only added or removed by doneLoading, according to whether a full page
		// came back.
		footerView = LayoutInflater.from(context).inflate(R.layout.item_footer,
				null);

		rlTitle = (RelativeLayout) getView().findViewById(R.id.rlTitle);

		outAnimation.setDuration(200);
		outAnimation.setAnimationListener(animationListener);

		inAnimation.setDuration(200);
		inAnimation.setAnimationListener(animationListener);

		// Fast scrolls (speed above 9) tell the adapter to stop loading images; when the list asks
		// to resume, the flag is cleared and visible rows are rebound so their images load.
		listView.setOnScrollImageListerer(new OnScrollImageListerer() {

			@Override
			public void startLoadImg() {

				if (adapter.isStopLoad()) {

					adapter.setStopLoad(false);

					adapter.notifyDataSetChanged();
				}

			}

			@Override
			public void scrollSpeed(int speed) {

				mSpeed = speed;

				if (speed > 9) {

					adapter.setStopLoad(true);
				}

			}
		});

		// Both need rlTitle and the list in place, so they run last.
		addTitleBarAnim();

		initSelectGroupLayout();
	}

	private void initData() {

		displayPregnancy();

		// The adapter must exist before initFeedCache, which notifies it, and before the receiver
		// is registered, since its handlers use it.
		adapter = new FeedAdapter(context, mList, FeedAdapter.FROM.FEED_FRAGMENT);
		listView.setAdapter(adapter);

		// Lets the host activity request a rebind of the feed rows through this hook.
		context.setFeedUIChange(new FeedUIChange() {

			@Override
			public void uiChange() {
				adapter.notifyDataSetChanged();
			}
		});

		initFeedCache();

		// Marks the first load as a refresh so its doneLoading closes the refresh header.
		isRefresh = true;
		listView.goLoading();

		regiReceiver();

	}

	/**
	 * Sets the title from the login info's scale type. Type 1 shows the pregnancy week and day,
	 * e.g. week 0 day 3 shows day 4, week 5 day 0 shows week 5 only, and week 5 day 2 shows week 5
	 * plus 2 days. Type 2 shows the day count since the first baby's birthday, and any other type
	 * shows a fixed title.
	 */
	@SuppressWarnings("deprecation")
	private void displayPregnancy() {

		int type = UserInfoMrg.getInstance().getLoginInfo().getScale_info()
				.getType();

		if (type == 1) {
			WeekAndDay weekAndDay = DateUtil.getCurrentPregnantWeek();

			if (weekAndDay.getWeek() == 0) {
				tvTitle.setText("孕期第" + (weekAndDay.getDay() + 1) + "天");

			} else if (weekAndDay.getDay() == 0) {
				tvTitle.setText("孕" + weekAndDay.getWeek() + "周");

			} else {
				tvTitle.setText("孕" + weekAndDay.getWeek() + "周+"
						+ weekAndDay.getDay() + "天");
			}
		} else if (type == 2) {
			List<Baby> babys = UserInfoMrg.getInstance().getLoginInfo()
					.getScale_info().getBabys();
			// Birthday is stored in seconds and is scaled to milliseconds here; babys must hold at
			// least one entry.
			long birthday = babys.get(0).getBirthday() * 1000L;
			birthday = DateUtil.getOnlyDate(birthday);
			long current = System.currentTimeMillis();
			current = DateUtil.getOnlyDate(current);
			// Both times are cut to their dates, so a baby born today gives 0 whole days, plus 1
			// and 0.5, truncated to day 1; born 3 days ago gives day 4.
			int days = (int) ((current - birthday) / DateUtil.TIME_A_DAY + 1 + 0.5f);
			tvTitle.setText("宝宝出生第" + days + "天");
		} else {
			tvTitle.setText("体重助手");
		}

		if ("http://api.scaleapp.example/".equals("http://test.api.scaleapp.example/")) {
			tvTitle.append("（debug）");
		}

	}

	/**
	 * Fills mList with the last cached unfiltered first page (JSON with data.feeds), so the feed
	 * shows before the network reply. A missing or empty file, or one that fails to parse, leaves
	 * the list as it was.
	 */
	private void initFeedCache() {

		String json = FileUtil.getTxtFromSD(FileUtil.FEED_CACHA_TEXT + "feed"
				+ ".txt");
		if (json == null || json.equals("")) {
			return;
		}
		try {

			JSONObject object = new JSONObject(json).getJSONObject("data");
			Gson gson = new Gson();
			List<FeedItem> tempList = gson.fromJson(
					object.optString("feeds"),
					new TypeToken<List<FeedItem>>() {
					}.getType());

			if (tempList != null && tempList.size() > 0) {

				mList.addAll(tempList);
				adapter.notifyDataSetChanged();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Registered on the host activity and unregistered in onDestroy; each action here must have a
	 * branch in receiver.onReceive.
	 */
	private void regiReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("add_post_item");
		filter.addAction("post_success");
		filter.addAction("change_name_success");
		filter.addAction("change_avatar_success");
		filter.addAction("delete_member_from_user_detail");
		filter.addAction("agree_to_be_member_from_user_detail");
		filter.addAction("delete_feeditem");
		filter.addAction("refresh_feed_title");
		filter.addAction("refresh_feed_list");
		context.registerReceiver(receiver, filter);
	}

	/**
	 * Shows or hides the empty-feed tip in the list header. Showing does nothing when the tip is
	 * already visible, so the bounce is not restarted. The four animations are built once, and the
	 * first pair starts after 400 ms. Hiding clears the current logo and shadow animations.
	 */
	private void setTipUI(boolean visible) {

		if (visible) {

			if (llTip.getVisibility() != View.VISIBLE) {

				llTip.setVisibility(View.VISIBLE);

				if (logoUpAnimation == null) {

					// Logo rises by 10% of its own height over 1 s with acceleration;
					// logoDownAnimation brings it back with deceleration.
					logoUpAnimation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, -0.1f);
					logoUpAnimation.setDuration(1000);
					AccelerateInterpolator interpolator = new AccelerateInterpolator();
					logoUpAnimation.setInterpolator(interpolator);
					logoUpAnimation.setAnimationListener(animationListener);
				}

				if (logoDownAnimation == null) {

					logoDownAnimation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, -0.1f,
							Animation.RELATIVE_TO_SELF, 0);
					logoDownAnimation.setDuration(1000);
					DecelerateInterpolator interpolator = new DecelerateInterpolator();
					logoDownAnimation.setInterpolator(interpolator);
					logoDownAnimation.setAnimationListener(animationListener);
				}

				if (shadowNarrowAnimation == null) {

					// Shadow narrows to 70% width about its center while the logo rises and widens
					// back while it falls, as both loops run 1 s.
					shadowNarrowAnimation = new ScaleAnimation(1f, 0.7f, 1f, 1f,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					shadowNarrowAnimation.setDuration(1000);
					AccelerateInterpolator interpolator = new AccelerateInterpolator();
					shadowNarrowAnimation.setInterpolator(interpolator);
					shadowNarrowAnimation.setAnimationListener(animationListener);
				}

				if (shadowAmplifyAnimation == null) {

					shadowAmplifyAnimation = new ScaleAnimation(0.7f, 1f, 1f,
							1f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					shadowAmplifyAnimation.setDuration(1000);
					DecelerateInterpolator interpolator = new DecelerateInterpolator();
					shadowAmplifyAnimation.setInterpolator(interpolator);
					shadowAmplifyAnimation
							.setAnimationListener(animationListener);
				}

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						ivLogo.startAnimation(logoUpAnimation);
						ivShadow.startAnimation(shadowNarrowAnimation);
					}
				}, 400);
			}

		} else {
			llTip.setVisibility(View.GONE);
			ivLogo.clearAnimation();
			ivShadow.clearAnimation();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tvTitle:
			// The title toggles the group picker; the actual open or close is decided by
			// showOrHideSelectGroupPage.
			if (rlFeedSelectGroup.getVisibility() == View.VISIBLE) {
				showOrHideSelectGroupPage(false);
			} else {
				showOrHideSelectGroupPage(true);

			}

			break;
		case R.id.ibSearch:

			// With no bound scale the bind dialog is shown instead, which requires the host to be
			// a MainActivity.
			if (UserInfoMrg.getInstance().getLoginInfo().getScaleNum() <= 0) {
				((MainActivity) context).showBindDialog();
				return;
			}

			// Pregnancy accounts (type 1) open the pregnancy chart; all others open the weight
			// screen with scaleFlag false.
			if (UserInfoMrg.getInstance().getLoginInfo().getScale_info()
					.getType() == 1) {

				context.startNewActivity(new Intent(context,
						PregnantChartActivity.class));
			} else {
				Intent intent = new Intent(context, WeightScaleActivity.class);
				intent.putExtra("scaleFlag", false);
				context.startNewActivity(intent);
			}
			break;

		case R.id.viewBottom:

			showOrHideSelectGroupPage(false);
			break;
		case R.id.rlFeedSelectGroup:

			showOrHideSelectGroupPage(false);
			break;
		case R.id.llTip:

			UIUtil.gotoScanQrCode(context);
			break;

		default:
			break;
		}

	}

	/**
	 * Restarts paging from page 1, clears the all-loaded mark and refreshes the title text as
	 * well.
	 */
	@Override
	public void onRefresh() {

		page = 1;
		hasLoadAll = false;
		isRefresh = true;
		getFeedList();
		displayPregnancy();

	}

	/**
	 * Sends the page as a string and group_id, where "" requests every group.
	 */
	private void getFeedList() {

		task = new GetFeedListTask(mTaskImp);
		if (group_id == null) {
			group_id = "";
		}
		context.runTask(task, page + "", group_id);

	}

	/**
	 * Callbacks for GetFeedListTask. doneLoading closes a pending refresh, parses data.feeds from
	 * the reply, updates paging and the footer, and shows the empty tip when mList ends up empty.
	 */
	private OnTaskImp2 mTaskImp = new OnTaskImp2() {

		@Override
		public void preLoading() {

			isLoading = true;

		}

		@Override
		public void doneLoading(Respond result) {

			isLoading = false;
			if (isRefresh) {
				isRefresh = false;
				animateBack();
				listView.onRefreshComplete();
			}

			if (JsonUtil.isRespondSuccss(result)) {

				try {

					Gson gson = new Gson();
					List<FeedItem> list = gson.fromJson(
							new JSONObject(result.getData()).getJSONObject(
									"data").getJSONArray("feeds").toString(),
							new TypeToken<List<FeedItem>>() {
							}.getType());

					// a full page of 10 means more may follow
					if (list != null && list.size() == GetFeedListTask.PERPAGE) {

						if (listView.getFooterViewsCount() == 0) {

							listView.addFooterView(footerView);
						}

					} else {
						hasLoadAll = true;
						if (listView.getFooterViewsCount() == 1) {

							listView.removeFooterView(footerView);
						}
					}

					// Page 1 replaces the list. Only the unfiltered feed (empty group_id) is
					// written to the cache, so initFeedCache always shows the all-groups feed.
					if (page == 1) {
						mList.clear();
						if (group_id == null || group_id.equals("")) {
							FileUtil.saveTxtToSD(result.getData(),
									FileUtil.FEED_CACHA_TEXT, "feed" + ".txt");
						}

					}

					if (list != null) {
						mList.addAll(list);
					}

					adapter.notifyDataSetChanged();
					// Reached only after a successful parse; a failed reply leaves page as is, so
					// the next scroll-end asks for the same page again.
					page++;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Runs after failed replies too, so an empty list always shows the tip.
			if (mList.size() == 0) {
				setTipUI(true);
			} else {
				setTipUI(false);
			}

		}
	};

	/**
	 * Called when scrolling stops at the list end; it fetches the next page unless a load is
	 * running or the last page has come.
	 */
	@Override
	public void onEndAndStopScroll() {

		if (!isLoading && !hasLoadAll) {
			getFeedList();
		}

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		if (task != null) {
			task.cancel(true);
		}
		// Pairs with regiReceiver in initData; the receiver stays registered for the fragment's
		// whole life, not just while visible.
		context.unregisterReceiver(receiver);
	}

	@Override
	public void onPause() {

		super.onPause();
		// Analytics session pause and resume follow the fragment's own pause and resume.
		MobclickAgent.onPause(context);

		// Closes any dialog shown by DialogMrg so it does not outlive the paused screen.
		DialogMrg.getInstance().dismiss();
	}

	@Override
	public void onResume() {

		super.onResume();
		MobclickAgent.onResume(context);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);

	}

	public void scrollToTop() {

		// Scrolls up by fifteen screen heights in 500 ms, enough to reach the top of a long feed.
		listView.smoothScrollBy(0 - CONSTANTS.SCREEN_HEIGHT * 15, 500);
	}

	private List<Group> groups = new ArrayList<Group>();

	/**
	 * Jumps to the first row, starts a reload and forces the title bar back into view; used after
	 * the group filter changes.
	 */
	public void refreshListView() {
		if (mList.size() > 0) {
			listView.setSelection(0);
		}
		listView.goLoading();
		rlTitle.setVisibility(View.VISIBLE);

	}

	/**
	 * Rows for the group picker. Each row caches its TextView in the view tag, and an empty group
	 * name gets a default label. Tapping an unselected group makes it the only selected one, puts
	 * its name in the title, closes the panel, sets group_id to its id as a string and reloads the
	 * feed.
	 */
	private BaseAdapter lvGroupAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tvGroupname;
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.item_feed_select_group, null);
				tvGroupname = (TextView) convertView
						.findViewById(R.id.tvGroupName);
				tvGroupname.setTypeface(context.getTypeface());
				convertView.setTag(tvGroupname);
			} else {
				tvGroupname = (TextView) convertView.getTag();
			}

			String name = getItem(position).getGroupname();

			if (name.equals("")) {
				name = "我的家庭群";
			}
			final Group group = getItem(position);

			tvGroupname.setSelected(group.isSelect());

			tvGroupname.setText(name);

			tvGroupname.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (!group.isSelect()) {
						for (int i = 0; i < groups.size(); i++) {
							groups.get(i).setSelect(false);
						}
						group.setSelect(true);
						notifyDataSetChanged();
						tvAll.setSelected(false);
						tvTitle.setText(((TextView) v).getText());

						showOrHideSelectGroupPage(false);

						group_id = group.getGroup_id() + "";

						refreshListView();

					}

				}
			});

			return convertView;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public Group getItem(int position) {

			return groups.get(position);
		}

		@Override
		public int getCount() {

			return groups.size();
		}
	};
	private ImageView ivArrow;

	/**
	 * Fills groups from the cached list if there is one. The "all" entry starts selected to match
	 * the empty group_id. The panel and the dimmed bottom view start INVISIBLE, which
	 * showOrHideSelectGroupPage checks for exactly.
	 */
	private void initSelectGroupLayout() {

		if (JsonUtil.getCacheGroupList() != null) {
			groups.addAll(JsonUtil.getCacheGroupList());
		}

		ivArrow = (ImageView) getView().findViewById(R.id.ivArrow);
		tvAll = (TextView) getView().findViewById(R.id.tvAll);
		tvAll.setTypeface(context.getTypeface());
		tvAll.setSelected(true);
		tvAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Acts only when "all" is not already selected: it clears every group's mark,
				// closes the panel, resets group_id to "" and reloads.
				if (!v.isSelected()) {
					tvAll.setSelected(true);
					for (int i = 0; i < groups.size(); i++) {
						groups.get(i).setSelect(false);
					}

					lvGroupAdapter.notifyDataSetChanged();
					showOrHideSelectGroupPage(false);
					group_id = "";
					refreshListView();

				}

			}
		});

		((TextView) getView().findViewById(R.id.tvGroupText))
				.setTypeface(context.getTypeface());
		lvGroup = (ListView) getView().findViewById(R.id.lvGroup);
		lvGroup.setAdapter(lvGroupAdapter);

		scaleInAnimation = AnimationUtils.loadAnimation(context,
				R.anim.scalein_feed_select_group);
		scaleInAnimation.setAnimationListener(animationListener);

		scaleOutAnimation = AnimationUtils.loadAnimation(context,
				R.anim.scaleout_feed_select_group);
		scaleOutAnimation.setAnimationListener(animationListener);

		// The arrow turns 180 degrees about its center when the panel opens; fillAfter keeps it
		// turned until upAnimation turns it back.
		downAnimation = new RotateAnimation(0, 180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		downAnimation.setDuration(300);
		downAnimation.setFillAfter(true);

		upAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		upAnimation.setFillAfter(true);
		upAnimation.setDuration(300);

		rlFeedSelectGroup = (RelativeLayout) getView().findViewById(
				R.id.rlFeedSelectGroup);
		rlFeedSelectGroup.setVisibility(View.INVISIBLE);
		rlFeedSelectGroup.setOnClickListener(this);

		viewBottom = getView().findViewById(R.id.viewBottom);
		viewBottom.setOnClickListener(this);
		viewBottom.setVisibility(View.INVISIBLE);
	}

	/**
	 * Replaces groups with the cached list only when one exists; otherwise the current entries
	 * stay.
	 */
	public void refreshSelectGroupLayout() {

		if (JsonUtil.getCacheGroupList() != null) {
			groups.clear();
			groups.addAll(JsonUtil.getCacheGroupList());
			lvGroupAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Opens the panel only from INVISIBLE and closes it only from VISIBLE. The close branch does
	 * not check isShow, so a show request while the panel is VISIBLE closes it.
	 */
	private void showOrHideSelectGroupPage(boolean isShow) {

		if (isShow && rlFeedSelectGroup.getVisibility() == View.INVISIBLE) {
			// The cached list may have arrived since the panel was built; the chosen group stays marked.
			refreshSelectGroupLayout();
			for (int i = 0; i < groups.size(); i++) {
				groups.get(i).setSelect((groups.get(i).getGroup_id() + "").equals(group_id));
			}
			rlFeedSelectGroup.startAnimation(scaleInAnimation);
			ivArrow.startAnimation(downAnimation);
			viewBottom.setVisibility(View.VISIBLE);

		} else if (rlFeedSelectGroup.getVisibility() == View.VISIBLE) {
			rlFeedSelectGroup.startAnimation(scaleOutAnimation);
			ivArrow.startAnimation(upAnimation);
			viewBottom.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Last first-visible row seen by onScroll and the latest scroll state, used to tell scroll
	 * direction during a fling.
	 */
	private int lastPosition = 0;
	private int listScrollState = 0;

	/**
	 * Threshold is 90% of the system slop, e.g. 24 px becomes 21 px. Both touch drags and list
	 * flings hide or restore the title bar.
	 */
	private void addTitleBarAnim() {

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		touchSlop = (int) (touchSlop * 0.9);
		listView.setOnTouchListener(onTouchListener);

		listView.setTitleBarImp(new TitleBarImp() {

			@Override
			public void onScrollStateChanged(int scrollState) {

				listScrollState = scrollState;
			}

			@Override
			public void onScroll(int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// At the first item the bar is always brought back. Deeper in the list, only
				// flings (SCROLL_STATE_FLING) hide or show it, following the scroll direction.
				if (firstVisibleItem == 0) {
					animateBack();
				}

				if (firstVisibleItem > 0) {
					if (firstVisibleItem > lastPosition && listScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						animateHide();
					}
					if (firstVisibleItem < lastPosition && listScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						animateBack();
					}
				}

				// Stored after each callback so the next one can compare rows.
				lastPosition = firstVisibleItem;
			}
		});
	}

	/**
	 * Drag-based title bar control. The first MOVE of a gesture only records a baseline. Later
	 * moves past touchSlop, away from the first row, compare Y with the last position: with slop
	 * 21, going from 500 to 470 gives -30, which hides the bar, and lastY becomes 470. UP and
	 * CANCEL reset the state for the next gesture.
	 */
	private OnTouchListener onTouchListener = new OnTouchListener() {
		boolean init;
		float lastY = 0f;
		float currentY = 0f;
		int lastDirection = 0;
		int currentDirection = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				if (!init) {
					init = true;
					lastY = event.getY();
					currentY = event.getY();
					currentDirection = 0;
					lastDirection = 0;
					break;
				}
				// hide the title bar on upward drags, show it on downward ones
				if (listView.getFirstVisiblePosition() > 0) {
					float tmpCurrentY = event.getY();
					if (Math.abs(tmpCurrentY - lastY) > touchSlop) {
						currentY = tmpCurrentY;
						currentDirection = (int) (currentY - lastY);
						if (lastDirection != currentDirection) {
							if (currentDirection < 0) {
								animateHide();
							} else {
								animateBack();
							}
						}
						lastY = currentY;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				init = false;
				currentDirection = 0;
				lastDirection = 0;
				break;
			}
			// Returns false so the list still receives every event and scrolls normally.
			return false;
		}
	};

	/**
	 * Starts the slide-in only when the bar is hidden and no slide is running, so repeated calls
	 * during one scroll start it once.
	 */
	private void animateBack() {

		if (!inRunning && rlTitle.getVisibility() != View.VISIBLE) {
			rlTitle.startAnimation(inAnimation);
		}
	}

	/**
	 * Slide-out counterpart: starts only when the bar is visible and no slide is running.
	 */
	private void animateHide() {

		if (!outRunning && rlTitle.getVisibility() == View.VISIBLE) {
			rlTitle.startAnimation(outAnimation);
		}
	}

}

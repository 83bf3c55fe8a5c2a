/*
 * A ListView whose first header is a refresh head, hidden by a top padding of minus its own
 * height. onTouchEvent records a start Y while the first item is visible and turns a third of the
 * downward finger travel into head padding. It moves between DONE, PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH, and a release when armed switches to REFRESHING and calls onRefresh.
 * changeHeaderViewByState alone sets the head's widgets and padding for each state. The list is
 * its own scroll listener: it tracks the first visible item and reports scroll speed and the end
 * of the list.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmedex.scale.R;

/**
 * Pull-down-to-refresh list: a hidden head (listview_refresh_head) above an optional content
 * header (attr header_layout), released past its height it calls OnRefreshListener.onRefresh();
 * onRefreshComplete() hides it again.
 */
public class RTPullListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * DONE is both the initial state and the idle state.
	 */
	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	// 手指移动距离与头部下拉距离之比
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;
	/**
	 * The head's natural height: the pull needed to arm a refresh, and the size of the hiding
	 * padding.
	 */
	private int headContentHeight;

	private View headerView;

	private int state = DONE;
	/**
	 * True while startY belongs to the current gesture; cleared on up or cancel.
	 */
	private boolean isRecorded;
	/**
	 * Set on entering RELEASE_TO_REFRESH, so that falling back to PULL_TO_REFRESH plays the
	 * reverse arrow rotation.
	 */
	private boolean isBack;
	private int startY;
	/**
	 * The first visible position from onScroll. A pull only starts while it is 0, meaning the
	 * refresh head is at the top.
	 */
	private int firstItemIndex;
	private boolean needFixLocation;

	// 滚动速度（条/秒）
	private int lastFirstItem;
	/**
	 * Start time of the interval over which onScroll measures speed.
	 */
	private long lastTime;
	private int scrollState = SCROLL_STATE_IDLE;

	private OnRefreshListener refreshListener;
	private OnScrollStopAndEndListener scrollStopAndEndListener;
	private OnScrollImageListerer scrollImageListerer;
	private TitleBarImp titleBarImp;
	protected OnUpScrollListener upScrollListener;

	public RTPullListView(Context context) {
		super(context);
		init(context, null);
	}

	public RTPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RTPullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(context);
		headView = inflater.inflate(R.layout.listview_refresh_head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		// UNSPECIFIED specs give the head's natural height before the list has any size.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// A negative top padding equal to the height pushes the head's content out of view while
		// the head stays in the list.
		headView.setPadding(0, -headContentHeight, 0, 0);
		// Added first and not selectable, so the head is position 0.
		addHeaderView(headView, null, false);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RTPullListView);
			int layout = a.getResourceId(R.styleable.RTPullListView_header_layout, 0);
			a.recycle();
			if (layout != 0) {
				headerView = inflater.inflate(layout, this, false);
				addHeaderView(headerView);
			}
		}

		// The arrow turns to -180 when a refresh is armed and back when it is disarmed; fillAfter
		// keeps the end angle.
		animation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(250);
		animation.setFillAfter(true);
		reverseAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		setOnScrollListener(this);
		changeHeaderViewByState();
	}

	/**
	 * header_layout 指定的内容头部，没有时为 null
	 */
	public View getHeaderView() {
		return headerView;
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setOnScrollStopAndEndListener(OnScrollStopAndEndListener l) {
		this.scrollStopAndEndListener = l;
	}

	public void setOnScrollImageListerer(OnScrollImageListerer l) {
		this.scrollImageListerer = l;
	}

	public void setTitleBarImp(TitleBarImp titleBarImp) {
		this.titleBarImp = titleBarImp;
	}

	/**
	 * true：goLoading 时保持列表当前位置；false：先回到顶部露出刷新头
	 */
	public void setNeedFixLocation(boolean needFixLocation) {
		this.needFixLocation = needFixLocation;
	}

	/**
	 * 显示刷新状态并立即回调 onRefresh
	 */
	public void goLoading() {
		state = REFRESHING;
		changeHeaderViewByState();
		if (!needFixLocation) {
			// Scrolling to position 0 brings the open head into view.
			setSelection(0);
		}
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * 刷新结束，收起刷新头并记录更新时间
	 */
	public void onRefreshComplete() {
		// The update time is written only when a refresh was actually running.
		boolean wasRefreshing = state == REFRESHING;
		state = DONE;
		if (wasRefreshing) {
			lastUpdatedTextView.setText("最近更新：" + DateFormat.format("MM-dd kk:mm", System.currentTimeMillis()));
		}
		changeHeaderViewByState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no refresh listener, pulls are not tracked at all.
		if (refreshListener != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// If the list is not at its top on down, the first move at the top records startY
				// instead. A scroll that reaches the top mid-gesture therefore starts the pull
				// from there.
				if (firstItemIndex == 0 && !isRecorded) {
					isRecorded = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A release below the threshold hides the head. A release past it starts the
				// refresh, and the head stays open until onRefreshComplete.
				if (state == PULL_TO_REFRESH) {
					state = DONE;
					changeHeaderViewByState();
				} else if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					refreshListener.onRefresh();
				}
				isRecorded = false;
				isBack = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				if (!isRecorded && firstItemIndex == 0) {
					isRecorded = true;
					startY = tempY;
				}
				// No pull is tracked while refreshing.
				if (state != REFRESHING && isRecorded) {
					// A third of the finger travel counts, so with a 60-high head the refresh arms
					// after 180 px of downward movement.
					int pull = (tempY - startY) / RATIO;
					if (state == RELEASE_TO_REFRESH) {
						// Holding the list at position 0 keeps the growing head in view.
						setSelection(0);
						if (pull < headContentHeight && pull > 0) {
							state = PULL_TO_REFRESH;
							changeHeaderViewByState();
						} else if (pull <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					} else if (state == PULL_TO_REFRESH) {
						setSelection(0);
						if (pull >= headContentHeight) {
							state = RELEASE_TO_REFRESH;
							isBack = true;
							changeHeaderViewByState();
						} else if (pull <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					} else if (state == DONE && pull > 0) {
						state = PULL_TO_REFRESH;
						changeHeaderViewByState();
					}
					if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
						// The padding is pull minus height: 0 keeps the head hidden, and with a
						// 60-high head a pull of 90 gives 30 px of space above it.
						headView.setPadding(0, pull - headContentHeight, 0, 0);
					}
				}
				break;
			}
		}
		// The list still gets every event, so normal scrolling goes on alongside the pull.
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			tipsTextView.setText("松开刷新");
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			if (isBack) {
				// 从“松开刷新”退回，箭头转回
				isBack = false;
				arrowImageView.startAnimation(reverseAnimation);
			}
			tipsTextView.setText("下拉刷新");
			break;
		case REFRESHING:
			// Zero padding shows the head exactly, holding it open during the refresh.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新…");
			break;
		case DONE:
		default:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (titleBarImp != null) {
			titleBarImp.onScrollStateChanged(scrollState);
		}
		// On stop, image loading is signalled and, when the last item is visible, the end of the
		// list is reported. Any other scroll state starts a new speed measurement.
		if (scrollState == SCROLL_STATE_IDLE) {
			if (scrollImageListerer != null) {
				scrollImageListerer.startLoadImg();
			}
			if (scrollStopAndEndListener != null && getCount() > 0
					&& getLastVisiblePosition() == getCount() - 1) {
				scrollStopAndEndListener.onEndAndStopScroll();
			}
		} else {
			lastFirstItem = getFirstVisiblePosition();
			lastTime = System.currentTimeMillis();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
		if (titleBarImp != null) {
			titleBarImp.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
		}
		// Speed is items per second since the last change. For example, 3 items in 150 ms gives 3
		// × 1000 / 150 = 20. dt is at least 1 so it is never 0.
		if (scrollState != SCROLL_STATE_IDLE && firstVisibleItem != lastFirstItem) {
			long now = System.currentTimeMillis();
			long dt = Math.max(now - lastTime, 1);
			int speed = (int) (Math.abs(firstVisibleItem - lastFirstItem) * 1000L / dt);
			lastFirstItem = firstVisibleItem;
			lastTime = now;
			if (scrollImageListerer != null) {
				scrollImageListerer.scrollSpeed(speed);
			}
		}
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnScrollStopAndEndListener {
		void onEndAndStopScroll();
	}

	public interface OnScrollImageListerer {
		void startLoadImg();

		void scrollSpeed(int speed);
	}

	public interface TitleBarImp {
		void onScrollStateChanged(int scrollState);

		void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/**
	 * HideTopListView：手指下滑时通知
	 */
	public interface OnUpScrollListener {
		void onUpAction();
	}
}

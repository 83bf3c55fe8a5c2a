/*
 * A RelativeLayout that stacks the head, the content and the foot into one column offset by
 * pullDownY + pullUpY, so a pull moves all three together. dispatchTouchEvent sees every event
 * before the children. It turns vertical finger movement into pullDownY at the content's top or
 * pullUpY at its bottom, and moves the state from INIT through RELEASE_TO_* to REFRESHING/LOADING.
 * On release, hide() slides the offset to its rest value. refreshFinish/loadmoreFinish set DONE
 * and later slide the offset to 0 and return to INIT.
 */
package com.garmedex.scale.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.R;

/**
 * Pull-to-refresh and pull-to-load-more layout: children are head (refresh_head), pullable content
 * and foot (load_more); when the XML gives only the content, head and foot are added here. Pulling
 * the content down (up) past the head (foot) height and releasing calls onRefresh (onLoadMore);
 * refreshFinish / loadmoreFinish show the result briefly and slide back.
 */
public class PullToRefreshLayout extends RelativeLayout {

	/**
	 * Result codes for refreshFinish and loadmoreFinish. Any value other than SUCCEED shows the
	 * failure text.
	 */
	public static final int SUCCEED = 0;
	public static final int FAIL = 1;

	/**
	 * INIT is the idle state. The move logic only changes state from INIT or a RELEASE_* state.
	 */
	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int RELEASE_TO_LOAD = 3;
	private static final int LOADING = 4;
	private static final int DONE = 5;
	// 手指移动距离与内容移动距离之比
	private static final float RATIO = 2f;

	private int state = INIT;
	private OnRefreshListener mListener;

	// 内容下移(>0)/上移(<0)的距离
	private float pullDownY;
	private float pullUpY;
	/**
	 * The head and foot heights, re-read on every onLayout; a pull at least this long arms a
	 * refresh or load. Both are 0 before the first layout.
	 */
	private float refreshDist;
	private float loadmoreDist;

	/**
	 * downX/downY decide the gesture's direction against touchSlop, and lastY gives the delta of
	 * each move.
	 */
	private float downX, downY, lastY;
	// 多点触控时忽略一次移动
	private boolean skipMove;
	// 本次手势：0 未定，1 竖向，2 横向（ViewPager 滑动）
	private int direction;
	private int touchSlop;

	private boolean noLoadMore;
	private boolean hasViewPager;
	/**
	 * Set on the UI thread in onLayout; being volatile, the write is visible to readers on other
	 * threads.
	 */
	private volatile boolean isLayout;
	/**
	 * The single offset slide. Touch-down and animateTo cancel it, so only one thing writes the
	 * offsets at a time.
	 */
	private ValueAnimator animator;

	private View refreshView, pullableView, loadmoreView;
	private View pullIcon, refreshingIcon, pullUpIcon, loadingIcon;
	private TextView refreshStateText, loadStateText;

	public PullToRefreshLayout(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setNoLoadMore(boolean noLoadMore) {
		this.noLoadMore = noLoadMore;
	}

	/**
	 * 内容中有 ViewPager 时，横向滑动不触发下拉
	 */
	public void setHasViewPager(boolean hasViewPager) {
		this.hasViewPager = hasViewPager;
	}

	/**
	 * 首次布局完成（三个子控件已找到）后为 true
	 */
	public boolean isLayout() {
		return isLayout;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// A single child means XML supplied only the content. The head goes in at index 0 and the
		// foot at the end, giving the head, content, foot order the lookups below rely on.
		if (getChildCount() == 1) {
			addView(inflater.inflate(R.layout.refresh_head, this, false), 0);
			addView(inflater.inflate(R.layout.load_more, this, false));
		}
		refreshView = getChildAt(0);
		pullableView = getChildAt(1);
		loadmoreView = getChildAt(2);
		pullIcon = refreshView.findViewById(R.id.pull_icon);
		refreshingIcon = refreshView.findViewById(R.id.loading_icon);
		refreshStateText = (TextView) refreshView.findViewById(R.id.state_tv);
		pullUpIcon = loadmoreView.findViewById(R.id.pullup_icon);
		loadingIcon = loadmoreView.findViewById(R.id.loading_icon);
		loadStateText = (TextView) loadmoreView.findViewById(R.id.loadstate_tv);
		changeState(INIT);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		refreshDist = refreshView.getMeasuredHeight();
		loadmoreDist = loadmoreView.getMeasuredHeight();
		// Head height 100 with pullDownY 120 puts the head from 20 to 120 and the content from
		// 120. With pullUpY -100 the content starts at -100 and the foot rises from below it.
		int offset = (int) (pullDownY + pullUpY);
		int width = r - l;
		refreshView.layout(0, offset - refreshView.getMeasuredHeight(), width, offset);
		pullableView.layout(0, offset, width, offset + pullableView.getMeasuredHeight());
		int bottom = offset + pullableView.getMeasuredHeight();
		loadmoreView.layout(0, bottom, width, bottom + loadmoreView.getMeasuredHeight());
		isLayout = true;
	}

	/**
	 * Pullable content decides for itself. Any other view may be pulled down only when it cannot
	 * scroll further up.
	 */
	private boolean canPullDown() {
		if (pullableView instanceof Pullable) {
			return ((Pullable) pullableView).canPullDown();
		}
		return !pullableView.canScrollVertically(-1);
	}

	private boolean canPullUp() {
		if (pullableView instanceof Pullable) {
			return ((Pullable) pullableView).canPullUp();
		}
		return !pullableView.canScrollVertically(1);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			lastY = downY;
			// The direction is decided again for each gesture.
			direction = 0;
			skipMove = false;
			// Catching a slide stops it, so the content stays where the finger took it.
			if (animator != null) {
				animator.cancel();
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// A pointer change can change which pointer getY() reports, so the next move's delta
			// is dropped while lastY catches up.
			skipMove = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (direction == 0) {
				float dx = Math.abs(ev.getX() - downX);
				float dy = Math.abs(ev.getY() - downY);
				if (dx > touchSlop || dy > touchSlop) {
					// With hasViewPager, a gesture that starts mostly horizontal ignores pulls for
					// the rest of the gesture. Until the slop is passed the direction stays 0, and
					// moves already count as pulls.
					direction = (hasViewPager && dx > dy) ? 2 : 1;
				}
			}
			if (direction == 2) {
				break;
			}
			if (skipMove) {
				skipMove = false;
			} else {
				// The finger movement is divided by RATIO, so a 60 px finger move adds 30 px.
				float dy = (ev.getY() - lastY) / RATIO;
				// A pull down already in progress keeps priority. A new one starts only with no
				// pull up, a downward move, the content at its top and no load running. The offset
				// is clamped to [0, layout height], so pushing back past 0 stops at 0.
				if (pullDownY > 0 || (pullUpY == 0 && dy > 0 && canPullDown() && state != LOADING)) {
					pullDownY = Math.max(0, Math.min(pullDownY + dy, getMeasuredHeight()));
				} else if (!noLoadMore && (pullUpY < 0 || (dy < 0 && canPullUp() && state != REFRESHING))) {
					pullUpY = Math.min(0, Math.max(pullUpY + dy, -getMeasuredHeight()));
				}
			}
			lastY = ev.getY();
			if (pullDownY > 0 || pullUpY < 0) {
				requestLayout();
				// Crossing a threshold either way flips between INIT and RELEASE_*. REFRESHING,
				// LOADING and DONE are never changed here.
				if (state == INIT && pullDownY >= refreshDist) {
					changeState(RELEASE_TO_REFRESH);
				} else if (state == RELEASE_TO_REFRESH && pullDownY < refreshDist) {
					changeState(INIT);
				} else if (state == INIT && -pullUpY >= loadmoreDist) {
					changeState(RELEASE_TO_LOAD);
				} else if (state == RELEASE_TO_LOAD && -pullUpY < loadmoreDist) {
					changeState(INIT);
				}
				// 下拉时内容不再自己滚动，也不触发点击
				if (pullDownY + Math.abs(pullUpY) > touchSlop) {
					// The event object itself becomes a cancel before super gets it, so the
					// children drop their own handling once the combined pull passes touchSlop.
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a RELEASE_* state starts work on release; any other state just slides back.
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			} else if (state == RELEASE_TO_LOAD) {
				changeState(LOADING);
				if (mListener != null) {
					mListener.onLoadMore(this);
				}
			}
			// This runs after the state change, so a new REFRESHING or LOADING stops at the head
			// or foot height instead of 0.
			hide();
			break;
		}
		super.dispatchTouchEvent(ev);
		// Always returning true keeps the whole gesture coming to this layout even when no child
		// takes it.
		return true;
	}

	/**
	 * 回到静止位置：刷新/加载中停在头部/底部高度，否则回到 0
	 */
	private void hide() {
		float downTarget = state == REFRESHING ? refreshDist : 0;
		float upTarget = state == LOADING ? -loadmoreDist : 0;
		animateTo(downTarget, upTarget, null);
	}

	/**
	 * Both offsets move linearly from their current values over 250 ms, with a layout on each
	 * frame. The end callback runs on the frame whose fraction reaches 1.
	 */
	private void animateTo(final float downTarget, final float upTarget, final Runnable end) {
		if (animator != null) {
			animator.cancel();
		}
		final float fromDown = pullDownY;
		final float fromUp = pullUpY;
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				pullDownY = fromDown + (downTarget - fromDown) * f;
				pullUpY = fromUp + (upTarget - fromUp) * f;
				requestLayout();
				if (f >= 1f && end != null) {
					end.run();
				}
			}
		});
		animator.start();
	}

	/**
	 * 自动刷新：展开头部并回调 onRefresh
	 */
	public void autoRefresh() {
		// Before the first onLayout refreshDist is still 0, so the head would not open.
		changeState(REFRESHING);
		animateTo(refreshDist, 0, null);
		if (mListener != null) {
			mListener.onRefresh(this);
		}
	}

	/**
	 * 刷新结束，显示结果后收起
	 *
	 * @param refreshResult SUCCEED 或 FAIL
	 */
	public void refreshFinish(int refreshResult) {
		refreshingIcon.setVisibility(View.GONE);
		pullIcon.setVisibility(View.GONE);
		refreshStateText.setText(refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
		finishPull();
	}

	/**
	 * 加载结束，显示结果后收起
	 *
	 * @param refreshResult SUCCEED 或 FAIL
	 */
	public void loadmoreFinish(int refreshResult) {
		loadingIcon.setVisibility(View.GONE);
		pullUpIcon.setVisibility(View.GONE);
		loadStateText.setText(refreshResult == SUCCEED ? "加载成功" : "加载失败");
		finishPull();
	}

	private void finishPull() {
		state = DONE;
		// DONE stops the move logic from changing state. The result stays shown for 800 ms if the
		// head or foot is showing; otherwise the slide starts at once.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				animateTo(0, 0, new Runnable() {
					@Override
					public void run() {
						// Returns to INIT only if no new refresh or load has replaced DONE in the
						// meantime.
						if (state == DONE) {
							changeState(INIT);
						}
					}
				});
			}
		}, pullDownY > 0 || pullUpY < 0 ? 800 : 0);
	}

	/**
	 * INIT resets the head and the foot together; each other state touches only its own side.
	 */
	private void changeState(int to) {
		state = to;
		switch (state) {
		case INIT:
			pullIcon.setVisibility(View.VISIBLE);
			pullIcon.animate().rotation(0).setDuration(150);
			refreshingIcon.setVisibility(View.GONE);
			refreshStateText.setText("下拉刷新");
			pullUpIcon.setVisibility(View.VISIBLE);
			pullUpIcon.animate().rotation(0).setDuration(150);
			loadingIcon.setVisibility(View.GONE);
			loadStateText.setText("上拉加载更多");
			break;
		case RELEASE_TO_REFRESH:
			pullIcon.animate().rotation(180).setDuration(150);
			refreshStateText.setText("松开刷新");
			break;
		case REFRESHING:
			pullIcon.setVisibility(View.GONE);
			refreshingIcon.setVisibility(View.VISIBLE);
			refreshStateText.setText("正在刷新…");
			break;
		case RELEASE_TO_LOAD:
			pullUpIcon.animate().rotation(180).setDuration(150);
			loadStateText.setText("松开加载");
			break;
		case LOADING:
			pullUpIcon.setVisibility(View.GONE);
			loadingIcon.setVisibility(View.VISIBLE);
			loadStateText.setText("正在加载…");
			break;
		}
	}

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}
}

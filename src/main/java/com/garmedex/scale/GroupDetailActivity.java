/*
 * Shows the members of one family group in a pull-to-refresh grid and lets the user dissolve or
 * leave the group. If the user created the group, it also lets them remove other members. The
 * Group from the launching intent supplies the group id and creator flag. Members are fetched page
 * by page through GetListTask, which fills mList and notifies MemberAdapter, while page,
 * isLoading, isRefresh and isLoadMore are shared with the pull callbacks. The remove button's
 * selected state is the remove-mode flag: onClick animates visible tiles, animationListener fixes
 * their final visibility, and getView applies it to tiles drawn later. Removal and dissolve/quit
 * requests run on executorService and are reported by broadcast or activity result without waiting
 * for the server.
 */
package com.garmedex.scale;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.imp.RemoveGroupMemberRunnable;
import com.garmedex.scale.model.Group;
import com.garmedex.scale.model.Member;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.tools.WholeFuncUtil;
import com.garmedex.scale.tools.WholeFuncUtil.OnFinishSetShareInfo;
import com.garmedex.scale.widget.CircleImageView;
import com.garmedex.scale.widget.PullToRefreshLayout;
import com.garmedex.scale.widget.PullToRefreshLayout.OnRefreshListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupDetailActivity extends BaseBottomMenuActivity implements
		OnClickListener, OnRefreshListener {

	private PullToRefreshLayout refresh;
	private GridView gridView;
	private MemberAdapter adapter;
	/**
	 * Next page number to request; refresh resets it to 1, and a page-1 reply replaces mList
	 * instead of appending to it.
	 */
	private int page = 1;
	/**
	 * True from onPreExecute to onPostExecute; while set, pull gestures are closed at once instead
	 * of starting a second request.
	 */
	private boolean isLoading;
	/**
	 * isRefresh and isLoadMore record which gesture started the running task, so onPostExecute
	 * closes only the matching indicator.
	 */
	private boolean isRefresh;
	private boolean isLoadMore;
	/**
	 * Copied from mGroup in initData before it schedules the first load, and read by every request
	 * built here.
	 */
	private int group_id;

	/**
	 * 手机短信
	 */
	private MenuLayout mlPhoneMsg;

	/**
	 * 解散或退出按钮
	 */
	private Button btDeleteOrQuit;

	private Group mGroup;

	@Override
	public void initView() {
		setContentView(R.layout.activity_group_detail);
		// Every later method dereferences mGroup, so the launching intent must carry a "group"
		// extra.
		mGroup = (Group) getIntent().getSerializableExtra("group");

		findViewById(R.id.ibBack).setOnClickListener(this);
		findViewById(R.id.ibMore).setOnClickListener(this);
		
		refresh = (PullToRefreshLayout) findViewById(R.id.refresh);
		refresh.setOnRefreshListener(this);
		
		gridView = (GridView) findViewById(R.id.gridview);
		adapter = new MemberAdapter();
		gridView.setAdapter(adapter);

		findViewById(R.id.btGD_add).setOnClickListener(this);
		
		btGD_remove = (Button) findViewById(R.id.btGD_remove);
		// Only the group creator gets a working remove button; for anyone else it is taken out of
		// the layout.
		if (mGroup.isIs_creator()) {
			btGD_remove.setOnClickListener(this);
		} else {
			btGD_remove.setVisibility(View.GONE);
		}

		gridView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		findViewById(R.id.ibMore).setVisibility(View.GONE);
		findViewById(R.id.btGD_add).setVisibility(View.GONE);
	}

	@Override
	public void initData() {
		group_id = mGroup.getGroup_id();

		// Both animations share animationListener, which tells them apart by identity in
		// onAnimationEnd.
		scaleInAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.remove_button_scale_in);
		scaleInAnimation.setAnimationListener(animationListener);

		scaleOutAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.remove_button_scale_out);
		scaleOutAnimation.setAnimationListener(animationListener);


		// Polls off the UI thread up to 10 times at 100 ms, about one second, for the refresh
		// layout to finish layout. If it did, autoRefresh shows the pull indicator; otherwise
		// GetListTask is run directly so the first page still loads.
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				int count = 0;
				while (refresh.isLayout() == false && count < 10) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					count++;
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (refresh.isLayout()) {
							refresh.autoRefresh();
							System.out.println("自动刷新");
						} else {
							runTask(new GetListTask(), "");
							System.out.println("运行task");
						}
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibBack:
			finishThisActivity();
			break;
		case R.id.ibMore:
			ibMoreClick();
			break;
		case R.id.btGD_add:
			// 加成员
			updateBlur();

			// The menu entry is built on the first tap and reused afterwards.
			if (mlPhoneMsg == null) {
				mlPhoneMsg = new MenuLayout(R.drawable.add_message, "手机短信",
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								hideBottomWindow();
								// shareUrl stays empty until the shareGroup callback stores a URL,
								// so the first tap goes through shareGroup and later taps open the
								// SMS page with the cached URL.
								if (!"".equals(shareUrl)) {
									WholeFuncUtil.gotoSendMsgPage(getContext(),
											shareUrl);
								} else {
									WholeFuncUtil.shareGroup(getContext(),
											mGroup, new OnFinishSetShareInfo() {

												@Override
												public void setShareInfo(
														String url) {
													shareUrl = url;
												}
											});
								}
							}
						});
			}

			showMenuLayout("以何种方式邀请", mlPhoneMsg);

			break;
		case R.id.btGD_remove:
			// The toggled selected state is the remove-mode flag that getView reads for tiles
			// created later.
			v.setSelected(!v.isSelected());
			String UUID = UserInfoMrg.getInstance().getLoginInfo()
					.getUUID();
			// Grid children that have not been created return null and are skipped. Child i shows
			// the member at the first visible position plus i. The logged-in user's own tile is
			// never animated, so nobody is offered removal of themselves.
			for (int i = 0; i < adapter.getCount(); i++) {
				View itemView = gridView.getChildAt(i);
				Holder holder = itemView == null ? null : (Holder) itemView.getTag();
				if (holder != null && !UUID.equals(mList.get(gridView.getFirstVisiblePosition() + i).getUUID())) {
					if (v.isSelected()) {
						holder.btItemRemove
								.startAnimation(scaleInAnimation);
					} else {
						holder.btItemRemove
								.startAnimation(scaleOutAnimation);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a single red button that dissolves the group for its creator or quits it for anyone
	 * else, and shows it in the bottom menu.
	 */
	private void ibMoreClick() {
		String str = "";
		if (mGroup.isIs_creator()) {
			str = "解散";
		} else {
			str = "退出";
		}
		// Created once; its label is fixed from the creator flag at the first call.
		if (btDeleteOrQuit == null) {
			btDeleteOrQuit = newRedButton(str);
			setOnClick(btDeleteOrQuit, new OnClickImp() {

				@Override
				public void onClick() {
					String showStr;
					String agreeStr;
					if (mGroup.isIs_creator()) {
						showStr = "解散家庭群“" + mGroup.getGroupname() + "”";
						agreeStr = "解散";
					} else {
						showStr = "退出家庭群“" + mGroup.getGroupname() + "”";
						agreeStr = "退出";
					}
					showStr += "，并解绑与这个家庭群绑定的设备？";
					DialogMrg.getInstance().showConfirmDialog(getContext(),
							showStr, agreeStr, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The request is posted in the background and its reply is
									// never read; the result is set and the activity finishes
									// right after submitting.
									executorService.submit(new Runnable() {

										@Override
										public void run() {
											Map<String, String> pmap = new HashMap<String, String>();
											pmap.put("group_id", mGroup
													.getGroup_id() + "");
											// Dissolving also sends the group password, while
											// quitting sends only the group id.
											if (mGroup.isIs_creator()) {
												pmap.put("group_pwd", mGroup
														.getPassword());
												// 解散家庭群
												pmap.put("service",
														"Group.RemoveGroup");
											} else {
												// 退出家庭群
												pmap.put("service",
														"Group_Member.QuitGroup");
											}
											UrlFormat.post(pmap);
										}
									});
									// The caller receives RESULT_OK carrying the id of the
									// dissolved or abandoned group.
									Intent i = new Intent();
									i.putExtra("group_id", mGroup.getGroup_id());
									setResult(RESULT_OK, i);
									finishThisActivity();
								}
							});
				}
			});
		}
		showMenu("请选择", new Button[] { btDeleteOrQuit });
	}

	private Button btGD_remove;

	private Animation scaleInAnimation;

	private Animation scaleOutAnimation;

	/**
	 * Backing list for the grid; replaced on page 1, appended on later pages, and shrunk by local
	 * removals.
	 */
	private List<Member> mList = new ArrayList<Member>();

	@Override
	public void changeFont() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setTypeface(getTypeface());
		tvTitle.setText(getIntent().getStringExtra("title"));
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// A task is already running, so the indicator is closed immediately; the running task's
		// reply still updates the list.
		if (isLoading) {
			refresh.refreshFinish(PullToRefreshLayout.SUCCEED);
		} else {
			// Refresh leaves remove mode and restarts from page 1.
			btGD_remove.setSelected(false);
			isRefresh = true;
			page = 1;
			runTask(new GetListTask(), "");
		}
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		if (isLoading) {
			refresh.loadmoreFinish(PullToRefreshLayout.SUCCEED);
		} else {
			// page is left as is, because each reply with ret 200 and a data object has already
			// advanced it to the next page.
			isLoadMore = true;
			runTask(new GetListTask(), "");
		}
	}

	private class GetListTask extends AsyncTask<String, Void, Respond> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}

		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> pmap = new HashMap<String, String>();
			// page and group_id are read when the task runs, not when it is created; the page size
			// is sent as 20.
			pmap.put("page", page + "");
			pmap.put("perpage", "20");
			pmap.put("group_id", group_id + "");

			pmap.put("service", "Group_Member.GetList");

			return UrlFormat.post(pmap);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			// Flags and indicators are cleared before any parsing, so a null, failed or malformed
			// reply still ends the pull gesture.
			isLoading = false;
			if (isRefresh) {
				isRefresh = false;
				refresh.refreshFinish(PullToRefreshLayout.SUCCEED);
			}
			if (isLoadMore) {
				isLoadMore = false;
				refresh.loadmoreFinish(PullToRefreshLayout.SUCCEED);
			}

			// Members are applied only when state is 0, ret is 200 and data.code is 0. A missing
			// members array yields an empty list, and any JSON exception is printed and leaves
			// mList as it was.
			if (result != null) {
				if (result.getState() == 0) {
					try {
						JSONObject jo = new JSONObject(result.getData());
						if (!jo.isNull("ret")) {
							if (jo.getInt("ret") == 200) {
								if (!jo.isNull("data")) {
									JSONObject data = jo.getJSONObject("data");
									if (!data.isNull("code")) {
										if (data.getInt("code") == 0) {
											JSONArray arr = null;
											if (!data.isNull("members")) {
												arr = data
														.getJSONArray("members");
											}
											List<Member> list = new ArrayList<Member>();
											for (int i = 0; i < (arr == null ? 0
													: arr.length()); i++) {
												JSONObject memberJson = arr
														.getJSONObject(i);
												Member member = new Member();
												member.setNickname(JsonUtil
														.getString(memberJson,
																"nickname"));
												member.setAvatar(JsonUtil
														.getString(memberJson,
																"avatar"));
												member.setUUID(JsonUtil
														.getString(memberJson, "UUID"));
												member.setAlias(JsonUtil
														.getString(memberJson, "alias"));
												list.add(member);
											}
											// Example: after a refresh, page is 1, so mList is
											// cleared and refilled and page becomes 2; the next
											// load-more asks for page 2 and appends.
											if (page == 1) {
												mList.clear();
											}
											mList.addAll(list);
											adapter.notifyDataSetChanged();
										}
									}
									// page advances once for every reply with ret 200 and a data
									// object, whatever its code.
									page++;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Caches a tile's three child views in its tag; getView, onClick and animationListener reach
	 * them through getChildAt and getTag.
	 */
	private static class Holder {

		private CircleImageView ivItemAvatar;
		private Button btItemRemove;
		private TextView tvItemNote;
	}

	/**
	 * Positions index mList directly; getItem and getItemId return fixed values and play no part
	 * in lookups here.
	 */
	private class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(GroupDetailActivity.this,
						R.layout.gd_item_detail, null);
				holder.ivItemAvatar = (CircleImageView) convertView
						.findViewById(R.id.ivItemAvatar);
				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.ivItemAvatar
						.getLayoutParams();
				// The avatar is square with a side of 2/11 of the screen width; for example, 1080
				// * 2 / 11 gives 196 px after integer division.
				rl.height = rl.width = CONSTANTS.SCREEN_WIDTH * 2 / 11;
				holder.ivItemAvatar.setLayoutParams(rl);
				holder.btItemRemove = (Button) convertView
						.findViewById(R.id.btItemRemove);
				holder.tvItemNote = (TextView) convertView
						.findViewById(R.id.tvItemNote);
				holder.tvItemNote.setTypeface(getTypeface());
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			Member member = mList.get(position);

			String UUID = UserInfoMrg.getInstance()
					.getLoginInfo().getUUID();

			// The logged-in user's own tile never shows the remove button, and other tiles follow
			// the current remove mode, so recycled views pick up the current state.
			if (btGD_remove.isSelected() && !UUID.equals(member.getUUID())) {
				holder.btItemRemove.setVisibility(View.VISIBLE);
			} else {
				holder.btItemRemove.setVisibility(View.INVISIBLE);
			}

			// Listeners are rebound on every getView, so a recycled tile always acts on the member
			// at its current position.
			holder.btItemRemove.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog names the member by alias when it is non-empty, otherwise by
					// nickname, in the same way as the tile label below.
					String msg = "将"
							+ (member.getAlias().equals("") ? member
									.getNickname() : member.getAlias())
							+ "与此母婴秤解绑";
					DialogMrg.getInstance().showConfirmDialog(getContext(), msg,
							"确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The server removal runs in the background while the member
									// is dropped from mList at once, without waiting for the
									// reply.
									executorService
											.submit(new RemoveGroupMemberRunnable(
													group_id, member
															.getUUID()));
									mList.remove(member);
									adapter.notifyDataSetChanged();
									Intent intent = new Intent();
									intent.putExtra("UUID",
											member.getUUID());
									// The position comes from the launching intent and defaults to
									// -1; it is broadcast with the removed UUID under the
									// "delete_group_member" action.
									intent.putExtra(
											"position",
											getIntent().getIntExtra(
													"position", -1));
									intent.setAction("delete_group_member");
									sendBroadcast(intent);
								}
							});
				}
			});

			// A query with 200 width and height parameters is appended to the avatar URL before
			// loading.
			ImageLoader.getInstance().displayImage(
					member.getAvatar() + "?imageView2/1/w/200/h/200",
					holder.ivItemAvatar);

			if (!member.getAlias().equals("")) {
				holder.tvItemNote.setText(member.getAlias());
			} else {
				holder.tvItemNote.setText(member.getNickname());
			}

			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(),
							MemberDetailActivity.class);
					intent.putExtra("member", member);
					startNewActivity(intent);
				}
			});

			return convertView;
		}
	}

	/**
	 * The scale animations do not change visibility themselves, so when one ends this listener
	 * sets each visible tile's remove button to its final state. It follows the same own-tile and
	 * null-child rules as onClick.
	 */
	private AnimationListener animationListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			String UUID = UserInfoMrg.getInstance()
					.getLoginInfo().getUUID();
			if (animation.equals(scaleInAnimation)) {
				for (int i = 0; i < adapter.getCount(); i++) {
					View itemView = gridView.getChildAt(i);
					Holder holder = itemView == null ? null : (Holder) itemView.getTag();
					if (holder != null && !UUID.equals(mList
							.get(gridView.getFirstVisiblePosition() + i).getUUID())) {
						holder.btItemRemove.setVisibility(View.VISIBLE);
					}
				}
			}
			if (animation.equals(scaleOutAnimation)) {
				for (int i = 0; i < adapter.getCount(); i++) {
					View itemView = gridView.getChildAt(i);
					Holder holder = itemView == null ? null : (Holder) itemView.getTag();
					if (holder != null && !UUID.equals(mList
							.get(gridView.getFirstVisiblePosition() + i).getUUID())) {
						holder.btItemRemove
								.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	};

	/**
	 * 短信分享的url
	 */
	private String shareUrl = "";
}

/*
 * Shows the user's family groups in a pull-to-refresh list and lets the user add, rename,
 * re-password, leave or dissolve them. The field list is shared by reference with MyGroupAdapter,
 * so every edit is followed by notifyDataSetChanged. refreshGroupList reloads the whole list from
 * the server. Broadcasts from other screens and results from child activities patch the list in
 * place. Leaving or dissolving a group goes through a bottom menu: the group is removed locally
 * first, the request runs on executorService, and the group is put back if the server call fails.
 */
package com.garmedex.scale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmedex.scale.adapter.MyGroupAdapter;
import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.imp.GetGroupListTask;
import com.garmedex.scale.imp.OnTaskImp2;
import com.garmedex.scale.model.Group;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Member;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.garmedex.scale.tools.WholeFuncUtil;
import com.garmedex.scale.widget.RTPullListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGroupActivity extends BaseBottomMenuActivity implements View.OnClickListener, RTPullListView.OnRefreshListener {
	/**
	 * Disk-cache key for a snapshot of this screen's background, taken just before
	 * AddGroupActivity opens; the old entry is removed, then the new one is saved.
	 */
	public static final String MY_GROUP_BLUR = "my_group_blur";
	private ImageView iv;
	private RTPullListView listView;
	private MyGroupAdapter adapter;
	/**
	 * Page requested by GetListTask; page 1 clears list before appending.
	 */
	private int page = 1;
	/**
	 * Positions carried in broadcast and result intents index into this list, so they go stale if
	 * it is reordered or reloaded in between.
	 */
	private List<Group> list = new ArrayList<Group>();
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Expects a "position" extra and a "UUID" extra; only the first member with that UUID
			// is removed. A missing position (-1) makes list.get throw, which the catch swallows,
			// so nothing changes.
			if (action.equals("delete_group_member")) {
				try {
					int p = intent.getIntExtra("position", -1);
					String UUID = intent.getStringExtra("UUID");
					List<Member> members = list.get(p).getMembers();
					for (int i = 0; i < members.size(); i++) {
						if (UUID.equals(members.get(i).getUUID())) {
							members.remove(i);
							adapter.notifyDataSetChanged();
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Creating or joining a group elsewhere only asks the list view to start loading
			// again.
			if(action.equals("create_group")||action.equals("join_group")){
				listView.goLoading();
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initData.
		unregisterReceiver(receiver);
	}
	@Override
	public void initView() {
		setContentView(R.layout.activity_mygroup);
		findViewById(R.id.ibBack).setOnClickListener(this);
		findViewById(R.id.ibAddGroup).setOnClickListener(this);
		
		((TextView)findViewById(R.id.tvTitle)).setTypeface(getTypeface());

		listView = (RTPullListView) findViewById(R.id.listView);
		adapter = new MyGroupAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setonRefreshListener(this);
	}

	@Override
	public void initData() {
		// Relies on listView having been assigned in initView.
		listView.goLoading();
		IntentFilter filter = new IntentFilter();
		filter.addAction("delete_group_member");
		filter.addAction("join_group");
		filter.addAction("create_group");
		registerReceiver(receiver, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibBack:// 返回
			finish();
			break;
		case R.id.ibAddGroup:// 加入家庭群
			Bitmap bitmap;
			try {
				// If the snapshot fails, the error is only printed and AddGroupActivity still
				// opens.
				bitmap = BitmapUtil.getActivityBackgroundBm(this);
				ImageLoader.getInstance().getDiskCache().remove(MY_GROUP_BLUR);
				ImageLoader.getInstance().getDiskCache().save(MY_GROUP_BLUR, bitmap);
				BitmapUtil.recycle(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(getContext(), AddGroupActivity.class);
			// A true flag keyed by this class's simple name tells AddGroupActivity which screen
			// opened it.
			intent.putExtra(MyGroupActivity.class.getSimpleName(), true);
			// Request code 0; on RESULT_OK, onActivityResult reloads the whole list.
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.fadein, 0);
			break;
		// Acts on mGroup as set by deleteOrQuitGroup. A creator dissolves the group, which also
		// sends its password; any other member only quits. The local removal does not wait for the
		// server reply.
		case R.id.btPositive:// 退出群
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					Map<String, String> map = new HashMap<String,String>();
					map.put("group_id", mGroup.getGroup_id()+"");
					if(mGroup.isIs_creator()){
						map.put("group_pwd", mGroup.getPassword());
						map.put("service", "Group.RemoveGroup");
					}else{
						map.put("service", "Group_Member.QuitGroup");
					}
					UrlFormat.post(map);
				}
			});
			if(list.contains(mGroup)){
				list.remove(mGroup);
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	/**
	 * Parses the group list by hand and supports paging, unlike refreshGroupList, which parses
	 * with Gson and always replaces the list.
	 */
	private class GetListTask extends AsyncTask<String, Void, Respond> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("page", ""+page);
			// Asks for up to 1000 groups on one page and up to 4 members per group.
			map.put("perpage", "1000");
			map.put("member_perpage", "4");
			map.put("service", getResources().getString(R.string.get_group_list));
			return UrlFormat.post(map);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			boolean error = true;
			listView.onRefreshComplete();
			// error stays true unless the response exists, its state is 0 and data.code is 0.
			if (result != null && result.getState() == 0) {
				try {
					JSONObject object = new JSONObject(result.getData());
					object = object.getJSONObject("data");
					if (object.getInt("code") == 0) {
						error = false;
						JSONArray groups = object.getJSONArray("groups");
						List<Group> tempGroups = new ArrayList<Group>();
						for (int i = 0; i < groups.length(); i++) {
							Group group = new Group();
							object = groups.getJSONObject(i);
							group.setGroup_id(JsonUtil.getInt(object, "group_id"));
							group.setNumber(JsonUtil.getString(object, "number"));
							group.setGroupname(JsonUtil.getString(object, "groupname"));
							group.setPassword(JsonUtil.getString(object, "password"));
							group.setAmount(JsonUtil.getInt(object, "amount"));
							group.setIs_creator(JsonUtil.getBoolean(object, "is_creator"));
							
							JSONArray membersArray = object.getJSONArray("members");
							List<Member> groupMembers = new ArrayList<Member>();
							for (int j = 0; j < (membersArray == null ? 0 : membersArray.length()); j++) {
								object = membersArray.getJSONObject(j);
								Member member = new Member();
								member.setUUID(JsonUtil.getString(object, "UUID"));
								member.setAvatar(JsonUtil.getString(object, "avatar"));
								member.setNickname(JsonUtil.getString(object, "nickname"));
								groupMembers.add(member);
							}
							group.setMembers(groupMembers);
							tempGroups.add(group);
						}
						// Page 1 replaces the list; later pages append to it.
						if(page==1){
							MyGroupActivity.this.list.clear();
						}
						MyGroupActivity.this.list.addAll(tempGroups);
						adapter.notifyDataSetChanged();
						// The group count is kept in the login info and also saved under
						// "group_num".
						UserInfoMrg.getInstance().getLoginInfo().setGroupNum(list.size());
						UserInfoMrg.getInstance().saveInt("group_num", list.size());
					}
					// Advances whenever parsing reaches this line, even when code is non-zero.
					page++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Covers a null response, a non-zero state, a parse exception or a non-zero code.
			if (error) {
				showToast("网络错误");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("come here");
		// Only RESULT_OK is handled. Request codes: 0 is add group, 1 is rename, 2 is password
		// change, 3 is quit.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case 0:
				refreshGroupList();
				break;
				case 1://修改群名称
					// A position of -1 means the child sent no position, so nothing is changed.
					int p = data.getIntExtra("position", -1);
					if(p != -1){
						list.get(p).setGroupname(data.getStringExtra("groupname"));
						adapter.notifyDataSetChanged();
					}
					break;
				case 2://修改群密码
					p = data.getIntExtra("position", -1);
					if(p != -1){
						list.get(p).setPassword(data.getStringExtra("new_password"));
					}
					break;
				case 3://退群
					//remove current logined group
					refreshGroupList();
					// The reload is asynchronous, so the group with the returned group_id is also
					// removed now and disappears at once; group_id defaults to 0 if the extra is
					// absent.
					if(data != null){
						int group_id = data.getIntExtra("group_id", 0);
						for(int i = 0; i< list.size(); i++){
							if(list.get(i).getGroup_id() == group_id){
								list.remove(i);
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
			}
		}
	}

	public void gotoNext() {
		Intent intent = new Intent(getContext(), GroupPwActivity.class);
		// Its result comes back under request code 1, which updates the group name at the returned
		// position.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onRefresh() {
		refreshGroupList();
	}

	private void refreshGroupList(){
		// Gson maps the "groups" array straight onto Group. A null parse leaves the list as it
		// was, but the count is still saved. On failure, the message from ImpData is shown.
		GetGroupListTask task = new GetGroupListTask(new OnTaskImp2() {
			@Override
			public void preLoading() {
				
			}
			
			@Override
			public void doneLoading(Respond result) {
				listView.onRefreshComplete();
				ImpData impData = JsonUtil.handleRepond(result, "groups");
				if(impData.isSuccess()){
					Gson gson = new Gson();
					List<Group> tmpList = gson.fromJson(impData.getData(), new TypeToken<List<Group>>(){}.getType());
					if(tmpList != null){
						list.clear();
						list.addAll(tmpList);
						adapter.notifyDataSetChanged();
					}
					UserInfoMrg.getInstance().getLoginInfo().setGroupNum(list.size());
					UserInfoMrg.getInstance().saveInt("group_num", list.size());
				}else {
					ToastUtil.show(impData.getMsg());
				}
			}
		});
		runTask(task, "");
	}
	@Override
	public void changeFont() {
	}
	
	/**
	 * 删除或退出家庭群
	 * @param group
	 */
	public void deleteOrQuitGroup(Group group){
		// Overwritten on every call; the menu button acts on whichever group was passed in last.
		mGroup = group;
		// The button is built once and reused. Its handler reads mGroup at click time rather than
		// capturing the argument.
		if(btDeleteOrQuit == null){
			btDeleteOrQuit = newRedButton("退出");
			setOnClick(btDeleteOrQuit, new OnClickImp() {
				@Override
				public void onClick() {
					final Group group = mGroup;
					// The index is taken before the local removal so that a failed request can
					// restore the group to its place.
					final int index = list.indexOf(group);
					if(list.contains(mGroup)){
						list.remove(mGroup);
						adapter.notifyDataSetChanged();
					}
					executorService.submit(new Runnable() {
						@Override
						public void run() {
							Map<String, String> map = new HashMap<String,String>();
							map.put("group_id", group.getGroup_id()+"");
							if(group.isIs_creator()){
								map.put("group_pwd", group.getPassword());
								map.put("service", "Group.RemoveGroup");
							}else{
								map.put("service", "Group_Member.QuitGroup");
							}
							Respond respond = UrlFormat.post(map);
							// On success, the group list is fetched again, but the response is
							// ignored; only a "refresh_feed_title" broadcast is sent once it
							// finishes.
							if(JsonUtil.isRespondSuccss(respond)){
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										runTask(new GetGroupListTask(new OnTaskImp2() {

											@Override
											public void preLoading() {
											}

											@Override
											public void doneLoading(Respond respond) {
												Intent intent = new Intent();
												intent.setAction("refresh_feed_title");
												sendBroadcast(intent);
											}
										}), "");
									}
								});
							}else{
								// The group still exists, so it goes back where it was.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if(index != -1){
											// Clamped because the list may have shrunk in the
											// meantime: an index of 5 with a list now of size 3
											// inserts at 3, the end.
											list.add(Math.min(index, list.size()), group);
											adapter.notifyDataSetChanged();
										}
										showToast(group.isIs_creator() ? "解散家庭群失败" : "退出家庭群失败");
									}
								});
							}
						}
					});
				}
			});
		}
		// The label is set on every call because the reused button may last have shown the other
		// action.
		String title = "并解绑所有与这个家庭群绑定的设备";
		if(group.isIs_creator()){
			title = "解散家庭群“"+group.getGroupname()+"”，" + title;
			btDeleteOrQuit.setText("解散");
		}else {
			title = "退出家庭群“"+group.getGroupname()+"”，" + title;
			btDeleteOrQuit.setText("退出");
		}
		updateBlur();
		showMenu(title, new Button[]{btDeleteOrQuit});
	}
	private Button btDeleteOrQuit;
	private Group mGroup;
	
	@Override
    public void finish() {
		// Always reports RESULT_OK, so the caller treats every exit as a change.
		setResult(RESULT_OK);
    	super.finish();
    	overridePendingTransition(R.anim.activity_finish_below,R.anim.activity_finish_above);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through finish so that the result and the exit animation are applied.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private View vInvite;
	/**
	 * The view is created once, but its listener is replaced on every call so that it shares the
	 * group passed in this time.
	 */
	public void inviteOperation(final Group group) {
		updateBlur();
		if(vInvite==null){
			vInvite = newIconButton(R.drawable.add_message, "手机短信");
		}
		setOnClick(vInvite, new OnClickImp() {
			@Override
			public void onClick() {
				WholeFuncUtil.shareGroup(getContext(), group,null);
			}
		});
		showMenu("以何种方式邀请？", new View[]{vInvite});
	}
}

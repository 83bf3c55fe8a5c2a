/*
 * Binds each Group in the list to an item_group row showing its name, family number, up to four
 * member avatar slots and a password label, and wires each part to a follow-up screen or action.
 * Taps on the name, the password label and the avatar strip start GroupPwActivity or
 * GroupDetailActivity through startActivityForResult with request codes 1, 2 and 3. Long presses
 * and the add button call back into MyGroupActivity. A member's remove button edits that group's
 * member list in place, refreshes the list, and sends the removal as a RemoveGroupMemberRunnable
 * on BaseActivity.executorService.
 */
package com.garmedex.scale.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.GroupDetailActivity;
import com.garmedex.scale.GroupPwActivity;
import com.garmedex.scale.MyGroupActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.imp.RemoveGroupMemberRunnable;
import com.garmedex.scale.model.Group;
import com.garmedex.scale.model.Member;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyGroupAdapter extends BaseAdapter{

	public MyGroupAdapter(Context context, List<Group> list) {
		super();
		this.context = context;
		this.list = list;
	}
	/**
	 * View references looked up once per inflated row and kept as its tag; the three arrays are
	 * parallel, so index i in each refers to the same avatar slot.
	 */
	public static class Holder{

		public RelativeLayout[] rlAvatars;
		public TextView tvGroupName;
		public TextView tvGroupAccount;
		public TextView tvCheckPw;
		public TextView tvEditPw;
		public View ibGroupAdd;
		public CircleImageView[] ivAvatars;
		public LinearLayout llAvatarList;
		public Button[] btRemoves;
		public Button btRemove0;
	}
	
	/**
	 * getView casts this to BaseActivity for the typeface and for starting screens, and to
	 * MyGroupActivity for long-press and add actions, so it must be such an activity.
	 */
	private Context context;
	/**
	 * Held by reference: getCount and getItem read it directly, and removing a member changes a
	 * Group inside it.
	 */
	private List<Group> list;
	private Animation scaleInAnimation;
	private Animation scaleOutAnimation;

	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Group getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		Holder holder = null;
		// Views are only inflated and looked up when there is no recycled row; otherwise the
		// holder stored as the row's tag is reused.
		if(contentView==null){
			holder = new Holder();
			contentView = View.inflate(context, R.layout.item_group, null);
			holder.llAvatarList = (LinearLayout) contentView.findViewById(R.id.llAvatarList);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.llAvatarList.getLayoutParams();
			// The strip height is one fifth of the screen width minus 84dp: with a width of 1080
			// and dpToPx(84) giving 252, the height is (1080 - 252) / 5 = 165.
			layoutParams.height=(CONSTANTS.SCREEN_WIDTH-AndroidUtil.dpToPx(84, context))/5;
			holder.llAvatarList.setLayoutParams(layoutParams);
			
			holder.tvGroupName = (TextView) contentView.findViewById(R.id.tvGroupName);//组名
			holder.tvGroupName.setTypeface(((BaseActivity)context).getTypeface());
			holder.tvGroupAccount = (TextView) contentView.findViewById(R.id.tvGroupAccount);
			holder.tvGroupAccount.setTypeface(((BaseActivity)context).getTypeface());
			holder.tvCheckPw = (TextView) contentView.findViewById(R.id.tvCheckPw);
			holder.tvCheckPw.setTypeface(((BaseActivity)context).getTypeface());
			holder.tvEditPw = (TextView) contentView.findViewById(R.id.tvEditPw);
			holder.tvEditPw.setTypeface(((BaseActivity)context).getTypeface());
			
			// The order of these ids sets the slot index shared with ivAvatars and btRemoves.
			int[] rlAvatarId=new int[]{
				R.id.rlAvatar0,
				R.id.rlAvatar1,
				R.id.rlAvatar2,
				R.id.rlAvatar3,
			};
			holder.rlAvatars=new RelativeLayout[rlAvatarId.length];
			for (int i = 0; i < rlAvatarId.length; i++) {
				holder.rlAvatars[i]=(RelativeLayout) contentView.findViewById(rlAvatarId[i]);
			}
			
			int[] ivAvatarId=new int[]{
					R.id.ivAvatar0,
					R.id.ivAvatar1,
					R.id.ivAvatar2,
					R.id.ivAvatar3,
			};
			holder.ivAvatars=new CircleImageView[ivAvatarId.length];
			for (int i = 0; i < ivAvatarId.length; i++) {
				holder.ivAvatars[i]=(CircleImageView) contentView.findViewById(ivAvatarId[i]);
			}
			
			int[] btRemoveIds=new int[]{
					R.id.btRemove0,
					R.id.btRemove1,
					R.id.btRemove2,
					R.id.btRemove3,
			};
			holder.btRemoves=new Button[btRemoveIds.length];
			for (int i = 0; i < btRemoveIds.length; i++) {
				holder.btRemoves[i]=(Button) contentView.findViewById(btRemoveIds[i]);
			}
			
			// This is the same view as btRemoves[0].
			holder.btRemove0 = (Button) contentView.findViewById(R.id.btRemove0);
			holder.ibGroupAdd = contentView.findViewById(R.id.ibGroupAdd);
			
			contentView.setTag(holder);
		} else {
			holder = (Holder) contentView.getTag();
		}
		// Everything below runs on every call, for new and recycled rows alike, so each visible
		// field and listener is set again here.
		final Group group = getItem(position);
		
		holder.tvGroupAccount.setText("家庭号："+group.getNumber());
	
		// An empty name is shown as a fixed default label.
		if (group.getGroupname().equals("")) {
			holder.tvGroupName.setText("我的家庭群");
		}else{
			holder.tvGroupName.setText(group.getGroupname());
		}
		
		//修改组名监听器，跳转到修改组名界面
		holder.tvGroupName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, GroupPwActivity.class);
				it.putExtra("changeType", "name");
				it.putExtra("position", position);
				it.putExtra("name", group.getGroupname());
				it.putExtra("group_id", group.getGroup_id());
				((BaseActivity)context).startActivityForResult(it, 1);
				((BaseActivity)context).overridePendingTransition(R.anim.fadein,0);
			}
		});
		
		final List<Member> members = group.getMembers();
		// A recycled row may still show the previous group's avatars and buttons, so all four
		// slots are cleared first and the remove buttons are left invisible.
		for(int i = 0; i < holder.btRemoves.length; i++){
			holder.btRemoves[i].setVisibility(View.INVISIBLE);
			holder.ivAvatars[i].setImageBitmap(null);
		}
		for (int i = 0; i < members.size(); i++) {
			holder.rlAvatars[i].setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(members.get(i).getAvatar(), holder.ivAvatars[i]);
			
			// The member object is captured, so the click removes exactly this member even if slot
			// indexes shift later.
			final Member member = members.get(i);
			holder.btRemoves[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Example: members [A, B, C], removing B leaves [A, C]; the refresh redraws
					// slots 0 and 1 and hides slot 2 before the server call has run, and the UI
					// does not wait for its result.
					members.remove(member);
					MyGroupAdapter.this.notifyDataSetChanged();
					BaseActivity.executorService.submit(new RemoveGroupMemberRunnable(group.getGroup_id(), member.getUUID()));
				}
			});
		}
		// Slots from the member count up to four are hidden; INVISIBLE keeps their space. With two
		// members, slots 2 and 3 are hidden.
		for(int i = members.size(); i < 4; i++){
			holder.rlAvatars[i].setVisibility(View.INVISIBLE);
		}
		// One listener serves whichever label is visible; the creator gets "change_pw", others get
		// "check_pw", and both use request code 2.
		final View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, GroupPwActivity.class);
				if (group.isIs_creator()) {
					it.putExtra("changeType", "change_pw");
				} else {
					it.putExtra("changeType", "check_pw");
				}
				it.putExtra("position", position);
				it.putExtra("password",group.getPassword());
				it.putExtra("groupname", group.getGroupname());
				it.putExtra("group_id", group.getGroup_id());
				((BaseActivity)context).startActivityForResult(it, 2);
				((BaseActivity)context).overridePendingTransition(R.anim.fadein,0);
			}
		};
		// Exactly one of the two labels is visible; GONE also drops the other from the layout.
		if (group.isIs_creator()) {
			holder.tvEditPw.setVisibility(View.VISIBLE);
			holder.tvCheckPw.setVisibility(View.GONE);
			holder.tvEditPw.setOnClickListener(listener);
		} else {
			holder.tvEditPw.setVisibility(View.GONE);
			holder.tvCheckPw.setVisibility(View.VISIBLE);
			holder.tvCheckPw.setOnClickListener(listener);
		}
		
		// Request code 3 sends the whole Group object as well as its id, creator flag, position
		// and name.
		holder.llAvatarList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, GroupDetailActivity.class);
				it.putExtra("group_id", group.getGroup_id());
				it.putExtra("is_creator", group.isIs_creator());
				it.putExtra("position", position);
				it.putExtra("title", group.getGroupname());
				it.putExtra("group", group);
				((BaseActivity)context).startActivityForResult(it, 3);
			}
		});
		// Returns true, so this long press counts as handled.
		holder.llAvatarList.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				((MyGroupActivity)context).deleteOrQuitGroup(group);
				return true;
			}
		});
		
		holder.ibGroupAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MyGroupActivity) context).inviteOperation(group);
			}
		});
		
		// A long press on the row itself triggers the same delete-or-quit action but returns
		// false, leaving the press unconsumed.
		contentView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				((MyGroupActivity)context).deleteOrQuitGroup(group);
				return false;
			}
		});

		return contentView;
	}

}

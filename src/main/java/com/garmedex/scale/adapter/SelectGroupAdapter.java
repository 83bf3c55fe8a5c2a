/*
 * Lists groups for selection, each row showing the group name (or a default label when it is
 * empty), the family number, and a marker whose selected state comes from the Group's select flag
 * or from the optional selectedIds. Tapping a row does not toggle anything itself; it passes the
 * group to notifyDataSetChanged(Group). That method calls the optional OnSelectListener
 * (listUIchange, then activityUIchange) before redrawing, so changes the listener makes show up in
 * the redraw.
 */
package com.garmedex.scale.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.model.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择组别adapter
 */
public class SelectGroupAdapter extends BaseAdapter {
	public SelectGroupAdapter(Context context ,List<Group> list) {
		super();
		this.context = context;
		this.list = list;
	}
	
	/**
	 * selectedIds holds group ids to show as selected; the other constructor leaves it null, which
	 * turns preselection off.
	 */
	public SelectGroupAdapter(Context context ,List<Group> list,List<Integer> selectedIds) {
		super();
		this.context = context;
		this.list = list;
		this.selectedIds=selectedIds;
	}
	
	/**
	 * listUIchange receives the tapped group; activityUIchange takes no arguments and runs after
	 * each tap and on each bind of a preselected row.
	 */
	public interface OnSelectListener{
		void listUIchange(Group group);
		void activityUIchange();
	}
	private static class Holder{
		private TextView tvNumber;
		private TextView tvGroupname;
		private TextView tvSelect;
	}
	private Context context;
	/**
	 * Both constructors replace this initial empty list with the caller's list.
	 */
	private List<Group> list = new ArrayList<Group>();
	private List<Integer> selectedIds;
	private OnSelectListener onSelectListener;
	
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
		if(contentView==null){
			holder = new Holder();
			contentView = View.inflate(context, R.layout.item_select_group, null);
			Typeface typeface = ((BaseActivity)context).getTypeface();
			holder.tvGroupname = (TextView) contentView.findViewById(R.id.tvGroupName);
			holder.tvGroupname.setTypeface(typeface);
			holder.tvNumber = (TextView) contentView.findViewById(R.id.tvNumber);
			holder.tvNumber.setTypeface(typeface);
			holder.tvSelect = (TextView) contentView.findViewById(R.id.tvSelect);
			contentView.setTag(holder);
		} else {
			holder = (Holder) contentView.getTag();
		}
		final Group group = getItem(position);
		
		if (!group.getGroupname().equals("")) {
			holder.tvGroupname.setText(group.getGroupname());
		}else{
			holder.tvGroupname.setText("我的家庭群");
		}
		holder.tvNumber.setText("家庭号："+group.getNumber());
		// The marker first mirrors the group's own flag, then a matching preselected id may force
		// it on.
		holder.tvSelect.setSelected(group.isSelect());
		
		// A match also sets the flag on the Group itself, so it stays selected after this. Because
		// this check runs on every bind, activityUIchange fires each time such a row is drawn.
		// Example: with selectedIds [7], group 7 is shown selected even if its flag was false.
		if(selectedIds!=null&&selectedIds.contains(group.getGroup_id())){
			holder.tvSelect.setSelected(true);
			group.setSelect(true);
			if(onSelectListener!=null){
				onSelectListener.activityUIchange();
			}
		}
		contentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				notifyDataSetChanged(group);
			}
		});
		
		return contentView;
	}
	/**
	 * This is an overload, not BaseAdapter's no-argument method. The listener runs before the base
	 * refresh, so the redraw reflects whatever listUIchange changed; with no listener set, the
	 * list is only redrawn.
	 */
	public void notifyDataSetChanged(Group group) {
		if(onSelectListener!=null){
			onSelectListener.listUIchange(group);
			onSelectListener.activityUIchange();
		}
		super.notifyDataSetChanged();
	}
	public OnSelectListener getOnSelectListener() {
		return onSelectListener;
	}
	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.onSelectListener = onSelectListener;
	}

}

/*
 * Feeds a list with one row per Notice, reusing row views through a Holder kept in each view's
 * tag. The list is held by reference, so the owner's changes show after notifyDataSetChanged. The
 * context must be a BaseActivity, because the row fonts come from its shared typeface.
 */
package com.garmedex.scale.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.model.Notice;
import com.garmedex.scale.tools.DateUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Rows of the notice list: sender's avatar, alias (or nickname), message and time.
 */
public class NoticeAdapter extends BaseAdapter {
	static class Holder {
		public ImageView ivAvatar;
		public TextView tvName;
		public TextView tvMessage;
		public TextView tvTime;
	}

	private Context context;
	private List<Notice> list;

	public NoticeAdapter(List<Notice> list, Context context) {
		super();
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Notice getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		Holder holder;
		if (contentView == null) {
			// Inflated without a parent; the view lookups and typeface setup run only once per
			// newly created row.
			contentView = View.inflate(context, R.layout.item_notice, null);
			holder = new Holder();
			// Throws ClassCastException if the adapter was built with a context that is not a
			// BaseActivity.
			Typeface typeface = ((BaseActivity) context).getTypeface();
			holder.ivAvatar = (ImageView) contentView.findViewById(R.id.ivAvatar);
			holder.tvName = (TextView) contentView.findViewById(R.id.tvName);
			holder.tvName.setTypeface(typeface);
			holder.tvMessage = (TextView) contentView.findViewById(R.id.tvMessage);
			holder.tvMessage.setTypeface(typeface);
			holder.tvTime = (TextView) contentView.findViewById(R.id.tvTime);
			holder.tvTime.setTypeface(typeface);
			contentView.setTag(holder);
		} else {
			holder = (Holder) contentView.getTag();
		}
		Notice notice = getItem(position);
		// A recycled row must not keep the previous sender's face.
		holder.ivAvatar.setImageBitmap(null);
		// Only URLs starting with "http" are loaded; a null or local avatar leaves the image
		// cleared above.
		if (notice.getAvatar() != null && notice.getAvatar().startsWith("http")) {
			ImageLoader.getInstance().displayImage(notice.getAvatar(), holder.ivAvatar);
		}
		String alias = notice.getAlias();
		// A null or empty alias falls back to the nickname: with alias "" the row shows the
		// nickname.
		holder.tvName.setText(alias != null && !alias.equals("") ? alias : notice.getNickname());
		holder.tvMessage.setText(notice.getMessage());
		holder.tvTime.setText(DateUtil.transTime(notice.getDateline()));
		return contentView;
	}
}

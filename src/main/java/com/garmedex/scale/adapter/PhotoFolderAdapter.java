/*
 * Backs the album chooser list. getView binds each AlbumInfo's cover, name and photo count, and
 * selectedItem decides which single row shows the mark. setSelectedItem only stores the position,
 * so the owner must call notifyDataSetChanged before the mark moves.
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
import com.garmedex.scale.model.AlbumInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Rows of the album list: cover, album name, number of photos, and a mark on the album shown.
 */
public class PhotoFolderAdapter extends BaseAdapter {
	static class Holder {
		public ImageView ivPhoto;
		public TextView tvName;
		public TextView tvCount;
		public ImageView ivSelected;
	}

	private Context context;
	private List<AlbumInfo> list;
	/**
	 * Starts on the first album; a position past the end marks no row.
	 */
	private int selectedItem = 0;

	public PhotoFolderAdapter(Context context, List<AlbumInfo> list) {
		super();
		this.context = context;
		this.list = list;
	}

	public void setSelectedItem(int position) {
		selectedItem = position;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public AlbumInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		Holder holder;
		if (contentView == null) {
			contentView = View.inflate(context, R.layout.item_photofolder, null);
			holder = new Holder();
			Typeface typeface = ((BaseActivity) context).getTypeface();
			holder.ivPhoto = (ImageView) contentView.findViewById(R.id.ivPhoto);
			holder.tvName = (TextView) contentView.findViewById(R.id.tvName);
			holder.tvName.setTypeface(typeface);
			holder.tvCount = (TextView) contentView.findViewById(R.id.tvCount);
			holder.tvCount.setTypeface(typeface);
			holder.ivSelected = (ImageView) contentView.findViewById(R.id.ivSelected);
			contentView.setTag(holder);
		} else {
			holder = (Holder) contentView.getTag();
		}
		AlbumInfo info = getItem(position);
		// Cleared before loading, so a reused row does not briefly show another album's cover.
		holder.ivPhoto.setImageBitmap(null);
		ImageLoader.getInstance().displayImage(info.getPath_file(), holder.ivPhoto);
		holder.tvName.setText(info.getName_album());
		// The camera-roll album also holds the camera entry, which is no photo.
		int count = info.getList().size();
		// Example: an album listing the camera entry plus 5 photos has 6 items and shows "5张". An
		// empty album skips the check and shows "0张".
		if (count > 0 && "no_file".equals(info.getList().get(0).getPath_file())) {
			count--;
		}
		holder.tvCount.setText(count + "张");
		// INVISIBLE rather than GONE keeps the row layout the same whether or not it is marked.
		holder.ivSelected.setVisibility(position == selectedItem ? View.VISIBLE : View.INVISIBLE);
		return contentView;
	}
}

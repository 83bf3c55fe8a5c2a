/*
 * Backs the photo grid. getView builds or reuses a cell through Holder and makes it square from
 * the grid's column width. It then shows either the camera entry or a thumbnail with its chosen
 * state. The gridView reference is used twice: for sizing, and for the child lookup in
 * refreshView, which updates one tick without rebinding the whole grid.
 */
package com.garmedex.scale.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.garmedex.scale.R;
import com.garmedex.scale.model.PhotoInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Square cells of the photo picker. A PhotoInfo whose path is "no_file" is the camera entry; the
 * others show their thumbnail and a tick when chosen.
 */
public class PhotoAdapter extends BaseAdapter {
	static class Holder {
		public ImageView ivPhoto;
		public ImageView ivSelected;
	}

	private Context context;
	private List<PhotoInfo> list;
	private GridView gridView;

	public PhotoAdapter(Context context, List<PhotoInfo> list, GridView gridView) {
		super();
		this.context = context;
		this.list = list;
		this.gridView = gridView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PhotoInfo getItem(int position) {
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
			contentView = View.inflate(context, R.layout.item_selectphoto, null);
			holder = new Holder();
			holder.ivPhoto = (ImageView) contentView.findViewById(R.id.ivPhoto);
			holder.ivSelected = (ImageView) contentView.findViewById(R.id.ivSelected);
			contentView.setTag(holder);
		} else {
			holder = (Holder) contentView.getTag();
		}
		// Cells are as high as the grid's columns are wide.
		int size = gridView.getColumnWidth();
		// The column width is 0 before the grid's first layout; the height then stays as the
		// layout file sets it until a later getView.
		if (size > 0) {
			ViewGroup.LayoutParams params = holder.ivPhoto.getLayoutParams();
			params.height = size;
			holder.ivPhoto.setLayoutParams(params);
		}
		PhotoInfo info = getItem(position);
		if ("no_file".equals(info.getPath_file())) {
			// A reused cell may still have a photo load pending; cancelling it stops that load
			// from replacing the camera icon when it finishes.
			ImageLoader.getInstance().cancelDisplayTask(holder.ivPhoto);
			// CENTER keeps the small icon at its own size instead of cropping it to fill the cell.
			holder.ivPhoto.setScaleType(ImageView.ScaleType.CENTER);
			holder.ivPhoto.setImageResource(android.R.drawable.ic_menu_camera);
			holder.ivSelected.setVisibility(View.GONE);
		} else {
			holder.ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Cleared first, so a recycled cell does not show the previous photo while the new one
			// loads.
			holder.ivPhoto.setImageBitmap(null);
			ImageLoader.getInstance().displayImage(info.getPath_file(), holder.ivPhoto);
			holder.ivSelected.setVisibility(View.VISIBLE);
			setSelected(holder.ivSelected, info.isChoose());
		}
		return contentView;
	}

	/**
	 * Updates only the tick of one visible cell, after its PhotoInfo was (un)chosen.
	 */
	public void refreshView(int position) {
		// Children are counted from the first visible cell: with cell 12 first on screen, position
		// 15 is child 3. Positions off screen give null and are skipped; getView draws them with
		// the right state when they scroll in.
		View view = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
		if (view != null) {
			Holder holder = (Holder) view.getTag();
			setSelected(holder.ivSelected, getItem(position).isChoose());
		}
	}

	/**
	 * Uses the platform's checkbox drawables for the chosen and unchosen ticks.
	 */
	private void setSelected(ImageView ivSelected, boolean choose) {
		ivSelected.setImageResource(choose ? android.R.drawable.checkbox_on_background
				: android.R.drawable.checkbox_off_background);
	}
}

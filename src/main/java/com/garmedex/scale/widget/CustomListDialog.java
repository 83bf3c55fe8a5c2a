/*
 * Builds a themed dialog that shows an optional title and an optional list of strings; tapping a
 * row closes the dialog and reports that row's index. Callers set the title and items on the
 * Builder, then call create(), which inflates the layout and hides the title view or the list when
 * they were not set. The context passed to the Builder must be a BaseActivity, because each row
 * takes its typeface from it.
 */
package com.garmedex.scale.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;

public class CustomListDialog extends Dialog {
	public CustomListDialog(Context context) {
		super(context);
	}

	public CustomListDialog(Context context, int theme) {
		super(context, theme);
	}

	public interface OnWhichClickListener {
		void OnClick(DialogInterface dialog, int which);
	}

	public static class Builder {
		private String title;
		String[] items;
		OnWhichClickListener listener;
		Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			// The resource id is turned into text through the builder's context at call time, not
			// when create() runs.
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setItems(String[] items,
				final OnWhichClickListener listener) {
			this.items = items;
			this.listener = listener;
			return this;
		}

		/**
		 * The dialog uses the customDialog style, and create() reads the fields as they stand at
		 * that moment.
		 */
		public CustomListDialog create() {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final CustomListDialog dialog = new CustomListDialog(context,
					R.style.customDialog);
			View layout=inflater.inflate(R.layout.list_dialog_layout, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			if (title!=null) {
				TextView tvTitle =(TextView) layout.findViewById(R.id.tvTitle);
				tvTitle.setText(title);
			}else {
				layout.findViewById(R.id.tvTitle).setVisibility(View.GONE);
			}
			ListView listView=(ListView) layout.findViewById(R.id.listView);
			if (items!=null) {
				listView.setAdapter(new BaseAdapter() {
					@Override
					public String getItem(int position) {
						return items[position];
					}
					
					@Override
					public long getItemId(int position) {
						return 0;
					}
					
					@Override
					public int getCount() {
						return items.length;
					}

					@Override
					public View getView(final int position, View convertView,
							ViewGroup parent) {
						TextView tvItem=null;
						// A new row is inflated and given the typeface once, and its TextView is
						// kept in the tag, so a recycled row only needs its text and click handler
						// replaced.
						if (convertView==null) {
							convertView=inflater.inflate(R.layout.item_list_dialog, null);
							tvItem=(TextView) convertView.findViewById(R.id.tvItem);
							tvItem.setTypeface(((BaseActivity)context).getTypeface());
							convertView.setTag(tvItem);
						}else {
							tvItem=(TextView)convertView.getTag();
						}
						tvItem.setText(getItem(position));
						// The handler is set again on every bind, so a recycled row reports the
						// position it now shows, not the one it was first made for. The dialog is
						// dismissed before the listener runs.
						tvItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								listener.OnClick(dialog, position);
							}
						});
						return convertView;
					}
				});
			}else {
				listView.setVisibility(View.GONE);
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}

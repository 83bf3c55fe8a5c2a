/*
 * Binds Weight records to item_scale_list rows showing the weekday of the report date, a status,
 * the weight in kilograms with two decimals, and a second column. The second column depends on the
 * logged-in user's scale type, read from the UserInfoMrg singleton on every bind. Type 1 shows the
 * pregnancy week, type 0 shows BMI from the stored height, and type 2 hides the column. The
 * context must be a BaseActivity, which supplies the typeface.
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
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Weight;
import com.garmedex.scale.tools.DateUtil;
import com.garmedex.scale.tools.FloatUtil;

import java.util.List;

public class ScaleListAdapter extends BaseAdapter {
	static class Holder {
		public TextView tvWeight;
		public TextView tvPregnant;
		public TextView tvDate;
		public TextView tvState;
	}

	private Context context;
	private List<Weight> list;

	public ScaleListAdapter(Context context, List<Weight> list) {
		super();
		this.context = context;
		this.list = list;
	}

	public ScaleListAdapter(Context context) {

		this.context = context;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Weight getItem(int position) {
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		// Type is read on every bind, and the second column's visibility follows it.
		int type=UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType();
		// Views and typefaces are set only when a row is first inflated; recycled rows reuse the
		// holder from their tag.
		Holder holder = null;
		if (contentView == null) {
			contentView = View.inflate(context, R.layout.item_scale_list,
					null);
			holder = new Holder();
			Typeface typeface = ((BaseActivity)context).getTypeface();
			holder.tvDate = (TextView) contentView
					.findViewById(R.id.tvDate);
			holder.tvDate.setTypeface(typeface);
			holder.tvPregnant = (TextView) contentView
					.findViewById(R.id.tvPregnant);
			holder.tvPregnant.setTypeface(typeface);
			holder.tvWeight = (TextView) contentView
					.findViewById(R.id.tvWeight);
			holder.tvWeight.setTypeface(typeface);
			holder.tvState = (TextView) contentView
					.findViewById(R.id.tvState);
			holder.tvState.setTypeface(typeface);
			contentView.setTag(holder);
		} else {
			holder = (Holder) contentView.getTag();
		}
		if (type==2) {
			holder.tvPregnant.setVisibility(View.GONE);
		}else{
			holder.tvPregnant.setVisibility(View.VISIBLE);
		}
		Weight weight = getItem(position);
		holder.tvDate.setText(DateUtil.tranTimeToWeek(weight.getReport_date()));
		holder.tvState.setText(weight.getStatus());
		// Weights are stored in thousandths of a kilogram: 65300 becomes 65.3 and is shown as
		// "65.30kg".
		float w = weight.getWeight()/1000f;
		// Height is scaled by 1000 in the same way, so 1700 gives 1.7.
		float h = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getHeight()/1000f;
		holder.tvWeight.setText(FloatUtil.getN_PointString(w,2)+"kg");
		// Type 2 sets no text here because its column was hidden above.
		if(type==1){
			holder.tvPregnant.setText(DateUtil.tranTimeToPregnantWeek(weight.getReport_date()));
		}else if(type==0){
			// BMI is weight over height squared: 65.3 / (1.7 × 1.7) = 65.3 / 2.89, about 22.6.
			float bmi = w / (h * h);
			holder.tvPregnant.setText(FloatUtil.get1PointFloatStr(bmi));
		}
		return contentView;
	}

}

/*
 * Binds a list of SetItem rows to two row layouts for a settings screen and turns taps into screen
 * navigation or a logout. getView inflates a layout per view type, caches child views in a Holder
 * tag, and attaches a fresh click listener that carries the row's item. The listener dispatches on
 * the id of the tapped view: plain rows are routed by section and text, and the logout row opens a
 * confirmation menu. Row badges and the unread-message reset both read and write the shared
 * UserInfoMrg login info. The context must be a BaseActivity, and some paths cast it further.
 */
package com.garmedex.scale.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.AboutActivity;
import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.BaseBottomMenuActivity;
import com.garmedex.scale.BrowserActivity;
import com.garmedex.scale.DeviceDetailActivity;
import com.garmedex.scale.EditScaleInfoActivity;
import com.garmedex.scale.FeedListActivity;
import com.garmedex.scale.FetusWeightCounterActivity;
import com.garmedex.scale.LoginActivity;
import com.garmedex.scale.MainActivity;
import com.garmedex.scale.MyHealthActivity;
import com.garmedex.scale.NoticeActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.ScaleAlarmActivity;
import com.garmedex.scale.WeighSoundTipActivity;
import com.garmedex.scale.bitmap.CheckImageLoaderConfiguration;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Device;
import com.garmedex.scale.model.Plugin;
import com.garmedex.scale.model.SetItem;
import com.garmedex.scale.tools.FileUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingAdapter extends BaseAdapter{
	
	private List<SetItem> mList;
	private Context mContext;
	
	/**
	 * Confirmation button for the logout menu, built on the first logout and reused afterwards.
	 */
	private Button btExit;
	
	/**
	 * View-type values returned by SetItem.getType; they must stay within 0 and 1 because
	 * getViewTypeCount reports two types.
	 */
	public static final int ITEM = 0;
	public static final int LOGOUT = 1;
	
	public SettingAdapter(Context context,List<SetItem> list){
		mContext = context;
		mList = list;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public SetItem getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		return getItem(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		int type = getItemViewType(position);
		if(convertView==null){
			holder = new Holder();
			// Any type other than ITEM or LOGOUT leaves convertView null, so the findViewById
			// calls below would throw.
			switch(type){
				case ITEM:
					convertView = View.inflate(mContext, R.layout.setting_item, null);
					holder.rlItem = (RelativeLayout) convertView.findViewById(R.id.rlItem);
					holder.vLine = convertView.findViewById(R.id.vLine);
					holder.tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
					holder.tvNumber.setTypeface(((BaseActivity)mContext).getTypeface());
					holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
					break;
				case LOGOUT:
					convertView = View.inflate(mContext, R.layout.setting_logout, null);
					break;
			}
			
			// Both layouts provide tvSection and tvText, but only ITEM rows fill the other Holder
			// fields. This works because the list recycles a view only for a row of the same type.
			holder.tvSection = (TextView) convertView.findViewById(R.id.tvSection);
			holder.tvSection.setTypeface(((BaseActivity)mContext).getTypeface());
			holder.tvText = (TextView) convertView.findViewById(R.id.tvText);
			holder.tvText.setTypeface(((BaseActivity)mContext).getTypeface());
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}

		SetItem item = getItem(position);
		switch(type){
			case ITEM:
				// The text is made non-clickable so taps reach rlItem, whose listener handles ITEM
				// rows. A new listener on each bind keeps a recycled row from acting on the item
				// it showed before.
				holder.tvText.setClickable(false);
				holder.rlItem.setOnClickListener(new ItemOnClickListener(item));
				if(item.isLine())holder.vLine.setVisibility(View.VISIBLE);
				else holder.vLine.setVisibility(View.GONE);
				
				// Only the two rows whose text matches these constants get a count. For example, a
				// count of 3 shows 3, while 0 or less hides the badge with INVISIBLE so the row
				// keeps its spacing.
				int num = 0;
				if (item.getText().equals("我的收藏")){
					num = UserInfoMrg.getInstance().getLoginInfo().getFav_num();
				} else if (item.getText().equals("消息列表")){
					num = UserInfoMrg.getInstance().getLoginInfo().getNot_read_notice_num();
				}
				if (num<=0) holder.tvNumber.setVisibility(View.INVISIBLE);
				else {
					holder.tvNumber.setVisibility(View.VISIBLE);
					holder.tvNumber.setText(""+num);
				}
				
				// A nonzero resource id wins. Otherwise a blank picture URL falls back to the
				// placeholder, and any other URL is loaded asynchronously by ImageLoader.
				// getPic_url must not be null here.
				if (item.getIconId()!=0){
					holder.ivIcon.setImageResource(item.getIconId());
				}else {
					if (item.getPic_url().equals("")){
						holder.ivIcon.setImageResource(R.drawable.placeholder);
					} else {
						ImageLoader.getInstance().displayImage(item.getPic_url(), holder.ivIcon, 
								CheckImageLoaderConfiguration.getARGBOptions());
					}
				}
				
				break;
			case LOGOUT:
				// On the logout row the text itself is the tap target, which lets onClick tell it
				// apart by view id.
				holder.tvText.setOnClickListener(new ItemOnClickListener(item));
				break;
		}
		holder.tvText.setText(item.getText());
		holder.tvSection.setText(item.getSection());
		if(item.isShow())holder.tvSection.setVisibility(View.VISIBLE);
		else holder.tvSection.setVisibility(View.GONE);
		return convertView;
	}
	
	private class ItemOnClickListener implements View.OnClickListener {
		
		private SetItem mSetItem;
		
		public ItemOnClickListener(SetItem setItem){
			mSetItem = setItem;
		}

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.rlItem:
				String section = mSetItem.getSection();
				String text = mSetItem.getText();
				
				final BaseActivity activity = (BaseActivity)mContext ;
				// In the device section the bind entry opens the QR scanner, and every other entry
				// expects a Device in getData. The tools section expects a Plugin. A break inside
				// these branches leaves the whole switch.
				if (section.equals("设备")){
					if(mSetItem.getText().equals("绑定设备")){
						UIUtil.gotoScanQrCode(mContext);
						break;
					}
					intent = new Intent(mContext,DeviceDetailActivity.class);
					intent.putExtra("device", (Device)mSetItem.getData());
					((BaseActivity)mContext).startNewActivity(intent);
					
				} else if (section.equals("工具")){
					pluginOnClick(activity, (Plugin)mSetItem.getData());
				} else {
					if (text.equals("健康资料")){
						// Health data needs at least one bound scale; without one, the bind dialog
						// is shown through a cast to MainActivity, so this branch assumes that
						// context. A negative scale type sends the user to fill in scale info
						// first.
						if (UserInfoMrg.getInstance().getLoginInfo().getScaleNum()<=0){
					    	((MainActivity)mContext).showBindDialog();
					    	break;
					    }
						
						int scale_type = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getType();
						if (scale_type <0) {
							ToastUtil.show("请先完善您的资料");
							activity.startNewActivity(new Intent(mContext,EditScaleInfoActivity.class));
							break;
						}
						activity.startNewActivity(new Intent(mContext,MyHealthActivity.class));
					} else if (text.equals("我的收藏")){
						intent = new Intent(mContext,FeedListActivity.class);
						intent.putExtra("type", FeedListActivity.TYPE_FROM_LOVELIST);
						activity.startNewActivity(intent);
					} else if (text.equals("消息列表")){
						activity.startNewActivity(new Intent(mContext,NoticeActivity.class));
						// The unread count is cleared both in memory and in stored settings. The
						// adapter then redraws, so the badge drawn in getView disappears.
						UserInfoMrg.getInstance().getLoginInfo().setNot_read_notice_num(0);
						UserInfoMrg.getInstance().saveInt("not_read_notice_num", 0);
						SettingAdapter.this.notifyDataSetChanged();
					} else if (text.equals("关于Famille")){
						activity.startNewActivity(new Intent(mContext,AboutActivity.class));
					} else if (text.equals("凡美商城")){
						intent = new Intent(mContext,BrowserActivity.class);
						intent.putExtra("url", "http://www.shop.example/index/shop");
						activity.startNewActivity(intent);
					}
				}
				break;
			case R.id.tvText:
				logout();
				break;
			}
		}
	}
	
	private void pluginOnClick(BaseActivity activity,Plugin plugin){
		Intent intent;
		// Ids 2, 3 and 5 open the in-app browser with the plugin's name and URL; ids outside 1 to
		// 6 do nothing.
		switch (plugin.getPlugin_id()) {
		case 1:
			activity.startNewActivity(new Intent(mContext,ScaleAlarmActivity.class));
			break;
		case 2:
		case 3:
		case 5:
			intent = new Intent(mContext,BrowserActivity.class);
			intent.putExtra("title", plugin.getName());
			intent.putExtra("url", plugin.getUrl());
			activity.startNewActivity(intent);
			break;
		case 4:
			activity.startNewActivity(new Intent(mContext,FetusWeightCounterActivity.class));
			break;
		case 6:
			activity.startNewActivity(new Intent(mContext,WeighSoundTipActivity.class));
			break;

		}
	}
	
	private void logout(){
		// Assumes the context is a BaseBottomMenuActivity. The button is shared across calls, but
		// its listener is replaced each time.
		final BaseBottomMenuActivity activity = (BaseBottomMenuActivity)mContext ;
		if (btExit==null){
			btExit = activity.newRedButton("退出");
		}
		btExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.hideBottomWindow();
				// UUID and token are read before UserInfoMrg is cleared, and the map keeps them
				// for the background request.
				final Map<String, String> map = new HashMap<String, String>();
				map.put("UUID", UserInfoMrg.getInstance().getLoginInfo().getUUID());
				map.put("token", UserInfoMrg.getInstance().getLoginInfo().getToken());
				
				UserInfoMrg.getInstance().clear();
				FileUtil.deleteFolder(FileUtil.ROOT_PATH, false);
				// The login screen starts and this activity finishes before the server call is
				// queued, so the screen change does not wait on the network.
				activity.startNewActivity(new Intent(mContext,LoginActivity.class));
				activity.finish();
				
				// Tell the server about the logout in the background
				BaseActivity.executorService.submit(new Runnable() {
					@Override
					public void run() {
						map.put("service", "User_Logout.logout");
						UrlFormat.post(map,false,false);
					}
				});
			}
		});
		activity.showMenu("确定退出登录？", new Button[]{btExit});
	}
	 
	/**
	 * View cache stored as each row's tag; rlItem, vLine, tvNumber and ivIcon stay null for LOGOUT
	 * rows.
	 */
	public static class Holder{
		public View vLine;
		public TextView tvSection;
		public TextView tvText;
		public ImageView ivIcon;
		public TextView tvNumber;
		public RelativeLayout rlItem;
	}

}

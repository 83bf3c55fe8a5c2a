/*
 * Binds a list of comments into list rows that show avatar, display name, message and relative
 * time, and reuses rows through a ViewHolder kept in each row's tag. Tapping a row whose comment
 * id is not -1 opens the host activity's bottom menu with copy, plus delete when the comment's
 * UUID matches the logged-in user. Confirming a delete removes the comment from the shared list,
 * refreshes the rows, asks the activity to update its comment count, and posts a delete request
 * with feed_id on a background executor, so setFeed_id must be called first. Tapping the avatar
 * opens member detail built from the comment's fields. The context is cast to BaseFeedActivity,
 * BaseBottomMenuActivity, BaseCommentActivity and BaseActivity, so it must be all of these.
 */
package com.garmedex.scale.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.BaseBottomMenuActivity;
import com.garmedex.scale.BaseCommentActivity;
import com.garmedex.scale.BaseFeedActivity;
import com.garmedex.scale.MemberDetailActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.imp.UIChangeListener;
import com.garmedex.scale.model.Comment;
import com.garmedex.scale.model.Member;
import com.garmedex.scale.tools.DateUtil;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FontManager;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied: deleteComment removes from this same list, so the caller's
	 * list shrinks too.
	 */
	private List<Comment> list;
	private LayoutInflater inflater;
	private PopupWindow window;
	/**
	 * Menu buttons are created once on the first tap and reused; each tap replaces their click
	 * listeners so they act on the comment just tapped.
	 */
	private Button btDelete;
	private Button btCopy;
	private Context context;
	private CommentDeleteBtnListener commentDeleteBtnListener;
	private UIChangeListener uiChangeListener;
	private Typeface typeface;
	/**
	 * Sent as "feed_id" in the delete request; it stays 0 if setFeed_id is never called.
	 */
	private int feed_id;

	public void setFeed_id(int feed_id) {
		this.feed_id = feed_id;
	}

	/**
	 * Leaves typeface null, so FontManager.changeFonts receives null for rows built by this
	 * adapter.
	 */
	public CommentAdapter(Context context, List<Comment> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public CommentAdapter(Context context, List<Comment> list,
	                      Typeface typeface) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.typeface = typeface;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of throwing.
		return list == null ? 0 : list.size();
	}

	@Override
	public Comment getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a freshly inflated row looks up its views and applies fonts; a recycled row reuses
		// the holder from its tag, so fonts are applied once per row view.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_comment, null);

			holder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.ivAvatar);

			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvMessage = (TextView) convertView
					.findViewById(R.id.tvMessage);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);

			FontManager.changeFonts((ViewGroup) convertView,
					(BaseFeedActivity) context, typeface);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Comment comment = getItem(position);
		if (comment != null) {
			// Only avatars given as http URLs are loaded into the view; otherwise the view is
			// emptied, so a recycled row does not keep the previous commenter's avatar.
			if (comment.getAvatar() != null
					&& comment.getAvatar().startsWith("http")) {
				UIUtil.setMiddleAvatar(comment.getAvatar(), holder.ivAvatar);
			} else {
				ImageLoader.getInstance().displayImage(null, holder.ivAvatar);
			}

			// getAlias must not return null here; an empty alias falls back to the nickname.
			String alias = comment.getAlias();
			if (!alias.equals("")) {
				holder.tvName.setText(alias);
			} else {
				holder.tvName.setText(comment.getNickname());
			}
			holder.tvMessage.setText(comment.getMessage());
			holder.tvTime.setText(DateUtil.transTime(comment.getDateline()));

			// Listeners are reset on every bind so they capture this position's comment rather
			// than the one a recycled row last showed.
			holder.ivAvatar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					avatarOnClick(comment);

				}
			});

			convertView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					itemClick(comment);
				}

			});
		}

		return convertView;
	}

	private void itemClick(final Comment comment) {
		// Rows whose comment id is -1 ignore taps and open no menu.
		if (comment.getComment_id() != -1) {
			final BaseBottomMenuActivity activity = (BaseBottomMenuActivity) context;
			// updateBlur is called before the menu is shown.
			activity.updateBlur();

			if (btDelete == null) {
				btDelete = activity.newRedButton("删除");
			}
			btDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					activity.hideBottomWindow();
					deleteComment(comment);
				}
			});

			if (btCopy == null) {
				btCopy = activity.newGrayButton("复制");
			}
			btCopy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.hideBottomWindow();
					copyComment(comment);
				}
			});

			// Only the author of a comment may delete it
			if (comment.getUUID().equals(
					UserInfoMrg.getInstance().getLoginInfo().getUUID())) {
				activity.showMenu("请选择", new Button[]{btDelete, btCopy});

			} else {
				activity.showMenu("请选择", new Button[]{btCopy});
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showMoreWindow(View v, final Comment comment) {

		if (null == window) {

			View popupView = LayoutInflater.from(context).inflate(
					R.layout.bottom_comment_menu, null);

			window = new PopupWindow(popupView, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			window.setAnimationStyle(R.style.AnimationPreview);
			window.setFocusable(true);
			window.setOutsideTouchable(true);
			BitmapDrawable dw = new BitmapDrawable();
			window.setBackgroundDrawable(dw);

			window.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					window.dismiss();
				}
			});

			btDelete = (Button) popupView.findViewById(R.id.btDelete);
			btDelete.setTypeface(typeface);
			btCopy = (Button) popupView.findViewById(R.id.btCopy);
			btCopy.setTypeface(typeface);
			TextView tvMessage = (TextView) popupView
					.findViewById(R.id.tvMessage);
			tvMessage.setTypeface(typeface);

		}

		btCopy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				window.dismiss();
				copyComment(comment);
			}
		});

		btDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				window.dismiss();
				deleteComment(comment);
			}
		});

		boolean ownComment;
		// String.valueOf turns a null login UUID into the text "null", so the comparison below
		// does not throw on it.
		String uuid = String.valueOf(UserInfoMrg.getInstance().getLoginInfo()
				.getUUID());

		if (uuid.equals(comment.getUUID())) {
			ownComment = true;
		} else {
			ownComment = false;
		}

		if (ownComment) {
			btDelete.setVisibility(View.VISIBLE);
		} else {
			btDelete.setVisibility(View.GONE);
		}

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

			}

		}, 100);

		window.showAtLocation(v, Gravity.BOTTOM, 0, 0);

	}

	public void setUIChangeListener(UIChangeListener uiChangeListener) {
		this.uiChangeListener = uiChangeListener;
	}

	public void setCommentItemClickListener(CommentDeleteBtnListener listener) {
		this.commentDeleteBtnListener = listener;
	}

	/**
	 * Uses the android.text ClipboardManager, whose setText stores the message as plain text.
	 */
	public void copyComment(Comment comment) {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);

		System.out.println("复制信息:" + comment.getMessage());
		clipboard.setText(comment.getMessage());
	}

	/**
	 * The row disappears as soon as the user confirms, without waiting for the server request,
	 * which runs on BaseActivity's shared executor.
	 */
	public void deleteComment(final Comment comment) {
		DialogMrg.getInstance().showConfirmDialog(context, "确定删除该评论？", "删除",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						list.remove(comment);
						CommentAdapter.this.notifyDataSetChanged();
						((BaseCommentActivity) context).changeCommentNum();

						BaseActivity.executorService.submit(new Runnable() {
							@Override
							public void run() {
								Map<String, String> map = new HashMap<String, String>();
								map.put("feed_id", feed_id + "");
								map.put("comment_id", comment.getComment_id()
										+ "");
								map.put("service",
										"Feed_Comment.DeleteComment");
								UrlFormat.post(map);
							}
						});
					}
				});
	}

	public interface CommentDeleteBtnListener {
		void onClick(boolean isMoreShowing);
	}

	/**
	 * Caches the row's looked-up views so binding a recycled row skips findViewById.
	 */
	static class ViewHolder {

		private ImageView ivAvatar;
		private TextView tvName;
		private TextView tvTime;
		private TextView tvMessage;
	}

	private void avatarOnClick(Comment comment) {
		// The member screen receives only UUID, nickname, avatar and alias taken from the comment,
		// under the "member" extra.
		Intent intent = new Intent(context, MemberDetailActivity.class);
		Member member = new Member();
		member.setUUID(comment.getUUID());
		member.setNickname(comment.getNickname());
		member.setAvatar(comment.getAvatar());
		member.setAlias(comment.getAlias());
		intent.putExtra("member", member);
		((BaseActivity) context).startNewActivity(intent);
	}
}

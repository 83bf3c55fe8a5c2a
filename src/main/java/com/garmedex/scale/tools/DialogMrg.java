/*
 * Keeps one shared DialogMrg that builds and shows the custom dialogs (loading, confirm,
 * one-button, message, list and edit) through their Builder classes. Each show method creates a
 * new dialog, stops a touch outside from cancelling it (the loading dialog only when asked), shows
 * it, and stores it in the shared dialog field. Storing it replaces the earlier reference without
 * dismissing that dialog. Both dismiss methods act only on the dialog stored last, so a dialog is
 * closed through this manager after it is shown.
 */
package com.garmedex.scale.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garmedex.scale.widget.CustomConfirmDialog;
import com.garmedex.scale.widget.CustomEditDialog;
import com.garmedex.scale.widget.CustomListDialog;
import com.garmedex.scale.widget.CustomMessageDialog;
import com.garmedex.scale.widget.CustomOneBtnDialog;
import com.garmedex.scale.widget.LoadingDialog;

public class DialogMrg
{
	/**
	 * Created lazily by getInstance(). The constructor is private, so no other DialogMrg can be
	 * made.
	 */
	private static DialogMrg instance;
	/**
	 * The dialog most recently shown by any show method. Each show overwrites it, so only the
	 * latest dialog can be closed through dismiss().
	 */
	private Dialog			 dialog;

	private DialogMrg()
	{
	}

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static DialogMrg getInstance()
	{
		if (null == instance)
		{
			instance = new DialogMrg();
		}
		return instance;
	}

	public void showLoadingDialog(Context context)
	{
		// Delegates with an empty message and isCancel false, so a touch outside does not cancel
		// the dialog.
		showLoadingDialog(context, "", false);
	}

	public void showLoadingDialog(Context context, String message)
	{
		showLoadingDialog(context, message, false);
	}

	/**
	 * 进度条
	 * 
	 * @param context
	 * @param message
	 * @param isCancel
	 */
	public void showLoadingDialog(Context context, String message, boolean isCancel)
	{
		// isCancel only decides whether a touch outside cancels the dialog. The message, including
		// an empty one, is passed to the LoadingDialog builder as given.
		dialog = new LoadingDialog.Builder(context).setMessage(message).create();
		dialog.setCanceledOnTouchOutside(isCancel);
		dialog.show();
	}

	/**
	 * 确定框
	 * 
	 * @param context
	 * @param message
	 * @param listener
	 */
	public void showConfirmDialog(Context context, String message,
	        DialogInterface.OnClickListener listener)
	{
		// The negative button gets a fixed label and a null listener. The caller's listener is
		// attached to the positive button only.
		dialog = new CustomConfirmDialog.Builder(context)
				.setPositiveButton("确定", listener).setNegativeButton("取消", null)
				.setMessage(message).create();
		// Confirm-style dialogs here never close on a touch outside. Only
		// setCanceledOnTouchOutside is changed; other cancel behaviour is left to the dialog
		// class.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 确定框
	 * 
	 * @param context
	 * @param message
	 * @param posiText
	 * @param listener
	 */
	public void showConfirmDialog(Context context, String message, String posiText,
	        DialogInterface.OnClickListener listener)
	{
		dialog = new CustomConfirmDialog.Builder(context)
				.setPositiveButton(posiText, listener).setNegativeButton("取消", null)
				.setMessage(message).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 确定框,可设置文字颜色
	 * 
	 * @param context
	 * @param message
	 * @param isRed
	 *            文字是否需要红色
	 * @param posiText
	 * @param listener
	 */
	public void showConfirmDialog(Context context, String message, boolean isRed,
	        String posiText, DialogInterface.OnClickListener listener)
	{
		// isRed is forwarded to the builder along with the other arguments. The negative button
		// keeps the fixed label and has no listener.
		dialog = new CustomConfirmDialog.Builder(context)
				.setPositiveButton(posiText, listener).setNegativeButton("取消", null)
				.setRed(isRed).setMessage(message).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 确定框,可设置文字颜色
	 * 
	 * @param context
	 * @param message
	 * @param isRed
	 *            文字是否需要红色
	 * @param posiText
	 * @param posiListener
	 * @param negaText
	 *            取消按钮的文字
	 * @param negaListener
	 *            取消按钮的监听
	 */
	public void showConfirmDialog(Context context, String message, boolean isRed,
	        String posiText, DialogInterface.OnClickListener posiListener,
	        String negaText, DialogInterface.OnClickListener negaListener)
	{
		// The only overload that lets the caller set both labels and both listeners together with
		// isRed.
		dialog = new CustomConfirmDialog.Builder(context)
				.setPositiveButton(posiText, posiListener)
				.setNegativeButton(negaText, negaListener).setRed(isRed).setMessage(message)
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 一个按钮的确定框
	 * 
	 * @param context
	 * @param message
	 * @param posiText
	 * @param listener
	 */
	public void showOneBtnDialog(Context context, String message, String posiText,
	        DialogInterface.OnClickListener listener)
	{
		// Built with CustomOneBtnDialog, which is given only a positive button and no negative
		// one.
		dialog = new CustomOneBtnDialog.Builder(context)
				.setPositiveButton(posiText, listener).setMessage(message).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void showConfirmDialog(Context context, String title, String message,
	        String posiText, DialogInterface.OnClickListener listener)
	{
		// The only show method that sets a title. Message, positive text and listener follow the
		// same pattern as the other confirm overloads.
		dialog = new CustomConfirmDialog.Builder(context).setTitle(title)
				.setPositiveButton(posiText, listener).setNegativeButton("取消", null)
				.setMessage(message).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Differs from the four-argument overload only by the trailing negatText, which replaces the
	 * fixed negative label. The negative listener stays null.
	 */
	public void showConfirmDialog(Context context, String message, String posiText,
	        DialogInterface.OnClickListener listener, String negatText)
	{
		dialog = new CustomConfirmDialog.Builder(context)
				.setPositiveButton(posiText, listener).setNegativeButton(negatText, null)
				.setMessage(message).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Like the overload above, but it also takes a negative listener. There is no title or red
	 * option.
	 */
	public void showConfirmDialog(Context context, String message, String posiText,
	        DialogInterface.OnClickListener posiListener, String negatText,
	        DialogInterface.OnClickListener negatListener)
	{
		dialog = new CustomConfirmDialog.Builder(context)
				.setPositiveButton(posiText, posiListener)
				.setNegativeButton(negatText, negatListener).setMessage(message).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void showMessageDialog(Context context, String message, String posiText,
	        DialogInterface.OnClickListener listener)
	{
		// Makes the same builder calls as showOneBtnDialog but builds a CustomMessageDialog
		// instead.
		dialog = new CustomMessageDialog.Builder(context)
				.setPositiveButton(posiText, listener).setMessage(message).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void showListDialog(Context context, String[] items,
	        CustomListDialog.OnWhichClickListener onWhichClickListener)
	{
		// The click listener is the list dialog's own OnWhichClickListener, not DialogInterface's.
		// It is passed to setItems together with the items array.
		dialog = new CustomListDialog.Builder(context).setItems(items, onWhichClickListener)
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void showEditDialog(Context context, String content, String hint,
	        String positiveButtonText,
	        CustomEditDialog.CustomClickListener customClickListener)
	{
		// Defaults needKeyBoard to true.
		showEditDialog(context, content, hint, true, positiveButtonText, customClickListener);
	}

	public void showEditDialog(Context context, String content, String hint, boolean needKeyBoard,
	        String positiveButtonText,
	        CustomEditDialog.CustomClickListener customClickListener)
	{
		// content, hint and needKeyBoard are forwarded to the builder unchanged. The click
		// listener is CustomEditDialog's own CustomClickListener.
		dialog = new CustomEditDialog.Builder(context).setContent(content).setHint(hint)
		        .setNeedKeyBoard(needKeyBoard)
				.setPositiveButton(positiveButtonText, customClickListener).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void dismiss()
	{
		// The field is null until the first show call. The field is not cleared here, so a later
		// call acts on the same dialog again.
		if (null != dialog)
		{
			dialog.dismiss();
		}
	}

	/**
	 * With isClearData true, the reference is dropped after dismissing, so later dismiss calls do
	 * nothing until another dialog is shown. With false, this behaves like dismiss().
	 */
	public void dismiss(boolean isClearData)
	{
		if (null != dialog)
		{
			dialog.dismiss();
		}
		if (isClearData)
		{
			dialog = null;
		}
	}
}

/*
 * Builds and immediately shows non-cancelable alert dialogs, so back presses and outside touches
 * never dismiss them and only a button press does. The shorter overloads fill in "OK" and "Cancel"
 * labels or a do-nothing listener, then delegate to one of two full builders. One builder shows a
 * single neutral button; the other shows positive and negative buttons.
 */
package cbo.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

public class MessageBox {
	
	/**
	 * The context must be able to host a window, such as an Activity, and the returned dialog is
	 * already showing.
	 */
	public static AlertDialog ShowMsgDialog(Context context, String title, String message, String messageBtnText, OnClickListener listener)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setCancelable(false);
		dlg.setTitle(title);
		dlg.setMessage(message);
		dlg.setNeutralButton(messageBtnText, listener);
		return dlg.show();
	}

	public static AlertDialog ShowMsgDialog(Context context, String title, String message, OnClickListener listener)
	{
		return MessageBox.ShowMsgDialog(context, title, message, "OK", listener);
	}

	public static AlertDialog ShowMsgDialog(Context ctx, String title, String message, OnClickListener onClickListenerForOk, OnClickListener onClickListenerForCancel)
	{
		return MessageBox.ShowMsgDialog(ctx, title, message, "OK", "Cancel", onClickListenerForOk, onClickListenerForCancel);
	}

	public static AlertDialog ShowMsgDialog(Context ctx, String title, String message, String messageBtnTextOK, String messageBtnTextCancel, OnClickListener onClickListenerForOk, OnClickListener onClickListenerForCancel)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(messageBtnTextOK, onClickListenerForOk);
        dialog.setNegativeButton(messageBtnTextCancel, onClickListenerForCancel);

        return dialog.show();
	}
	
	/**
	 * The empty listener lets the OK button simply close the dialog.
	 */
	public static AlertDialog ShowMsgDialog(Context context, String title, String message)
	{
		return ShowMsgDialog(context, title, message, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}	
		});
	}
}

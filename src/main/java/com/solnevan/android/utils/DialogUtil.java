/*
 * Builds and shows alert and progress dialogs with a fixed set of buttons. The create methods
 * return dialogs that have not been shown yet, so the caller must call show(). The two show
 * methods display their dialog at once and send the user to a system settings screen if they
 * choose to. Every dialog here is made non-cancelable.
 */
package com.solnevan.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.solnevan.android.R;

public class DialogUtil {

	/**
	 * Has no title, uses the default theme, and has a single neutral button. Its null listener
	 * means a press only dismisses the dialog.
	 */
	public static AlertDialog createSimpleMessageDialog(Context context,
			CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(message)
				.setNeutralButton(context.getString(R.string.yes), null);
		// With cancelable set to false, Back and touches outside do not close the dialog. It
		// closes only through a button or through code calling dismiss. The same holds for every
		// dialog in this class.
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * A warning dialog with the platform alert icon, the Holo light theme and a title only. No has
	 * a null listener, so it just dismisses.
	 */
	public static AlertDialog createWarningYesNoDialog(Context context,
			String title, DialogInterface.OnClickListener yesClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(title).setPositiveButton(R.string.yes, yesClickListener)
				.setNegativeButton(R.string.no, null);
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * Like the title-only warning, but it adds a message and lets the caller react to No as well
	 * as Yes.
	 */
	public static AlertDialog createWarningYesNoDialog(Context context,
			String title, String message,
			DialogInterface.OnClickListener yesClickListener,
			DialogInterface.OnClickListener noClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT)
				.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.yes, yesClickListener)
				.setNegativeButton(R.string.no, noClickListener);
		builder.setCancelable(false);
		return builder.create();
	}

    /**
     * Both button labels are plain strings supplied by the caller instead of the yes/no string
     * resources. The builder places buttons by their type, not by the order of these calls.
     */
    public static AlertDialog createWarningYesNoDialog(Context context,
                                                       String title, String message, String yesString,
                                                       DialogInterface.OnClickListener yesClickListener,String noString,
                                                       DialogInterface.OnClickListener noClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT)
				.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(title)
				.setMessage(message)
				.setNegativeButton(noString, noClickListener)
                .setPositiveButton(yesString, yesClickListener);
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * The OK listener is empty, so OK only closes the dialog.
	 */
	public static AlertDialog createErrorOKDialog(Context context,String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT)
				.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(title)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * Same as the title-only error dialog with a message added. OK still only closes it.
	 */
	public static AlertDialog createErrorOKDialog(Context context,String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT)
				.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setCancelable(false);
		return builder.create();
	}
	/**
	 * The caller's listener runs when OK is pressed. A null listener makes OK simply dismiss.
	 */
	public static AlertDialog createErrorOKDialog(Context context,String title, String message, DialogInterface.OnClickListener OkClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT)
				.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.OK, OkClickListener);
		builder.setCancelable(false);
		return builder.create();
	}
	/**
	 * Info dialogs leave out the alert icon but otherwise match the error dialogs.
	 */
	public static AlertDialog createInfoOKDialog(Context context, String title, DialogInterface.OnClickListener OkClickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title)
                .setPositiveButton(R.string.OK, OkClickListener);
        builder.setCancelable(false);
        return builder.create();
    }
	public static AlertDialog createInfoOKDialog(Context context, String title, String message, DialogInterface.OnClickListener OkClickListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.OK, OkClickListener);
		builder.setCancelable(false);
		return builder.create();
	}
    /**
     * The only single-button variant whose label is a caller string rather than the OK resource.
     */
    public static AlertDialog createConfirmDialog(Context context, String title, String message,String buttonLabel, DialogInterface.OnClickListener OkClickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                                                              AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonLabel, OkClickListener);
        builder.setCancelable(false);
        return builder.create();
    }
	/**
	 * OK has an empty listener and only closes the dialog.
	 */
	public static AlertDialog createInfoOKDialog(Context context, String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setCancelable(false);
		return builder.create();
	}
	/**
	 * Shows an indeterminate spinner with the "please wait" string. Because it cannot be
	 * cancelled, whoever shows it must dismiss it when the work ends.
	 */
	public static ProgressDialog createCircularProgressDialog(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context,
                AlertDialog.THEME_HOLO_LIGHT);
		progressDialog.setMessage(context.getString(R.string.plsWait));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		return progressDialog;
	}
	/**
	 * activity is final so the click handler can start the settings screen from it. "No" is a
	 * neutral button that just dismisses.
	 */
	public static void showLocationSettingDialog(final Activity activity)
	{
		new AlertDialog.Builder(activity).
				setMessage(R.string.enable_location_setting).
				setNeutralButton(R.string.no,null).
				setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						activity.startActivity(intent);
					}
				}).
				setCancelable(false).create().show();
	}
	/**
	 * Uri.fromParts builds "package:<this app's package name>", which tells the details screen
	 * which app to open.
	 */
	public static void showApplicationDetailsSettingDialog( final Activity activity)
	{
		new AlertDialog.Builder(activity).
				setMessage(R.string.enable_application_location_permission_setting).
				setNeutralButton(R.string.no, null).
				setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", activity.getPackageName(), null));

						activity.startActivity(intent);
					}
				}).
				setCancelable(false).create().show();
	}

}

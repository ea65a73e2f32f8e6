/*
 * Keeps at most one download dialog and one message dialog, each in its own static field; showing
 * one first dismisses the previous dialog of the same kind. All the dialogs use spinner style and
 * ignore outside touches. createProgressDialog instead returns an unshown dialog that the caller
 * owns.
 */
package com.evnera.util.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

import com.evnera.R;

public class ProgressDialogs
{
  private static ProgressDialog downloadDialog;
  private static ProgressDialog messageDialog;

  public static void dismissDownloadDialog()
  {
    // Only a showing dialog is dismissed, hidden first, and any exception from dismiss is
    // swallowed.
    if ((downloadDialog != null) && (downloadDialog.isShowing()))
    {
      downloadDialog.hide();
      try
      {
        downloadDialog.dismiss();
      }
      catch (Exception e)
      {
      }
    }
  }

  public static void showDownloadDialog(Activity activity)
  {
    // Defaults to cancelable.
    showDownloadDialog(activity, true);
  }

  public static void showMessageDialog(Activity activity, String message)
  {
    showMessageDialog(activity, message, true);
  }

  /**
   * With cancelable false, the back key cannot cancel the dialog. Outside touches never cancel
   * it. An empty message leaves none set.
   */
  public static void showMessageDialog(Activity activity, String message, boolean cancelable)
  {
    dismissMessageDialog();
    messageDialog = new ProgressDialog(activity);
    if (!TextUtils.isEmpty(message))
      messageDialog.setMessage(message);
    messageDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    messageDialog.setCanceledOnTouchOutside(false);
    // setCancelable is called only for false, relying on a new dialog being cancelable by default.
    if (!cancelable)
      messageDialog.setCancelable(false);
    messageDialog.show();
  }

  public static void showDownloadDialog(Activity activity, boolean cancelable)
  {
    dismissDownloadDialog();
    downloadDialog = new ProgressDialog(activity);
    // The download dialog always shows the same message from resources.
    downloadDialog.setMessage(activity.getString(R.string.progress_dialog_download_now));
    downloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    downloadDialog.setCanceledOnTouchOutside(false);
    if (!cancelable)
      downloadDialog.setCancelable(false);
    downloadDialog.show();
  }

  public static ProgressDialog createProgressDialog(Activity activity, String message, boolean cancelable)
  {
    ProgressDialog dialog = new ProgressDialog(activity);
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dialog.setCanceledOnTouchOutside(false);
    // Unlike the show methods, this sets cancelable explicitly either way.
    dialog.setCancelable(cancelable);
    if (!TextUtils.isEmpty(message))
      dialog.setMessage(message);
    return dialog;
  }

  public static void dismissMessageDialog()
  {
    if ((messageDialog != null) && (messageDialog.isShowing()))
    {
      messageDialog.hide();
      try
      {
        messageDialog.dismiss();
      }
      catch (Exception e)
      {
      }
    }
  }
}

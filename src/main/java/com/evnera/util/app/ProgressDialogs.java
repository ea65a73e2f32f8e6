package com.evnera.util.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

import com.evnera.R;

/**
 * Holds at most one download dialog and one message dialog. Showing either one replaces the
 * previous dialog of its kind.
 */
public class ProgressDialogs
{
  private static ProgressDialog downloadDialog;
  private static ProgressDialog messageDialog;

  /**
   * hide() runs before dismiss(), and any exception from dismiss() is ignored. A dialog that is
   * not showing is left referenced.
   */
  public static void dismissDownloadDialog()
  {
    if ((downloadDialog != null) && (downloadDialog.isShowing()))
    {
      downloadDialog.hide();
      try
      {
        downloadDialog.dismiss();
      }
      catch (Exception localException)
      {
      }
    }
  }

  public static void showDownloadDialog(Activity paramActivity)
  {
    showDownloadDialog(paramActivity, true);
  }

  public static void showMessageDialog(Activity paramActivity, String paramString)
  {
    showMessageDialog(paramActivity, paramString, true);
  }

  /**
   * With paramBoolean false, the back key cannot cancel the dialog. Outside touches never cancel
   * it. An empty message leaves none set.
   */
  public static void showMessageDialog(Activity paramActivity, String paramString, boolean paramBoolean)
  {
    dismissMessageDialog();
    messageDialog = new ProgressDialog(paramActivity);
    if (!TextUtils.isEmpty(paramString))
      messageDialog.setMessage(paramString);
    // Style 0 is STYLE_SPINNER.
    messageDialog.setProgressStyle(0);
    messageDialog.setCanceledOnTouchOutside(false);
    if (!paramBoolean)
      messageDialog.setCancelable(false);
    messageDialog.show();
  }

  public static void showDownloadDialog(Activity paramActivity, boolean paramBoolean)
  {
    dismissDownloadDialog();
    downloadDialog = new ProgressDialog(paramActivity);
    downloadDialog.setMessage(paramActivity.getString(R.string.progress_dialog_download_now));
    downloadDialog.setProgressStyle(0);
    downloadDialog.setCanceledOnTouchOutside(false);
    if (!paramBoolean)
      downloadDialog.setCancelable(false);
    downloadDialog.show();
  }

  /**
   * The returned dialog is neither shown nor tracked; the caller owns it.
   */
  public static ProgressDialog createProgressDialog(Activity paramActivity, String paramString, boolean paramBoolean)
  {
    ProgressDialog localProgressDialog = new ProgressDialog(paramActivity);
    localProgressDialog.setProgressStyle(0);
    localProgressDialog.setCanceledOnTouchOutside(false);
    localProgressDialog.setCancelable(paramBoolean);
    if (!TextUtils.isEmpty(paramString))
      localProgressDialog.setMessage(paramString);
    return localProgressDialog;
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
      catch (Exception localException)
      {
      }
    }
  }
}

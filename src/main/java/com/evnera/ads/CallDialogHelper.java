/*
 * Drives the path from a call request to opening a voice or video call screen.
 * checkPurchaseAndStartCall checks a stored purchase flag or whether the signed-in user is female,
 * and startCall either goes straight to a permission request or first shows a menu that can also
 * send a call notice through a loader. startCallPermitRequest stores the activity, user and call
 * type in fields and shows a spinner before asking permissionRequester, and the grant callback
 * reads those fields back. The host activity's permission results come in through
 * onRequestPermissionsResult. On a grant, a confirmation dialog checks the current user's star
 * count before starting the call activity.
 */
package com.evnera.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.a.loader.ChatNoticeLoader;
import com.evnera.a.loader.UpdateUserPermitLoader;
import com.evnera.data.model.User;
import com.evnera.data.type.CallPhoneType;
import com.evnera.model.profile.Gender;
import com.evnera.db2.MessageDao;
import com.evnera.ui.activity.CallPhoneActivity;
import com.evnera.ui.activity.StoreActivity;
import com.evnera.ui.activity.VideoCallActivity;
import com.evnera.ui.dialog.ConfirmDialogBuilder;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.OkCancelDialogBuilder;
import com.evnera.util.app.ProgressDialogs;

public class CallDialogHelper {

  /**
   * These three fields are written together by startCallPermitRequest and read by the grant
   * callback, so they always describe the latest request.
   */
  private Activity activity;
  private User user;
  private CallPhoneType callType;
  /**
   * Spinner shown while permission is pending; each callback dismisses it and nulls the field.
   */
  private ProgressDialog progressDialog;
  /**
   * On denial only the spinner is closed; on grant a confirmation dialog is built for the stored
   * target.
   */
  private PermissionRequester permissionRequester = new PermissionRequester(new PermissionRequester.PermissionCallback() {
    @Override
    public void onPermissionDenied(int requestCode) {
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }

      // The grant can arrive after the activity is destroyed, or before any request has stored a
      // target, so nothing is shown in those cases.
      if (activity.isDestroyed() || callType == null || user == null) return;

      // 通話・ビデオ通話のアラートダイアログ
      final int shortageStar = callType.isVoice() ? 2 : 3;
      int dialogMessageId;
      int titleRes = callType.isVoice() ?
          R.string.dialog_call_phone_confirm_title : R.string.dialog_video_call_confirm_title;
      String message;
      LayoutInflater layoutInflater = LayoutInflater.from(activity);
      ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialogBuilder(activity, activity.getString(titleRes),
          null, // message
          activity.getString(R.string.button_common_ok),
          activity.getString(R.string.button_common_cancel),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The balance is read when OK is pressed, not when the dialog is built, and only
              // male users are checked against it.
              if (UserSession.getCurrentUser().getGenderType() == Gender.MALE &&
                  UserSession.getCurrentUser().starNum < shortageStar) {
                int dialogMessageId = callType.isVoice() ? R.string.dialog_call_phone_shortage_star_message_for_send_call :
                    R.string.dialog_video_call_shortage_star_message_for_send_call;

                new AlertDialog.Builder(activity)
                    .setTitle(R.string.dialog_call_phone_shortage_star_title_for_send_call)
                    .setMessage(activity.getString(dialogMessageId, shortageStar))
                    .setPositiveButton(R.string.button_common_ok, null)
                    .create()
                    .show();
              } else {
                CallPoller.getInstance().clearTarget();
                Class activityClass = callType.isVoice() ?
                    CallPhoneActivity.class : VideoCallActivity.class;
                // The chosen screen gets the whole user, the user's image as a separate extra, and
                // is_received false on this outgoing path.
                Intent intent = new Intent(activity, activityClass);
                intent.putExtra("user_info", user);
                intent.putExtra("profile_image", user.image);
                intent.putExtra("is_received", false);
                activity.startActivity(intent);
              }
            }
          },
          null);
      // Any gender other than MALE falls to the female strings.
      if (UserSession.getCurrentUser().getGenderType() == Gender.MALE) {
        dialogMessageId = callType.isVoice() ? R.string.dialog_call_phone_confirm_message_for_male :
            R.string.dialog_video_call_confirm_message_for_male;
      } else {
        dialogMessageId = callType.isVoice() ? R.string.dialog_call_phone_confirm_message_for_female :
            R.string.dialog_video_call_confirm_message_for_female;
      }

      View confirmView = layoutInflater.inflate(R.layout.dialog_help, null);
      TextView textView = confirmView.findViewById(R.id.dialog_help_text);
      message = activity.getString(dialogMessageId);

      // The resource text is parsed as HTML and shown in the dialog_help layout's text view; the
      // builder's own message slot was passed null.
      textView.setText(Html.fromHtml(message));

      confirmDialogBuilder.setView(confirmView);

      AlertDialog dialog = confirmDialogBuilder.create();
      // Touching outside does not close it, so only a button dismisses it.
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
    }
  });

  /**
   * Sends the locally stored permit flag for this call type through UpdateUserPermitLoader. Voice
   * and video use separate preference keys and loader ids (35 and 50), so restarting one type's
   * loader does not replace the other's.
   */
  public static void updateCallPermit(Activity activity, CallPhoneType callType) {
    SharedPreferences sharedPreferences = activity.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE);
    String prefKey = callType.isVoice() ? "is_call_phone_permit" : "is_video_call_permit";
    int loaderId = callType.isVoice() ? 35 : 50;
    // A key that was never written reads as false.
    boolean isCallPermit = sharedPreferences.getBoolean(prefKey, false);

    activity.getLoaderManager().restartLoader(
        loaderId,
        null,
        new LoaderManager.LoaderCallbacks<UpdateUserPermitLoader.PermitResult>() {
          @Override
          public Loader<UpdateUserPermitLoader.PermitResult> onCreateLoader(int id, Bundle args) {
            UpdateUserPermitLoader updateUserPermitLoader = new UpdateUserPermitLoader(activity.getApplicationContext(), callType, isCallPermit);
            // forceLoad starts the work as soon as the loader is created.
            updateUserPermitLoader.forceLoad();
            return updateUserPermitLoader;
          }

          void handleResult(Loader<UpdateUserPermitLoader.PermitResult> loader, UpdateUserPermitLoader.PermitResult result) {
          }

          @Override
          public void onLoadFinished(Loader<UpdateUserPermitLoader.PermitResult> loader, UpdateUserPermitLoader.PermitResult result) {
            handleResult(loader, result);
          }

          @Override
          public void onLoaderReset(Loader<UpdateUserPermitLoader.PermitResult> loader) {
          }
        });
  }

  /**
   * Null and destroyed activities both count as dead; the menus and the permission request return
   * early on them.
   */
  private static boolean isActivityAlive(Activity activity) {
    return activity != null && !activity.isDestroyed();
  }

  /**
   * Full menu for when no call type was chosen. If this user has a recent call notice, the notice
   * item is left out (three items instead of four), so index 0 is voice, 1 is video, and 2 is the
   * notice only when it is listed.
   */
  private void showCallOptions(Activity activity, User user) {
    if (!isActivityAlive(activity)) return;

    MessageDao messageDao = new MessageDao(activity);
    // Queried once while building the menu; the click handler reuses this value instead of asking
    // again.
    boolean isNoticeReceived = messageDao.hasRecentCallNotice(user.id);

    String[] items = isNoticeReceived
        ? new String[]{
        activity.getString(R.string.dialog_call_phone_select_call),
        activity.getString(R.string.dialog_call_phone_select_video_call),
        activity.getString(R.string.dialog_call_phone_select_cancel)
    }
        : new String[]{
        activity.getString(R.string.dialog_call_phone_select_call),
        activity.getString(R.string.dialog_call_phone_select_video_call),
        activity.getString(R.string.dialog_call_phone_select_notice),
        activity.getString(R.string.dialog_call_phone_select_cancel)
    };
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(R.string.dialog_call_phone_select_title)
        .setItems(items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case 0:
                startCallPermitRequest(activity, user, CallPhoneType.CALL_PHONE_TYPE_VOICE);
                break;
              case 1:
                startCallPermitRequest(activity, user, CallPhoneType.CALL_PHONE_TYPE_VIDEO);
                break;
              case 2: {
                // With three items, index 2 is Cancel, so this guard keeps a tap on Cancel from
                // sending a notice.
                if (!isNoticeReceived) {
                  sendCallNotice(activity, user);
                }
                break;
              }
              default:
                break;
            }
          }
        });
    builder.show();
  }

  /**
   * Shows a progress message, then runs ChatNoticeLoader under loader id 43. When it finishes, the
   * message is dismissed and a success or failure dialog is chosen from result.success.
   */
  private static void sendCallNotice(Activity activity, User user) {
    String message = activity.getString(R.string.progress_dialog_updating_now);
    ProgressDialogs.showMessageDialog(activity, message);

    activity.getLoaderManager().restartLoader(
        43,
        null,
        new LoaderManager.LoaderCallbacks<ChatNoticeLoader.NoticeResult>() {
          @Override
          public Loader<ChatNoticeLoader.NoticeResult> onCreateLoader(int id, Bundle args) {
            ChatNoticeLoader loader = new ChatNoticeLoader(activity.getApplicationContext(), user.id);
            loader.forceLoad();
            return loader;
          }

          void handleResult(Loader<ChatNoticeLoader.NoticeResult> loader, ChatNoticeLoader.NoticeResult result) {
            // Dismissed before the result dialog appears, so only the result stays on screen.
            ProgressDialogs.dismissMessageDialog();
            ErrorDialogBuilder errorDialogBuilder;
            if (result.success) {
              errorDialogBuilder = new ErrorDialogBuilder(activity,
                  activity.getString(R.string.dialog_call_phone_notice_title),
                  activity.getString(R.string.dialog_call_phone_notice_message),
                  null);
            } else {
              errorDialogBuilder = new ErrorDialogBuilder(activity,
                  activity.getString(R.string.dialog_call_phone_failed_title),
                  activity.getString(R.string.dialog_call_phone_failed_message),
                  null);
            }
            errorDialogBuilder.show();
          }

          @Override
          public void onLoadFinished(Loader<ChatNoticeLoader.NoticeResult> loader, ChatNoticeLoader.NoticeResult result) {
            handleResult(loader, result);
          }

          @Override
          public void onLoaderReset(Loader<ChatNoticeLoader.NoticeResult> loader) {
          }
        });
  }

  /**
   * Menu for a preset call type when there is no recent notice: index 0 starts that call, 1 sends
   * a notice, and 2 (Cancel) does nothing.
   */
  private void showCallTypeOptions(Activity activity, User user, CallPhoneType callType) {
    if (!isActivityAlive(activity)) return;

    String[] items = new String[]{
        activity.getString(callType.isVoice() ? R.string.dialog_call_phone_select_call
            : R.string.dialog_call_phone_select_video_call),
        activity.getString(R.string.dialog_call_phone_select_notice),
        activity.getString(R.string.dialog_call_phone_select_cancel)
    };
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(R.string.dialog_call_phone_select_title)
        .setItems(items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case 0:
                startCallPermitRequest(activity, user, callType);
                break;
              case 1: {
                sendCallNotice(activity, user);
                break;
              }
              default:
                break;
            }
          }
        });
    builder.show();
  }

  /**
   * The target is kept in fields because the grant callback receives only a request code. The code
   * is 1003 for video and 1002 for any other type.
   */
  private void startCallPermitRequest(Activity activity, User user, CallPhoneType callType) {
    if (!isActivityAlive(activity)) return;

    this.activity = activity;
    this.user = user;
    this.callType = callType;

    // The spinner stays up until one of the permission callbacks dismisses it.
    progressDialog = ProgressDialogs.createProgressDialog(activity, null, false);
    progressDialog.show();

    boolean isVideo = callType == CallPhoneType.CALL_PHONE_TYPE_VIDEO;
    int requestCode = isVideo ? 1003 : 1002;
    permissionRequester.requestPermissions(activity, requestCode);
  }

  /**
   * Passes the host activity's permission results to the requester that holds the grant and denial
   * callbacks.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (permissionRequester != null) {
      permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * A null type opens the full menu. Otherwise, a recent notice for this user skips the menu and
   * goes straight to the permission request; without one, the single-type menu also offers to send
   * a notice.
   */
  public void startCall(Activity activity, User user, CallPhoneType callType) {
    if (callType == null) {
      showCallOptions(activity, user);
      return;
    }

    MessageDao messageDao = new MessageDao(activity);
    boolean isNoticeReceived = messageDao.hasRecentCallNotice(user.id);
    if (isNoticeReceived) {
      startCallPermitRequest(activity, user, callType);
    } else {
      showCallTypeOptions(activity, user, callType);
    }
  }


  /**
   * A stored is_purchased flag or a signed-in female user goes on to startCall. Anyone else,
   * including someone not signed in, gets a dialog whose OK opens StoreActivity.
   */
  public void checkPurchaseAndStartCall(Activity activity, User user, CallPhoneType callType) {
    final SharedPreferences sharedPreferences = activity.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE);
    final boolean isPurchased = sharedPreferences.getBoolean("is_purchased", false);
    final boolean isLoggedIn = new UserSession().hasToken();
    // isLoggedIn is tested first, so getCurrentUser is read only when a token exists.
    final boolean isFemale = isLoggedIn && UserSession.getCurrentUser().getGenderType() == Gender.FEMALE;
    // Any type other than voice, including null, gets the video purchase strings.
    final boolean isVoice = callType == CallPhoneType.CALL_PHONE_TYPE_VOICE;

    if (isPurchased || isFemale) {
      startCall(activity, user, callType);
    } else {
      int titleId = isVoice ? R.string.dialog_call_phone_star_purchase_title : R.string.dialog_video_call_star_purchase_title;
      int messageId = isVoice ? R.string.dialog_call_phone_star_purchase_message :
          R.string.dialog_video_call_star_purchase_message;
      final OkCancelDialogBuilder simpleConfirmDialogBuilder = new OkCancelDialogBuilder(activity,
          activity.getString(titleId),
          activity.getString(messageId),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent(activity, StoreActivity.class);
              activity.startActivity(intent);
            }
          },
          null);
      simpleConfirmDialogBuilder.show();
    }
  }
}

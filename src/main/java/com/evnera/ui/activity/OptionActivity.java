/*
 * Builds the settings screen of a tab: rows that open other screens, switches for push, vibration,
 * unread ordering and voice and video call permission, a leave flow and an ad slot. A call switch
 * change runs as a chain: the check listener reverts the switch and asks PermissionRequester,
 * whose granted callback flips the switch back and calls applyCallPermit, which saves the server's
 * answer to the "postme_pref" preferences. Background jobs run through LoaderManager, each with
 * its own fixed id. onResume refreshes the bonus label and the footprint unread badge each time
 * the screen comes back.
 */
package com.evnera.ui.activity;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.a.loader.LeaveUserLoader;
import com.evnera.a.loader.NewsLoader;
import com.evnera.a.loader.UnreadFootPrintCountLoader;
import com.evnera.a.loader.UpdateUserPermitLoader;
import com.evnera.a.task.DeletePushIdTask;
import com.evnera.ads.AdMediation;
import com.evnera.ads.PermissionChecker;
import com.evnera.ads.PermissionRequester;
import com.evnera.ads.ProfileCompletionChecker;
import com.evnera.ads.UserSession;
import com.evnera.data.type.CallPhoneType;
import com.evnera.db2.MessageDao;
import com.evnera.fcm.PushSettings;
import com.evnera.fcm.RegistrationIntentService;
import com.evnera.ui.dialog.OkCancelDialogBuilder;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.app.ProgressDialogs;
import com.evnera.util.date.AppVersion;
import com.evnera.util.date.ImageUtil;
import com.evnera.util.date.MailUtil;

/**
 * その他の機能各種
 */
public class OptionActivity extends TabChildActivity {
	private View myPageRow;
	private TextView myPageBonusText;
	private TextView footprintUnreadText;
	private TextView currentVersionTitle;
	private TextView serviceGuideTitle;
	private TextView agreementTitle;
	private TextView privacyPolicyTitle;
	private TextView inquiryTitle;
	private TextView leaveTitle;
	private TextView currentVersionValue;
	private View currentVersionRow;
	private View informationRow;
    private View addStarRow;
	private View serviceGuideRow;
	private View agreementRow;
	private View privacyPolicyRow;
	private View inquiryRow;
	private View leaveRow;
	private View priceDescriptionRow;
	private View footprintRow;
	private View licenseRow;
	/**
	 * Decides whether the bonus label on the my-page row is shown; it is asked again in each
	 * onResume.
	 */
	private ProfileCompletionChecker profileCompletionChecker;
	private Switch callPhonePermitSwitch;
	private Switch videoCallPermitSwitch;
	/**
	 * Created in onCreate; it receives the permission results forwarded from
	 * onRequestPermissionsResult and reports them by request code, 1002 for voice and 1003 for
	 * video.
	 */
	private PermissionRequester permissionRequester;
	/**
	 * Created lazily by showProgress and set back to null by hideProgress, so a dialog that is
	 * showing marks a call-permit change in progress.
	 */
	private ProgressDialog progressDialog;

    /**
     * プライバシーポリシー
     */
    private void openPrivacyPolicy() {
    	// Hands the page to an app that handles ACTION_VIEW for a web address.
    	Uri uri = Uri.parse("https://sites.google.com/view/evnera/policy");
    	startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

	/**
	 * お問い合わせ
	 */
	private void openInquiry() {
		MailUtil.openMailDetail(this);
	}

	/**
	 * 退会
	 */
	private void confirmLeave() {
		// Only the OK listener starts the leave request.
		new OkCancelDialogBuilder(this, getString(R.string.option_leave_confirm_title),
				getString(R.string.option_leave_confirm_message), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A message dialog stays up for the length of the request and is dismissed
						// in onLeaveResult.
						ProgressDialogs.showMessageDialog(OptionActivity.this, "", false);
						getLoaderManager().initLoader(17, null, new LoaderManager.LoaderCallbacks<LeaveUserLoader.LeaveResult>() {
							private LeaveUserLoader leaveLoader;

							/**
							 * 退会処理の結果
							 * @param result 結果
							 */
							private void onLeaveResult(Loader<LeaveUserLoader.LeaveResult> loader, LeaveUserLoader.LeaveResult result) {
								// Destroying loader 17 first means a later leave attempt builds a
								// new LeaveUserLoader, because initLoader would otherwise hand
								// back this finished loader and its old result.
								getLoaderManager().destroyLoader(17);
								ProgressDialogs.dismissMessageDialog();
								ErrorDialogBuilder builder;
								if (!result.success) {
									builder = ErrorDialogBuilder.createApiErrorDialog(OptionActivity.this, null);
								} else {
									// Local data is cleared before the dialog appears, so the user
									// is already signed out here even if the app closes before OK
									// is tapped.
									clearUserData();
									builder = new ErrorDialogBuilder(
										OptionActivity.this, "", getString(R.string.option_leave_complete_message),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(OptionActivity.this, WelcomeActivity.class);
												// CLEAR_TASK with NEW_TASK drops every activity in
												// the task, so back from the welcome screen cannot
												// return to the signed-in screens.
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
												finish();
												startActivity(intent);
											}
										});
									// Not cancelable, so the only way out is the button that opens
									// the welcome screen.
									builder.setCancelable(false);
								}
								builder.show();
							}

							@Override
							public Loader<LeaveUserLoader.LeaveResult> onCreateLoader(int id, Bundle args) {
								leaveLoader = new LeaveUserLoader(getApplicationContext());
								// forceLoad starts the request at once; the result arrives through
								// onLoadFinished.
								leaveLoader.forceLoad();
								return leaveLoader;
							}

							@Override
							public void onLoadFinished(Loader<LeaveUserLoader.LeaveResult> loader, LeaveUserLoader.LeaveResult data) {
								onLeaveResult(loader, data);
							}

							@Override
							public void onLoaderReset(Loader<LeaveUserLoader.LeaveResult> loader) {
								//NOP
							}
						});
					}
				}, null).show();
	}

    /**
     * ボーナスのビューのビジビリティを制御
     */
	private void updateBonusVisibility() {
		// Shown only while ProfileCompletionChecker reports that the profile needs completing;
		// GONE also removes its space from the row.
		myPageBonusText.setVisibility(profileCompletionChecker.needsProfileCompletion() ? View.VISIBLE : View.GONE);
	}

	/**
	 * ユーザーデータをクリアします。
	 */
	private void clearUserData() {
		// Clears the session token, three keys in "postme_pref", the cached current user, the
		// user's image and all stored messages. apply writes the preferences in the background, so
		// this returns before the write reaches disk.
		new UserSession().clearToken();
		SharedPreferences pref = getSharedPreferences("postme_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("is_purchased");
		editor.remove("show_register_invitation_code_dialog");
		editor.remove("last_daily_bonus_receive_date");
		editor.apply();
		// 各種キャッシュ消去
		UserSession.setCurrentUser(null);
		ImageUtil.deleteUserImage(getApplicationContext());
		MessageDao dao = new MessageDao(this);
		dao.deleteAllMessages();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_option);
		// The checker and the requester are made before any switch listener is attached, because
		// those listeners use permissionRequester.
		this.profileCompletionChecker = new ProfileCompletionChecker(getApplicationContext());
		this.permissionRequester = new PermissionRequester(new PermissionRequester.PermissionCallback() {
			@Override
			public void onPermissionDenied(int requestCode) {
				// On denial the switch keeps the old state its check listener restored, so nothing
				// is sent or saved.
				hideProgress();
			}

			@Override
			public void onPermissionGranted(int requestCode) {
				hideProgress();
				// The check listener already reverted the switch, so flipping it here sets the
				// state the user asked for. Example: a switch that was off is tapped on, the
				// listener puts it back to off, and after the grant it becomes on and
				// applyCallPermit runs with true.
				switch (requestCode) {
					case 1002:
						setCheckedSilently(callPhonePermitSwitch, !callPhonePermitSwitch.isChecked());
						applyCallPermit(callPhonePermitSwitch,
								CallPhoneType.CALL_PHONE_TYPE_VOICE, callPhonePermitSwitch.isChecked());
						break;
					case 1003:
						setCheckedSilently(videoCallPermitSwitch, !videoCallPermitSwitch.isChecked());
						applyCallPermit(videoCallPermitSwitch,
								CallPhoneType.CALL_PHONE_TYPE_VIDEO, videoCallPermitSwitch.isChecked());
						break;
				}
			}
		});

		// 招待された時のメッセージ表示
		TextView message = this.findViewById(R.id.invitationBannerMessage);
		// Html.fromHtml renders the markup in the banner message as styled text.
		message.setText(Html.fromHtml(CustomApplication.getInvitationBannerMessage()));

		this.myPageRow = findViewById(R.id.myPage);
		this.currentVersionRow = findViewById(R.id.currentVersionRow);
		this.addStarRow = findViewById(R.id.addStarRow);
		this.serviceGuideRow = findViewById(R.id.serviceGuideRow);
        this.agreementRow = findViewById(R.id.agreementRow);
        this.privacyPolicyRow = findViewById(R.id.privacyPolicyRow);
		this.inquiryRow = findViewById(R.id.inquiryRow);
		this.leaveRow = findViewById(R.id.leaveRow);
		this.priceDescriptionRow = findViewById(R.id.priceDescriptionRow);
		this.informationRow = findViewById(R.id.informationRow);
		this.footprintRow = findViewById(R.id.footprintRow);
		Switch notificationSwitch = findViewById(R.id.notificationRow);
		this.callPhonePermitSwitch = findViewById(R.id.callPhonePermitRow);
		this.videoCallPermitSwitch = findViewById(R.id.videoCallPermitRow);
		Switch vibrationSwitch = findViewById(R.id.vibrationRow);
		Switch orderByUnreadSwitch = findViewById(R.id.orderByUnreadRow);
		this.licenseRow = findViewById(R.id.licenseRow);

		// When video calls are not available, the switch and its divider line are hidden together;
		// the switch is still set up below.
		if (!CustomApplication.isVideoCallAvailable()) {
			findViewById(R.id.videoCallPermitRowLine).setVisibility(View.GONE);
			videoCallPermitSwitch.setVisibility(View.GONE);
		}

		//項目タイトル設定
		TextView myPageTitle = myPageRow.findViewById(R.id.titleTv);
		this.currentVersionTitle = currentVersionRow.findViewById(R.id.titleTv);
		this.serviceGuideTitle = serviceGuideRow.findViewById(R.id.titleTv);
        this.agreementTitle = agreementRow.findViewById(R.id.titleTv);
        this.privacyPolicyTitle = privacyPolicyRow.findViewById(R.id.titleTv);
		this.inquiryTitle = inquiryRow.findViewById(R.id.titleTv);
		this.leaveTitle = leaveRow.findViewById(R.id.titleTv);
		TextView priceDescriptionTitle = priceDescriptionRow.findViewById(R.id.titleTv);
		TextView informationTitle = informationRow.findViewById(R.id.titleTv);
		TextView licenseTitle = licenseRow.findViewById(R.id.titleTv);
		TextView footprintTitle = footprintRow.findViewById(R.id.titleTv);
		TextView addStarTitle = addStarRow.findViewById(R.id.titleTv);

		//現行バージョン名設定
		this.currentVersionValue = currentVersionRow.findViewById(R.id.valueTv);

		//ボーナス表示設定
		this.myPageBonusText = myPageRow.findViewById(R.id.addTextTv);
		this.myPageBonusText.setText(getString(R.string.option_my_page_bonus));

		//未読件数
		this.footprintUnreadText = footprintRow.findViewById(R.id.unReadTv);

		//通知設定
		notificationSwitch.setChecked(PushSettings.isPushEnabled(this));
		notificationSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				setNotificationEnabled(buttonView, isChecked);
			}
		});

		//通話許可設定
		SharedPreferences pref = this.getApplicationContext().getSharedPreferences("postme_pref",
				Context.MODE_PRIVATE);
		// Shows the last value saved by applyCallPermit, or false when none has been saved yet.
		this.callPhonePermitSwitch.setChecked(pref.getBoolean("is_call_phone_permit", false));
		this.callPhonePermitSwitch.setOnCheckedChangeListener(callPhoneCheckListener);

		//ビデオ通話許可設定
		this.videoCallPermitSwitch.setChecked(pref.getBoolean("is_video_call_permit", false));
		this.videoCallPermitSwitch.setOnCheckedChangeListener(videoCallCheckListener);

		//未読を上に表示
		orderByUnreadSwitch.setChecked(MailUtil.isOrderByUnread(this));
		orderByUnreadSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// Each change is written straight through MailUtil, with no server call.
				MailUtil.setOrderByUnread(OptionActivity.this, isChecked);
			}
		});

		//バイブレーション設定
		vibrationSwitch.setChecked(PushSettings.isVibrateEnabled(this));
		vibrationSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				PushSettings.setVibrateEnabled(OptionActivity.this, isChecked);
			}
		});

		//項目内容設定
		myPageTitle.setText(getString(R.string.option_my_page));
		currentVersionTitle.setText(getString(R.string.option_current_version));
        serviceGuideTitle.setText(R.string.option_service_guide);
        addStarTitle.setText(getString(R.string.option_add_star));
        agreementTitle.setText(getString(R.string.option_agreement));
        privacyPolicyTitle.setText(getString(R.string.option_privacy_policy));
		inquiryTitle.setText(getString(R.string.option_inquiry));
		leaveTitle.setText(getString(R.string.option_leave));
		footprintTitle.setText(getString(R.string.option_footprint));
		informationTitle.setText(R.string.option_information);
		priceDescriptionTitle.setText(R.string.option_price_description);
		notificationSwitch.setText(R.string.option_notification);
		callPhonePermitSwitch.setText(R.string.option_call_phone_permit);
		videoCallPermitSwitch.setText(R.string.option_video_call_permit);
		vibrationSwitch.setText(R.string.option_vibration);
		orderByUnreadSwitch.setText(getString(R.string.option_order_by_unread));
		licenseTitle.setText(getString(R.string.option_license));

		//現行バージョンは編集アイコンを非表示
		ImageView editableIconView = currentVersionRow.findViewById(R.id.editableIconIv);
		// The version row cannot be edited, so its edit icon is hidden.
		editableIconView.setVisibility(View.GONE);

		// showAppVersion needs currentVersionValue, which is found above.
		showAppVersion();
		setRowClickListeners();

		// The chosen ad network picks one of two row layouts, both inflated with the activity's
		// LayoutInflater. The row is inflated with no parent and then added to ad_container.
		AdMediation.AdNetwork network = AdMediation.chooseNetwork();
		LayoutInflater inflater;
		int layoutId;
		if (network == AdMediation.AdNetwork.I_MOBILE) {
			inflater = getLayoutInflater();
			layoutId = R.layout.ad_rectangle_row_imobile_other;
		} else {
			inflater = getLayoutInflater();
			layoutId = R.layout.ad_rectangle_row_nend_other;
		}
		View adView = inflater.inflate(layoutId, null);
		ViewGroup adContainer = findViewById(R.id.ad_container);
		adContainer.addView(adView);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// This forwarding is what lets PermissionRequester call onPermissionGranted or
		// onPermissionDenied in onCreate.
		permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	/**
	 * Kept in a field so setCheckedSilently can attach this same instance again after detaching
	 * it.
	 */
	public CompoundButton.OnCheckedChangeListener callPhoneCheckListener =
			new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// While the progress dialog is up, another change is ignored, so a second request
			// cannot start before the first finishes.
			if (isProgressShowing()) return;
			showProgress();
			// The switch goes back to its old state at once; the new state is set later by the
			// granted callback in onCreate.
			setCheckedSilently(buttonView, !isChecked);
			// 1002 must match the voice case in the granted callback in onCreate.
			permissionRequester.requestPermissions(getTopTab(), 1002);
		}
	};
	public CompoundButton.OnCheckedChangeListener videoCallCheckListener =
			new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isProgressShowing()) return;
			showProgress();
			// Same flow as the voice switch, with request code 1003 matching the video case.
			setCheckedSilently(buttonView, !isChecked);
			permissionRequester.requestPermissions(getTopTab(), 1003);
		}
	};

	private void applyCallPermit(final CompoundButton buttonView, final CallPhoneType callPhoneType, final boolean permit) {
		// Voice and video each have their own preference key and loader id, so changes to both can
		// run at once without one replacing the other.
		final String prefKey = callPhoneType.isVoice() ?
				"is_call_phone_permit" : "is_video_call_permit";
		int loaderId = callPhoneType.isVoice() ? 35 : 50;
		// Unlike initLoader, restartLoader drops any earlier loader with this id, so every change
		// sends a new request with the current permit value.
		getLoaderManager().restartLoader(loaderId, null,
				new LoaderManager.LoaderCallbacks<UpdateUserPermitLoader.PermitResult>() {
					@Override
					public Loader<UpdateUserPermitLoader.PermitResult> onCreateLoader(int id, Bundle args) {
						UpdateUserPermitLoader loader = new UpdateUserPermitLoader(getApplicationContext(), callPhoneType, permit);
						loader.forceLoad();
						return loader;
					}
					@Override
					public void onLoadFinished(Loader<UpdateUserPermitLoader.PermitResult> loader, UpdateUserPermitLoader.PermitResult result) {
						if (!result.success) {
							// On failure the switch goes back to its state before this change, and
							// nothing is saved.
							setCheckedSilently(buttonView, !permit);
						} else {
							SharedPreferences pref = getApplicationContext().getSharedPreferences("postme_pref",
									Context.MODE_PRIVATE);
							// commit writes synchronously, so the two reads just below see the new
							// value.
							pref.edit().putBoolean(prefKey, permit).commit();
							// 電話・ビデオ通話どちらも許可していない場合は不許可とする
							if (PermissionChecker.getInstance().isPermitted()
									&& !pref.getBoolean("is_call_phone_permit", false)
									&& !pref.getBoolean("is_video_call_permit", false)) {
								PermissionChecker.getInstance().setPermitted(false);
								getTopTab().updateCallBadge();
							}
						}
					}
					@Override
					public void onLoaderReset(Loader<UpdateUserPermitLoader.PermitResult> loader) {
						//NOP
					}
				});
	}

	/*
	 * プッシュ通知の有効・無効
	 */
	private void setNotificationEnabled(final CompoundButton buttonView, final boolean enabled) {
		// Turning on sets the preference at once and starts RegistrationIntentService; turning off
		// changes nothing locally until the server delete succeeds.
		if (enabled) {
			PushSettings.setPushEnabled(this, enabled);
			startService(new Intent(this, RegistrationIntentService.class));
		} else {
			DeletePushIdTask task = new DeletePushIdTask(this, new DeletePushIdTask.DeletePushIdListener() {
				@Override
				public void onResult(final DeletePushIdTask.DeletePushIdResult result) {
					if (!result.success) {
						ErrorDialogBuilder.createApiErrorDialog(OptionActivity.this, null).show();
						// This goes through the normal listener, so push stays on and registered.
						buttonView.setChecked(true);
						return;
					}
					PushSettings.setPushEnabled(OptionActivity.this, enabled);
					PushSettings.clearRegToken(OptionActivity.this);
				}
			});
			// The task gets no arguments; its listener receives the result.
			task.execute(new Long[0]);
		}
	}

	/**
	 * チェックボックスが無限ループしないようにしたユーティリティメソッド
	 */
	private void setCheckedSilently(final CompoundButton button, final boolean checked) {
		// Detaching the listener first stops setChecked from firing it, which would revert the
		// switch and request permission again. This is meant only for the two call switches: any
		// button other than callPhonePermitSwitch gets videoCallCheckListener back.
		button.setOnCheckedChangeListener(null);
		button.setChecked(checked);
		button.setOnCheckedChangeListener(button == callPhonePermitSwitch ?
				callPhoneCheckListener : videoCallCheckListener);
	}

    /**
     * 足あとの未読数を更新
     */
	private void refreshUnreadCount() {
		// restartLoader makes each onResume fetch a fresh count instead of reusing the last
		// result.
		getLoaderManager().restartLoader(29, null,
                new LoaderManager.LoaderCallbacks<UnreadFootPrintCountLoader.CountResult>() {
					@Override
					public void onLoadFinished(Loader<UnreadFootPrintCountLoader.CountResult> loader, UnreadFootPrintCountLoader.CountResult result) {
						// On failure the badge keeps whatever it showed before.
						if(!result.success) return;
						if (result.count > 0) {
							footprintUnreadText.setVisibility(View.VISIBLE);
							// Counts above 99 show as 99: for example 150 shows "99" and 7 shows
							// "7".
							footprintUnreadText.setText(
									String.valueOf(result.count <= 99 ? result.count : 99));
						} else {
							// INVISIBLE keeps the badge's space in the row, unlike GONE.
							footprintUnreadText.setVisibility(View.INVISIBLE);
							footprintUnreadText.setText("");
						}
					}

					@Override
					public Loader<UnreadFootPrintCountLoader.CountResult> onCreateLoader(int arg0, Bundle arg1) {
						UnreadFootPrintCountLoader loader = new UnreadFootPrintCountLoader(OptionActivity.this);
						loader.forceLoad();
						return loader;
					}

					@Override
					public void onLoaderReset(Loader<UnreadFootPrintCountLoader.CountResult> arg0) {
						//NOP
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both run on every return to the screen, so changes made on the screens this one opens
		// show up here.
		updateBonusVisibility();
		refreshUnreadCount();
	}

	/**
     * 現行バージョンを表示
     */
    private void showAppVersion() {
		String versionInfo = AppVersion.getVersionName(this);
		currentVersionValue.setText(versionInfo);
    }

    /**
     * 各項目を押した後の処理を設定
     */
	private void setRowClickListeners() {
        // Every row is made clickable before its listener is set; the version row gets neither and
        // does nothing when tapped.
        myPageRow.setClickable(true);
		serviceGuideRow.setClickable(true);
        agreementRow.setClickable(true);
        privacyPolicyRow.setClickable(true);
		inquiryRow.setClickable(true);
		leaveRow.setClickable(true);
		priceDescriptionRow.setClickable(true);
		informationRow.setClickable(true);
		licenseRow.setClickable(true);
		footprintRow.setClickable(true);
		addStarRow.setClickable(true);

		myPageRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                openMyPage();
			}
		});

		serviceGuideRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openServiceGuide();
			}
		});

		agreementRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTermsOfService();
			}
		});

		privacyPolicyRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrivacyPolicy();
			}
		});

		inquiryRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openInquiry();
			}
		});

		leaveRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmLeave();
			}
		});

		informationRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInformation();
			}
		});

		priceDescriptionRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(OptionActivity.this, PriceDescriptionActivity.class);
				startActivity(intent);
			}
		});

		licenseRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(OptionActivity.this, LicenseActivity.class);
				startActivity(intent);
			}
		});

		footprintRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The badge is cleared at once; onResume fetches the real count when the user
				// comes back.
				footprintUnreadText.setVisibility(View.INVISIBLE);
				footprintUnreadText.setText("");
				Intent intent = new Intent(OptionActivity.this, FootPrintActivity.class);
				startActivity(intent);
			}
		});

		addStarRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(OptionActivity.this, StoreActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * マイページ遷移
	 */
	private void openMyPage() {
		startActivity(new Intent(getApplicationContext(), MyPageActivity.class));
	}

	/**
	 * お知らせ
	 */
	private void showInformation() {
		// The download dialog is dismissed in onLoadFinished on both success and failure.
		ProgressDialogs.showDownloadDialog(OptionActivity.this);
		// initLoader reuses loader 24 if it already exists, so a repeat tap after a success is
		// answered from that loader rather than a new one.
		getLoaderManager().initLoader(24, null,
				new LoaderManager.LoaderCallbacks<NewsLoader.NewsResult>() {
					@Override
					public Loader<NewsLoader.NewsResult> onCreateLoader(int id, Bundle args) {
						NewsLoader loader = new NewsLoader(getApplicationContext());
						loader.forceLoad();
						return loader;
					}
					@Override
					public void onLoadFinished(Loader<NewsLoader.NewsResult> loader, NewsLoader.NewsResult result) {
						ProgressDialogs.dismissDownloadDialog();
						// On failure only the progress dialog closes; nothing is shown, and the
						// loader goes, so that the next tap fetches again.
						if (!result.success) {
							getLoaderManager().destroyLoader(24);
							return;
						}
						// On success the news title and detail appear in a dialog, with no click
						// listener passed.
						ErrorDialogBuilder newsDialog = new ErrorDialogBuilder(
								OptionActivity.this, result.title, result.detail, null);
						newsDialog.show();
					}
					@Override
					public void onLoaderReset(Loader<NewsLoader.NewsResult> loader) {
						//NOP
					}
				});
	}

    /**
     * サービスガイド遷移
     */
    private void openServiceGuide() {
        startActivity(new Intent(getApplicationContext(), ServiceGuideActivity.class));
    }

	/**
	 * 利用規約遷移
	 */
	private void openTermsOfService() {
		Uri uri = Uri.parse("https://sites.google.com/view/evnera/terms");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

    /**
     * 戻るボタンfor xml.
     */
    public void onClickBackBtn(final View view) {
        finish();
    }

	/**
	 * 友達を招待for xml.
	 */
	public void onClickInviteFriendRow(final View view) {
		InviteFriendActivity.openInviteFriend(this);
	}

	@Override
	protected void loadContent() {
		//NOP
	}

	/**
	 * プログレス表示
	 */
	public void showProgress() {
		// Created once, then reused until hideProgress discards it.
		if (this.progressDialog == null) {
			this.progressDialog = ProgressDialogs.createProgressDialog(this, null, false);
		}
		this.progressDialog.show();
	}
	public void hideProgress() {
		if (this.progressDialog != null) {
			// Setting the field to null makes isProgressShowing false and makes the next
			// showProgress create a new dialog.
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}
	public boolean isProgressShowing() {
		return this.progressDialog != null && this.progressDialog.isShowing();
	}
}

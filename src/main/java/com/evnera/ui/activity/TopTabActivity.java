/*
 * Hosts the app's five bottom tabs in a TabHost, each running its own child activity, and keeps
 * the tab badges, a registration cover and start-up dialogs in step with the login session and the
 * "postme_pref" preferences. onCreate builds the helpers and then the tabs. Each resume shows the
 * cover when the session has no token. Otherwise it refreshes the badges, registers a poll
 * listener that onPause removes again, and starts loader-based checks for a campaign, news or the
 * review prompt. Child tabs are reached through getTabPages, which only returns tabs that have
 * already been created.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.evnera.R;
import com.evnera.market.MarketLink;
import com.evnera.a.loader.CampaignLoader;
import com.evnera.a.loader.NewsLoader;
import com.evnera.a.loader.PurchaseStatusLoader;
import com.evnera.a.loader.UnreadFootPrintCountLoader;
import com.evnera.data.model.User;
import com.evnera.data.type.CallPhoneType;
import com.evnera.db2.MessageDao;
import com.evnera.model.message2.Message;
import com.evnera.fcm.PushSettings;
import com.evnera.fcm.RegistrationIntentService;
import com.evnera.ads.CallDialogHelper;
import com.evnera.ads.ContentPoller;
import com.evnera.ads.DailyBonusManager;
import com.evnera.ads.NewsShownTracker;
import com.evnera.ads.PermissionChecker;
import com.evnera.ads.PermissionRequester;
import com.evnera.ads.ProfileCompletionChecker;
import com.evnera.ads.ReviewPrompt;
import com.evnera.ads.UserSession;
import com.evnera.ui.activity.mail.MailListActivity;
import com.evnera.ui.customview.CustomTabLayout;
import com.evnera.ui.dialog.ConfirmDialogBuilder;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.InvitationCodeDialog;
import com.evnera.ui.dialog.ReviewDialogFactory;
import com.evnera.ui.dialog.OkCancelDialogBuilder;
import com.evnera.util.date.MailUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TopTabActivity extends TabActivity implements TabHost.OnTabChangeListener {

	/**
	 * Tags in tab order. getTabPages walks them to find the running child activities, so they must
	 * match the tags given to newTabSpec in initTabs.
	 */
	public static final String[] TAB_TAGS = {	"TAB_SEARCH",
												"TAB_BOARD",
												"TAB_MAIL",
												"TAB_CALL",
												"TAB_OPTION" };

	private ProfileCompletionChecker profileCompletionChecker;

	private CustomTabLayout searchTab;

	private CustomTabLayout boardTab;

	private CustomTabLayout mailTab;

	private CustomTabLayout callTab;

	private CustomTabLayout optionTab;

	private MessageDao unreadCounter;

	private UserSession userSession;

	private DailyBonusManager dailyBonusManager;

	private ReviewPrompt reviewManager;

	/**
	 * Last count reported by the footprint loader. updateOptionBadge reads it, and a failed load
	 * leaves the old value in place.
	 */
	private int unreadFootPrintCount = 0;

	private View coverView;

	/**
	 * Stays false until the campaign loader finishes. It is then pushed to every created child
	 * tab.
	 */
	private boolean campaignActive = false;

	/**
	 * Only registered with ContentPoller between onResume and onPause, so new messages refresh the
	 * mail badge only while this activity is in the foreground.
	 */
	private ContentPoller.PollListener pollListener = new ContentPoller.PollListener() {
		@Override
		public void onItemsReceived(ArrayList<Message> messages) {
			updateMailBadge();
		}
	};

	/**
	 * Maps a tag back to its indicator view. Unknown tags give null, which onTabChanged checks
	 * before selecting.
	 */
	public CustomTabLayout getTabByTag(String tag) {
		switch (tag) {
		case "TAB_SEARCH":
			return this.searchTab;

		case "TAB_BOARD":
			return this.boardTab;

		case "TAB_MAIL":
			return this.mailTab;

		case "TAB_CALL":
			return this.callTab;

		case "TAB_OPTION":
			return this.optionTab;
		default:
			break;
		}
		return null;

	}

	/**
	 * Each tab pairs a CustomTabLayout indicator with an intent for its child activity. The order
	 * of the addTab calls sets the tab index, so index 0 is the search tab.
	 */
	protected void initTabs() {
		TabHost tabHost = getTabHost();

		Intent searchIntent = new Intent().setClass(this,
				SearchActivity.class);
		this.searchTab = new CustomTabLayout(this, getString(R.string.activity_top_tab_search), R.drawable.bt_search);
		tabHost.addTab(tabHost.newTabSpec("TAB_SEARCH")
				.setIndicator(this.searchTab).setContent(searchIntent));

		Intent boardIntent = new Intent().setClass(this,
				BoardActivity.class);
		this.boardTab = new CustomTabLayout(this, getString(R.string.activity_top_tab_board), R.drawable.bt_board);
		tabHost.addTab(tabHost.newTabSpec("TAB_BOARD")
				.setIndicator(this.boardTab).setContent(boardIntent));

		Intent mailIntent = new Intent().setClass(this,
				MailListActivity.class);
		this.mailTab = new CustomTabLayout(this, getString(R.string.activity_top_tab_mail), R.drawable.bt_mail);
		tabHost.addTab(tabHost.newTabSpec("TAB_MAIL")
				.setIndicator(this.mailTab).setContent(mailIntent));

		Intent callIntent = new Intent().setClass(this,
				CallPhoneAvailListActivity.class);
		this.callTab = new CustomTabLayout(this, getString(R.string.activity_top_tab_call_phone), R.drawable.bt_call_phone);
		tabHost.addTab(tabHost.newTabSpec("TAB_CALL")
				.setIndicator(this.callTab).setContent(callIntent));

		Intent optionIntent = new Intent().setClass(this,
				OptionActivity.class);
		this.optionTab = new CustomTabLayout(this, getString(R.string.activity_top_tab_setting), R.drawable.bt_option);
		tabHost.addTab(tabHost.newTabSpec("TAB_OPTION")
				.setIndicator(this.optionTab).setContent(optionIntent));
		// Tab 0 becomes current when the first tab is added, before this listener exists, so
		// onTabChanged does not mark it. That is why the search indicator is selected here by
		// hand.
		tabHost.setOnTabChangedListener(this);
		tabHost.setCurrentTab(0);
		this.searchTab.setSelectedState(true);

		// Cover view over the tabs; tapping it opens registration
		this.coverView = findViewById(R.id.activity_tab_cover);
		this.coverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRegister();
			}
		});
	}

	/**
	 * Request code 10 is what routes the registration result to the case 10 branch of
	 * onActivityResult.
	 */
	public void openRegister() {
		RegisterActivity.startForResult(this, 10);
	}

	/**
	 * Any exception thrown while switching is caught and ignored.
	 */
	public void selectTab(String tag) {
		try {
			getTabHost().setCurrentTabByTag(tag);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns only the child activities that the LocalActivityManager has already created for a
	 * tag and that implement TabChildActivity. Tabs never opened are left out, so refreshAllTabs,
	 * reloads and setSaleVisible reach only started tabs.
	 */
	public List<TabChildActivity> getTabPages() {
		List<TabChildActivity> tabs = new ArrayList<>();
		for (String tag : TAB_TAGS) {
			Activity activity = getLocalActivityManager().getActivity(tag);
			if (activity != null && activity instanceof TabChildActivity) {
				tabs.add((TabChildActivity) activity);
			}
		}
		return tabs;
	}

	public void updateCallBadge() {

		// With a token and a current user, the call badge shows until
		// call_phone_avail_list_is_opened is true, and the standby view follows PermissionChecker.
		// Without them the badge is hidden and the standby view is left as it was.
		if (this.userSession.hasToken() && (UserSession.getCurrentUser() != null)) {
			SharedPreferences preferences =
					getSharedPreferences("postme_pref",
							Context.MODE_PRIVATE);
			boolean callPhoneAvailIsOpen = preferences.getBoolean("call_phone_avail_list_is_opened", false);
			if (callPhoneAvailIsOpen) {
				this.callTab.setBadgeVisibility(View.INVISIBLE);
			} else {
				this.callTab.setBadgeVisibility(View.VISIBLE);
			}
			boolean isPermit = PermissionChecker.getInstance().isPermitted();
			this.callTab.setStandbyViewVisibility(isPermit ? View.VISIBLE : View.INVISIBLE);

		} else {
			this.callTab.setBadgeVisibility(View.INVISIBLE);
		}
	}

	public View getAdView() {
		return dailyBonusManager.getBannerView();
	}

	public void refreshAllTabs() {
		List<TabChildActivity> tabs = getTabPages();
		for (TabChildActivity tab: tabs) {
			tab.onTabShown();
		}
	}

	public boolean isCampaignActive() {
		return campaignActive;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Case 10 is the result of registration started by openRegister. On RESULT_OK it repeats
		// the push registration from onCreate when push is enabled, then has each created tab
		// reload its content.
		switch (requestCode) {
			case 10:
				if (resultCode == RESULT_OK) {
					if (PushSettings.isPushEnabled(this)) {
						startService(new Intent(this, RegistrationIntentService.class));
					}
					List<TabChildActivity> tabs = getTabPages();
					for (TabChildActivity tab : tabs) {
						tab.loadContent();
					}
					String key = data.getStringExtra("RegistActivityKey");
					switch (key) {
						case "SuccessRestoreExistAccount":
							break;
						case "SuccessRestoreIdfaAccount":
							break;
					}

				}
				break;
		}
	}

	/**
	 * Back is taken over by a confirmation dialog instead of the default finish. Only the OK
	 * listener finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		new OkCancelDialogBuilder(this, "", 
				getString(R.string.top_confirm_finish), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}, null).show();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);

		// All helpers must exist before initTabs and before onResume, which uses userSession and
		// dailyBonusManager unconditionally.
		this.unreadCounter = new MessageDao(this);
		// All helpers are built before initTabs and before any resume, because onResume and the
		// badge methods use them without null checks.
		this.profileCompletionChecker = new ProfileCompletionChecker(this);
		this.dailyBonusManager = new DailyBonusManager(this);
		this.reviewManager = new ReviewPrompt(this);
		this.userSession = new UserSession();
		initTabs();

		// Push registration starts on every creation when push is enabled, whether or not the
		// session has a token.
		if (PushSettings.isPushEnabled(this)) {
			startService(new Intent(this, RegistrationIntentService.class));
		}

		// Token-only steps. An unpurchased state starts a purchase status check. Stored call
		// permits are reset to false when PermissionRequester reports code 1002 or 1003 as not
		// held. CallDialogHelper then refreshes both the voice and video call types.
		if (this.userSession.hasToken()) {
			SharedPreferences preferences =
					getSharedPreferences("postme_pref",
							Context.MODE_PRIVATE);
			boolean isPurchased = preferences.getBoolean("is_purchased", false);
			if (!isPurchased) {
				checkPurchaseState();
			}

			boolean isCallPhonePermit = preferences.getBoolean("is_call_phone_permit", false);
			if (isCallPhonePermit) {
				if (!PermissionRequester.hasPermissions(this, 1002)) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("is_call_phone_permit", false);
					editor.apply();
				}
			}

			boolean isVideoCallPermit = preferences.getBoolean("is_video_call_permit", false);
			if (isVideoCallPermit) {
				if (!PermissionRequester.hasPermissions(this, 1003)) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("is_video_call_permit", false);
					editor.apply();
				}
			}

			CallDialogHelper.updateCallPermit(this, CallPhoneType.CALL_PHONE_TYPE_VOICE);
			CallDialogHelper.updateCallPermit(this, CallPhoneType.CALL_PHONE_TYPE_VIDEO);
		}

		SharedPreferences preferences =
				getSharedPreferences("postme_pref",
						Context.MODE_PRIVATE);
		// The invitation code dialog appears on every creation while
		// show_register_invitation_code_dialog is true. Nothing here clears the flag.
		boolean isInvitationDialodShow = preferences.getBoolean("show_register_invitation_code_dialog",false);
		if(isInvitationDialodShow){
			InvitationCodeDialog dialog = new InvitationCodeDialog();
			dialog.createDialog(this).show();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers destruction before onCreate assigned the manager.
		if (this.dailyBonusManager != null) {
			this.dailyBonusManager.releaseRewardAd();
			this.dailyBonusManager.resetBonusState();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ContentPoller.removeListener(this.pollListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results go to the child activity of the current tab, cast to
		// TabChildActivity.
		String tabTag = getTabHost().getCurrentTabTag();
		TabChildActivity activity = (TabChildActivity) getLocalActivityManager().getActivity(tabTag);
		activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a token the cover blocks the tabs and the rest is skipped. No badges, poll
		// listener or dialogs run until a later resume finds a token.
		if (!this.userSession.hasToken()) {
			this.coverView.setVisibility(View.VISIBLE);
			return;
		}

		this.coverView.setVisibility(View.GONE);

		SharedPreferences preferences =
				getSharedPreferences("postme_pref",
						Context.MODE_PRIVATE);

		// A stored unfinished purchase shows a dialog that cannot be cancelled. Its only button
		// opens StoreActivity, and the flag is not cleared here.
		boolean isPurchaseUnCompleted = preferences.getBoolean("is_purchase_uncompleted", false);
		if ( isPurchaseUnCompleted ) {
			ErrorDialogBuilder builder = new ErrorDialogBuilder(
					this,
					"",
					getString(R.string.top_have_untreated_data),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
							startActivity(intent);
						}
					});
			builder.setCancelable(false);
			builder.show();
		}
		updateMailBadge();
		updateOptionBadge();
		updateCallBadge();
		updateSearchBadge();
		refreshUnreadFootPrintCount();
		ContentPoller.addListener(this.pollListener);
		checkCampaign();
		// At most one prompt per resume, in priority order: the bonus banner, then news, then the
		// review dialog.
		if(this.dailyBonusManager.shouldShowBanner()){
			this.dailyBonusManager.checkAndLoadBonus(false);
		}else if(NewsShownTracker.shouldShowNews(this)){
			checkNews();
		}else if(this.reviewManager.shouldShowReviewDialog()){
			Date now = new Date();
			// The display time is saved under review_dialog_display_date as soon as the dialog is
			// shown, whether or not the user rates.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("review_dialog_display_date", now.getTime());
			editor.apply();

			ReviewDialogFactory.createReviewDialog(this, new ReviewDialogFactory.RatingListener() {
				@Override
				public void onRated(int rate) {
					String title;
					String message;
					final boolean positive;
					// A rating of 4 or 5 gets the thanks text, and its positive button marks the
					// review done and opens the market link. A rating of 3 or lower gets the other
					// text, and its positive button opens mail detail instead.
					if (4 <= rate) {
						title = getString(R.string.top_dialog_review_result_thanks_title);
						message = getString(R.string.top_dialog_review_result_thanks_body);
						positive = true;
					} else {
						title = getString(R.string.top_dialog_review_result_bad_title);
						message = getString(R.string.top_dialog_review_result_bad_body);
						positive = false;
					}

					ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(
							TopTabActivity.this,
							title,
							message,
							getString(R.string.top_dialog_review_result_positive),
							getString(R.string.top_dialog_review_result_negative),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (positive) {
										reviewManager.markReviewed();
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MarketLink.getUrl()));
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									} else {
										MailUtil.openMailDetail(TopTabActivity.this);
									}

								}
							}, null);
					dialog.setCancelable(false);
					dialog.show();

				}
			}).show();
		}
	}

	@Override
	public void onTabChanged(String tabName) {

		// All five indicators are cleared first, then only the one for the new tag is selected.
		// The call, search and mail badges are recomputed on each switch, but the option badge is
		// not.
		this.boardTab.setSelectedState(false);
		this.searchTab.setSelectedState(false);
		this.mailTab.setSelectedState(false);
		this.callTab.setSelectedState(false);
		this.optionTab.setSelectedState(false);
		updateCallBadge();
		updateSearchBadge();
		updateMailBadge();

		CustomTabLayout currentTab = getTabByTag(tabName);
		if (currentTab != null) {
			currentTab.setSelectedState(true);
		}
	}

	private void refreshUnreadFootPrintCount() {
		// restartLoader drops any earlier loader with id 29, so each resume fetches a fresh count
		// instead of reusing a finished result.
		getLoaderManager().restartLoader(29, null, new LoaderManager.LoaderCallbacks<UnreadFootPrintCountLoader.CountResult>() {
			@Override
			public Loader<UnreadFootPrintCountLoader.CountResult> onCreateLoader(int id, Bundle args) {
				UnreadFootPrintCountLoader loader = new UnreadFootPrintCountLoader(TopTabActivity.this);
				loader.forceLoad();
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<UnreadFootPrintCountLoader.CountResult> loader, UnreadFootPrintCountLoader.CountResult data) {
				// A failed fetch keeps the previous unreadFootPrintCount.
				if (!data.success) {
					return;
				}
				unreadFootPrintCount = data.count;
				// A positive count forces the option badge on. Zero defers to updateOptionBadge,
				// which also checks profile completion.
				if (unreadFootPrintCount > 0) {
					optionTab.setBadgeVisibility(View.VISIBLE);
				} else {
					updateOptionBadge();
				}
			}

			@Override
			public void onLoaderReset(Loader<UnreadFootPrintCountLoader.CountResult> loader) {

			}
		});
	}

	private void updateOptionBadge() {
		// The badge is visible when the profile still needs completing or the last footprint count
		// is above zero. For example, a complete profile with a count of 0 hides it.
		this.optionTab.setBadgeVisibility(
				(this.profileCompletionChecker.needsProfileCompletion() || this.unreadFootPrintCount > 0)
				? View.VISIBLE
				: View.INVISIBLE);
	}

	private void updateSearchBadge () {
		// With a token and a current user, the search badge shows until the search_is_opened
		// preference is true. Without a session it is hidden.
		if (this.userSession.hasToken() && (UserSession.getCurrentUser() != null)) {
			SharedPreferences preferences =
					getSharedPreferences("postme_pref",
							Context.MODE_PRIVATE);
			boolean isSearchOpen = preferences.getBoolean("search_is_opened", false);
			if (isSearchOpen) {
				this.searchTab.setBadgeVisibility(View.INVISIBLE);
			} else {
				this.searchTab.setBadgeVisibility(View.VISIBLE);
			}
		} else {
			this.searchTab.setBadgeVisibility(View.INVISIBLE);
		}
	}

	private void updateMailBadge() {
		if (this.userSession.hasToken() && (UserSession.getCurrentUser() != null)) {
			User currentUser = UserSession.getCurrentUser();
			// A count of 0 hides the badge and sets its text to 0, as does having no session.
			// Counts above 99 are capped, so 150 shows as 99.
			int unreadCount = this.unreadCounter.countUnreadSenders(currentUser.id);
			if (unreadCount > 0) {
				this.mailTab.setBadgeVisibility(View.VISIBLE);
                if (99 < unreadCount) {
                    unreadCount = 99;
                }
				this.mailTab.setBadgeText(unreadCount);
			} else {
				this.mailTab.setBadgeVisibility(View.INVISIBLE);
                this.mailTab.setBadgeText(0);
			}
		} else {
			this.mailTab.setBadgeVisibility(View.INVISIBLE);
            this.mailTab.setBadgeText(0);
		}
	}

	private void checkPurchaseState() {
		// restartLoader runs the purchase status check again each time this is called rather than
		// reusing a finished loader.
		getLoaderManager().restartLoader(39, null, new LoaderManager.LoaderCallbacks<PurchaseStatusLoader.PurchaseStatusResult>() {
			private PurchaseStatusLoader purchaseStatusLoader;

			@Override
			public Loader<PurchaseStatusLoader.PurchaseStatusResult> onCreateLoader(int id, Bundle args) {
				this.purchaseStatusLoader = new PurchaseStatusLoader(TopTabActivity.this);
				this.purchaseStatusLoader.forceLoad();
				return this.purchaseStatusLoader;
			}

			@Override
			public void onLoadFinished(Loader<PurchaseStatusLoader.PurchaseStatusResult> loader, PurchaseStatusLoader.PurchaseStatusResult data) {

			}

			@Override
			public void onLoaderReset(Loader<PurchaseStatusLoader.PurchaseStatusResult> loader) {

			}
		});
	}

	private void checkCampaign() {
		getLoaderManager().initLoader(20, null, new LoaderManager.LoaderCallbacks<CampaignLoader.CampaignResult>() {
			@Override
			public Loader<CampaignLoader.CampaignResult> onCreateLoader(int id, Bundle args) {
				return new CampaignLoader(TopTabActivity.this);
			}

			@Override
			public void onLoadFinished(Loader<CampaignLoader.CampaignResult> loader, CampaignLoader.CampaignResult data) {
				// initLoader would hand back a finished loader's result on the next resume.
				// Destroying loader 20 here makes each resume run a new campaign check.
				getLoaderManager().destroyLoader(20);
				campaignActive = false;
				// campaignActive becomes true only on a successful load, and the result is then
				// passed to every created tab.
				if (data.success) {
					campaignActive = true;
				}
				List<TabChildActivity> tabs = getTabPages();
				for (TabChildActivity tab : tabs) {
					tab.setSaleVisible(campaignActive);
				}
			}

			@Override
			public void onLoaderReset(Loader<CampaignLoader.CampaignResult> loader) {

			}
		});
	}

	private void checkNews() {
		// Same create-then-destroy pattern as checkCampaign. News is marked shown only on success, so
		// a failed fetch is retried on a later resume.
		getLoaderManager().initLoader(24, null, new LoaderManager.LoaderCallbacks<NewsLoader.NewsResult>() {
			private NewsLoader newsLoader;

			@Override
			public Loader<NewsLoader.NewsResult> onCreateLoader(int i, Bundle bundle) {
				this.newsLoader = new NewsLoader(getApplicationContext());
				this.newsLoader.forceLoad();
				return this.newsLoader;
			}

			@Override
			public void onLoadFinished(Loader<NewsLoader.NewsResult> loader, NewsLoader.NewsResult data) {
				getLoaderManager().destroyLoader(24);

				if (!data.success) {
					return;
				}
				NewsShownTracker.markNewsShown(getApplicationContext());
				// The news title and detail are shown in an ErrorDialogBuilder with no button
				// listener.
				ErrorDialogBuilder builder = new ErrorDialogBuilder(TopTabActivity.this, data.title, data.detail, null);
				builder.show();
			}

			@Override
			public void onLoaderReset(Loader<NewsLoader.NewsResult> loader) {

			}
		});
	}
}

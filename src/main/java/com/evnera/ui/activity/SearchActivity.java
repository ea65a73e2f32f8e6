/*
 * Shows a paged grid of user search results, filtered by the header's prefecture, area and gender
 * choice, with pull-to-refresh, an error area with retry, and a header that holds banner,
 * beginner-bonus and login-bonus views. Each page is requested through loadSearchPage, which runs
 * a UserSearchLoader and merges the response in handleSearchResult. The adapter's onNearEnd
 * callback asks for the next page at resultOffset. The loading, reachedEnd and resultOffset fields
 * and the seenIds and pendingUsers lists carry paging state between responses, and all of them
 * reset whenever a search restarts at offset 0.
 */
package com.evnera.ui.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.a.loader.SendWinkLoader;
import com.evnera.a.loader.UserSearchLoader;
import com.evnera.ads.BannerController;
import com.evnera.ads.BeginnerBonusBanner;
import com.evnera.ads.UserSession;
import com.evnera.data.model.AccessRestriction;
import com.evnera.data.model.User;
import com.evnera.receiver.HeaderVisibilityReceiver;
import com.evnera.ui.adapter.SearchAdapter;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.HelpDialogUtil;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.app.ProgressDialogs;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

public class SearchActivity extends TopTabHeaderActivity{
	private SwipeRefreshLayout swipeLayout;
	private View footerProgress;
	private View headerView;
	private BannerController adManager;
	private BeginnerBonusBanner beginnerManager;
	private SearchAdapter resultAdapter;
	/**
	 * Backing list for the adapter. Besides users it holds null entries that pad slots, so its
	 * size is not a user count.
	 */
	private ArrayList<User> results = new ArrayList<User>();
	/**
	 * IDs passed to the adapter as favorites; a successful wink appends the target's ID here.
	 */
	private ArrayList<Long> favoriteIds = new ArrayList<Long>();	
	/**
	 * IDs already placed into results during the current search, used to drop users the server
	 * returns again on a later page.
	 */
	private ArrayList<Long> seenIds = new ArrayList<Long>();
	/**
	 * Users held back from the previous page so that each page adds an even number of users; the
	 * next page puts them in front of its own users.
	 */
	private ArrayList<User> pendingUsers = new ArrayList<User>();
	
	/**
	 * Number of users the server has returned so far in this search, duplicates included; it is
	 * sent as the next page's offset.
	 */
	private int resultOffset = 0;
	/**
	 * Set when a next-page request starts and cleared when any response arrives, so onNearEnd
	 * cannot start a second page request in the meantime.
	 */
	private boolean loading = false;
	/**
	 * Set once a page returns fewer than 20 users; paging stops until a search restarts at offset
	 * 0.
	 */
	private boolean reachedEnd = false;
	private HeaderVisibilityReceiver headerVisibilityReceiver;
	private View errorArea;
	private TextView errorText;
	private TextView retryButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		adManager = new BannerController(this);
		beginnerManager = new BeginnerBonusBanner(this, new BeginnerBonusBanner.Callback() {
			@Override
			public void onClose() {
				updateStarNum();
			}
		});
		// A change in header visibility changes its height, so the error area's top margin is
		// recomputed and the grid redrawn. The null check skips this until initViews has built the
		// adapter.
		headerVisibilityReceiver = HeaderVisibilityReceiver.create(this, new HeaderVisibilityReceiver.VisibilityListener() {
			@Override
			public void onVisibilityChanged(int visibility) {
				if (resultAdapter != null) {
					adjustErrorAreaMargin();
					resultAdapter.notifyDataSetChanged();	
				}
			}
		});
		
		// Views must exist before the first search, because loadSearchPage touches footerProgress
		// and resultAdapter.
		initViews();
		search(0, true);
		
		if(HelpDialogUtil.shouldShowHelp(this, "search_no_display_help_dialog", "search_display_help_dialog_time")) {
			HelpDialogUtil.showHelpDialog(this,
					R.string.search_help_dialog_title,
					R.string.search_help_dialog_body, 
					"search_no_display_help_dialog",
					"search_display_help_dialog_time");
		}
		
		// 表示済み
		SharedPreferences prf = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
		// Records that the search screen has been opened; once the flag is set, later launches
		// skip the write.
		if (!prf.getBoolean("search_is_opened", false)) {
			SharedPreferences.Editor editor = prf.edit();
			editor.putBoolean("search_is_opened", true);
			editor.apply();
		}
		
		// The beginner bonus is only requested when the session holds a token.
		if (new UserSession().hasToken()) {
			beginnerManager.loadBonus(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (headerVisibilityReceiver != null) {
			headerVisibilityReceiver.unregister();
		}
		if (beginnerManager != null) {
			beginnerManager.release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adManager.loadBanner(this);
	}

	@Override
	protected String getPrefectureIdKey() {
		return "search_act_last_search_prefecture_id";
	}

	@Override
	protected String getAreaIdKey() {
		return "search_act_last_search_area_id";
	}

	@Override
	protected void onFilterChanged() {
		search(0, true);
	}

	@Override
	protected void loadContent() {
		if (resultAdapter != null) {
			resultAdapter.notifyDataSetChanged();
		}
		beginnerManager.loadBonus(this);
	};
	
	public void onClickCloseBtn(View view){
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The beginner banner sees the result first; the superclass gets it only when the banner
		// reports it did not consume it.
		if (!(beginnerManager != null && beginnerManager.onActivityResult(requestCode, resultCode, data))) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * true shows the connection-error text with a retry button; false shows the no-match text and
	 * hides the button while keeping its space (INVISIBLE).
	 */
	private void showError(boolean isNetworkError){
		setErrorVisibility(View.VISIBLE);
		
		if (isNetworkError) {
			retryButton.setVisibility(View.VISIBLE);
			errorText.setText(R.string.search_connection_error);
			
		}else{
			retryButton.setVisibility(View.INVISIBLE);
			errorText.setText(R.string.search_user_zero_match);
		}
	}
	
	private void setErrorVisibility(int visibility){
		adjustErrorAreaMargin();
		errorArea.setVisibility(visibility);
	}
	
	private void adjustErrorAreaMargin(){
		//ヘッダー領域を避けるようマージンをつける
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) errorArea.getLayoutParams();
		// The top margin equals the header's current height, so the error area starts below the
		// header. A header that has not been laid out yet measures 0 and gives no margin.
		params.setMargins(params.leftMargin, headerView.getHeight(), params.rightMargin, params.bottomMargin);
		errorArea.setLayoutParams(params);
	}
	
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(this);
		footerProgress = inflater.inflate(R.layout.common_list_footer_top_progress, null);
		footerProgress.setVisibility(View.GONE);
		
		headerView = inflater.inflate(R.layout.view_search_header_layout, null);
		
		// Swipe to Refresh
		swipeLayout = findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(refreshListener);
		
		GridViewWithHeaderAndFooter listView = findViewById(R.id.gridView);
    	
    	//追加
		listView.addFooterView(footerProgress, null, false);
		// Both views are added as not selectable, so taps on the progress footer or the header are
		// not treated as item clicks.
		listView.addHeaderView(headerView, null, false);
		
		//エラー
		errorArea = findViewById(R.id.activity_search_error_area);
		errorText = findViewById(R.id.activity_search_error_text);
		retryButton = findViewById(R.id.activity_search_error_retry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry restarts from the first page and shows the download dialog.
				search(0, true);
			}
		});
		
		// List選択肢を作成する
		resultAdapter = new SearchAdapter(this, 0, results, favoriteIds, resultListener);
		listView.setAdapter(resultAdapter);
		
		adManager.attachTouchListener(listView);
		((ViewGroup)headerView.findViewById(R.id.view_search_header_layout_banner)).addView(adManager.getView());
		((ViewGroup)headerView.findViewById(R.id.view_search_header_layout_beginner)).addView(beginnerManager.getView());
		((ViewGroup)headerView.findViewById(R.id.view_search_header_layout_login_bonus)).addView(getTopTab().getAdView());
		
		setupHeader();
	}
	
	/**
	 * Pull-to-refresh reloads from offset 0 as a refresh. The current results stay visible until
	 * the response arrives, and the swipe spinner takes the place of the download dialog.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		
		@Override
		public void onRefresh() {
			//再読み込み
			loadSearchPage(0, false, true);
		}
	};
	
	private SearchAdapter.Listener resultListener = new SearchAdapter.Listener() {
		
		@Override
		public void onNearEnd() {
			synchronized (this) {
				// The next page is requested only when paging has not ended, no page request is in
				// flight and no pull-to-refresh is running. loading is set before search, so a
				// repeated call returns early.
				if (!reachedEnd && !loading) {
					if (!swipeLayout.isRefreshing()){
						loading = true;
						search(resultOffset, false);
					}
				}
			}
		}
		
		@Override
		public void onWinkClick(final User targetUser) {
			UserSession userSession = new UserSession();
			// Without a token no wink is sent; the tab is reloaded instead.
			if (!userSession.hasToken()) {
				reloadTab();
				return;
			}

					ProgressDialogs.showMessageDialog(SearchActivity.this, "");
					
					// Loader id 5 is restarted on every wink, so these callbacks, bound to this
					// targetUser, handle the finished load.
					getLoaderManager().restartLoader(5, null, new LoaderManager.LoaderCallbacks(){
						
						@Override
						public Loader<SendWinkLoader.Result> onCreateLoader(int id, Bundle args) {
							SendWinkLoader loader = new SendWinkLoader(getApplicationContext(), targetUser.id);
							loader.forceLoad();
							return loader;
						}

						@Override
						public void onLoadFinished(Loader loader, Object data) {
							handleWinkResult(loader, (SendWinkLoader.Result)data);
						}

						@Override
						public void onLoaderReset(Loader loader) {
						}
						
						
						private void handleWinkResult(Loader<SendWinkLoader.Result> loader, SendWinkLoader.Result result){
							ProgressDialogs.dismissMessageDialog();
							
							// On success the target joins favoriteIds and the grid is redrawn. Any
							// failure only shows a network-error dialog.
							if (result.success) {
								favoriteIds.add(targetUser.id);
								resultAdapter.notifyDataSetChanged();

							} else {
								ErrorDialogBuilder.createNetworkErrorDialog(SearchActivity.this, null).show();
							}	
						}
					});
		}
		
		@Override
		public void onProfileClick(User targetUser) {
			Intent intent = UserActivity.createIntent(getApplicationContext(), targetUser);
			startActivity(intent);
		}
	};
	
	/**
	 * Shorthand for a non-refresh load. offset 0 starts a new search; a positive offset fetches
	 * the next page.
	 */
	public void search(int offset, boolean showDownload) {
		loadSearchPage(offset, showDownload, false);
	}
	
	/**
	 * Requests one page at offset and merges it into results when the loader finishes. offset 0
	 * resets all paging state. isRefresh keeps the old results on screen until the response
	 * arrives, and showProgress wraps the request in the download dialog.
	 */
	public void loadSearchPage(final int offset, final boolean showProgress, final boolean isRefresh) {
		//検索条件を変更
		if (offset == 0) {
			footerProgress.setVisibility(View.GONE);
			seenIds.clear();
			pendingUsers.clear();
			resultOffset = 0;
			loading = false;
			// A plain restart empties the grid at once; a refresh leaves the clearing to
			// handleSearchResult.
			if(!isRefresh){
				//リロードじゃない時だけ初期化
				results.clear();
				resultAdapter.notifyDataSetChanged();
			}
			reachedEnd = false;
		}
		
		if (showProgress) {
			ProgressDialogs.showDownloadDialog(SearchActivity.this);
		}
		
		// The filter is read when the request is made, so later header changes do not alter a
		// request already running. A missing prefecture or area becomes a null ID.
		final AccessRestriction filter = headerLayout.getSelectedSearchFilterItems();
		final Long prefectureValue = filter.prefecture != null ? filter.prefecture.id : null;
		final Long areaValue = filter.area != null ? filter.area.id : null;

		// Every page request shares loader id 33, so restarting it leaves the newest callbacks to
		// handle the result.
		getLoaderManager().restartLoader(33, null, new LoaderManager.LoaderCallbacks(){
			@Override
			public Loader<UserSearchLoader.UserSearchResult> onCreateLoader(int id, Bundle args) {
				UserSearchLoader loader = new UserSearchLoader(SearchActivity.this, offset, prefectureValue, areaValue, filter.gender);
				loader.forceLoad();
				return loader;
			}

			@Override
			public void onLoadFinished(Loader loader, Object data) {
				handleSearchResult(loader, (UserSearchLoader.UserSearchResult)data);
			}

			@Override
			public void onLoaderReset(Loader loader) {
			}

			private void handleSearchResult(Loader<UserSearchLoader.UserSearchResult> loader, UserSearchLoader.UserSearchResult result) {
				// Both progress indicators are closed on every response, whether it succeeded or
				// failed.
				swipeLayout.setRefreshing(false);	// prog-dismiss
				if (showProgress) {
					ProgressDialogs.dismissDownloadDialog();
				}

				loading = false;
				
				if (isRefresh) {
					//リロードの時だけListを全クリア
					results.clear();
					resultAdapter.notifyDataSetChanged();
				}

				// A failure always shows the dialog, but shows the error area with retry only for
				// a first page. For a later page the loaded results stay, and loading is already
				// cleared, so onNearEnd can try again.
				if (!result.success) {
					ErrorDialogBuilder.createNetworkErrorDialog(SearchActivity.this, null).show();
					if (offset == 0) {
						showError(true);
					}
					
					return;
				}
				
				setErrorVisibility(View.GONE);
				
				// An empty response with no rows left in the list shows the no-match message
				// without a retry button.
				if (result.users.size() <= 0) {
					// Empty View表示
					if (results.size() == 0){
						//新しいリクエストにレスポンスが0件であり、リストアイテムも存在しない場合Empty Viewを表示
						showError(false);
					}
				}
				
				// 20 is treated as a full page. Fewer users mark the end and hide the footer
				// spinner; 20 or more keep the spinner for another request.
				if(result.users.size() < 20){
					//指定数より少ない場合、もう終わり
					//footer非表示
					footerProgress.setVisibility(View.GONE);
					//もう呼ばないようにする
					reachedEnd = true;
				}else {
					//指定数体の場合、続きあるよ
					//footer表示
					footerProgress.setVisibility(View.VISIBLE);
				}
				// The offset advances by the raw response size, duplicates included. Example:
				// offset 0 and 20 users with 1 duplicate give offset 20, although only 19 were
				// added.
				resultOffset += result.users.size();
				
				int addedCount = 0;
				// Users held back last time go first, so they appear just before this page's
				// users, and they count toward addedCount.
				for (User u : pendingUsers) {
					results.add(u);
					seenIds.add(u.id);
					addedCount++;
				}
				
				pendingUsers.clear();

				// Users whose ID is already in seenIds are skipped, so a user who shifts across a
				// page boundary on the server is shown once.
				for (User u : result.users) {
					boolean isContain = false;
					for (Long id : seenIds) {
						if (id.equals(u.id)) {
							isContain = true;
							break;
						}
					}
					if (!isContain) {
						results.add(u);
						seenIds.add(u.id);
						addedCount++;
					}
					
					//2つ目がある場合残り部分は空の行を追加
					if (results.size() == 2) {
						// When the list reaches exactly two entries, two nulls are appended, which
						// leaves the next two slots empty. The size then passes two, so later
						// users in this loop do not trigger it again.
						results.add(null);
						results.add(null);
					}
				}
				
				//端数があるなら表示より後に回す（端数は人数で判定のため奇数＝端数あり）
				if (!reachedEnd && addedCount % 2 != 0) {
					// When more pages are expected and addedCount is odd, the last entry is moved
					// into pendingUsers so the page adds an even number. Example: 20 users with 1
					// duplicate give addedCount 19, and the 19th is placed first on the next page.
					User pending = results.get(results.size() - 1);
					results.remove(pending);
					pendingUsers.add(pending);
				}
				
				//アイテムが1つでもあり広告出さない設定以外であれば広告を表示
				if (results.size() > 0 && !CustomApplication.isAdsRemoved()) {
					// Unless ads are removed, two null entries are appended to a non-empty list
					// after each page, so the next page is added after them.
					results.add(null);
					results.add(null);
				}
				
				resultAdapter.notifyDataSetChanged();
			}
		});
	}
}

/*
 * Shows a paged list of footprint records in a pull-to-refresh list, each row opening that user's
 * profile when tapped. Every load goes through loadFootPrints, which restarts one loader with an
 * offset. Offset 0 replaces the list, and a nonzero offset appends the next page. onScroll asks
 * for the next page when the last row comes into view, using the adapter count as the offset. The
 * flags reachedEnd and loading are shared by the scroll handler and the loader callbacks, so only
 * one page request runs at a time and paging stops after an empty page.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.a.loader.FootPrintsLoader;
import com.evnera.data.model.FootPrint;
import com.evnera.data.model.User;
import com.evnera.model.profile.Gender;
import com.evnera.ads.AdMediation;
import com.evnera.ads.UserSession;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.HelpDialogUtil;
import com.evnera.util.app.ImageLoader;
import com.evnera.util.app.ProgressDialogs;
import com.evnera.util.date.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class FootPrintActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener,
								AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * Holds every page loaded since the last offset-0 load. Its count is both the next paging
	 * offset and the bound for valid row taps.
	 */
	private FootPrintAdapter footPrintAdapter;
	private ListView footPrintList;

	private SwipeRefreshLayout swipeLayout;
	/**
	 * Progress row shown at the bottom of the list while a page loads. It is only added on KitKat
	 * and later, and only when no footer is present.
	 */
	private View footerProgressView;
	private TextView starNumText;

	private TextView errorText;
	private View errorArea;

	private View retryButton;

	/**
	 * Set once a page comes back empty, which stops scroll paging. Only an offset-0 load clears
	 * it.
	 */
	private boolean reachedEnd = false;
	/**
	 * Set in onCreateLoader and cleared when a load finishes or the loader is reset, so onScroll
	 * cannot start a second page request.
	 */
	private boolean loading = false;

	@Override
	public void onRefresh() {
		// Drop any paging footer first, because a full reload is starting and the list will be
		// rebuilt from offset 0.
		footPrintList.removeFooterView(footerProgressView);
		loadFootPrints(0);
	}

	public void onClickBackBtn(View v) {
		finish();
	}

	public void onClickStarNumBtn(View v) {
		// Opens the store. onResume then shows the updated star count on return.
		startActivity(new Intent(getApplicationContext(), StoreActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foot_print);

		LayoutInflater inflater = LayoutInflater.from(this);
		footerProgressView = inflater.inflate(R.layout.common_list_footer_top_progress, null);

		starNumText = findViewById(R.id.starNumTv);
		footPrintList = findViewById(R.id.foot_print_list);
		swipeLayout   = findViewById(R.id.swipeLayout);

		errorText = findViewById(R.id.foot_print_error_text);
		errorArea = findViewById(R.id.foot_print_error_area);

		retryButton = findViewById(R.id.foot_print_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProgressDialogs.showDownloadDialog(FootPrintActivity.this);
				loadFootPrints(0);
			}
		});

		footPrintList.setOnScrollListener(this);
		footPrintList.setOnItemClickListener(this);
		swipeLayout.setOnRefreshListener(this);

		footPrintAdapter = new FootPrintAdapter(this);
		footPrintList.setAdapter(footPrintAdapter);

		// The first load uses a blocking progress dialog rather than the swipe spinner. The loader
		// callback dismisses it.
		ProgressDialogs.showDownloadDialog(this);
		loadFootPrints(0);

		View bannerView;

		// The banner layout depends on which ad network AdMediation picks.
		if (AdMediation.chooseBannerNetwork() == AdMediation.AdNetwork.I_MOBILE) {
			bannerView = getLayoutInflater().inflate(R.layout.ad_banner_imobile, null);
		} else {
			bannerView = getLayoutInflater().inflate(R.layout.ad_banner_nend, null);
		}

		ViewGroup adContainer = findViewById(R.id.ad_container);
		adContainer.addView(bannerView);

		// The two preference keys are passed both to the check and to the dialog, so the dialog
		// can record its own opt-out and display time under the same keys.
		boolean shouldShowHelp = HelpDialogUtil.shouldShowHelp(
				this, "footprint_no_display_help_dialog", "footprint_display_help_dialog_time");
		if (shouldShowHelp) {
			HelpDialogUtil.showHelpDialog(this,
					R.string.foot_print_help_dialog_title,
					R.string.foot_print_help_dialog_body,
					"footprint_no_display_help_dialog",
					"footprint_display_help_dialog_time");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position at or past the adapter count is the progress footer row, which has no
		// footprint behind it.
		if (footPrintAdapter.getCount() <= position) {
			return;
		}

		FootPrint footPrint = (FootPrint) footPrintAdapter.getItem(position);
		Intent intent = UserActivity.createIntent(this, footPrint.user);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reread on every resume so the star count stays current after a purchase in the store or
		// a return from another screen.
		User user = UserSession.getCurrentUser();
		starNumText.setText(String.valueOf(user.starNum));
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// While a pull-to-refresh reload is running, paging is suppressed so an append cannot race
		// the offset-0 reload.
		if (swipeLayout.isRefreshing()) {
			return;
		}

		if (totalItemCount <= 0) {
			return;
		}

		// True when the last visible row reaches the end of the list. For example, first 20 plus
		// visible 5 is at least total 25, so the next page loads from offset 25, the current
		// adapter count.
		if (firstVisibleItem + visibleItemCount >= totalItemCount &&
				!reachedEnd && !loading) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (footPrintList.getFooterViewsCount() == 0) {
					footPrintList.addFooterView(footerProgressView);
				}
			}
			loadFootPrints(footPrintAdapter.getCount());
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private void loadFootPrints(final int offset) {
		// Any full reload may find new records, so the end-of-list marker is reset.
		if (offset == 0) {
			reachedEnd = false;
		}

		// The callback captures this call's offset, so the finished handler knows whether to
		// replace or append.
		LoaderManager.LoaderCallbacks<FootPrintsLoader.Result> callback = new LoaderManager.LoaderCallbacks<FootPrintsLoader.Result>() {

			@Override
			public Loader<FootPrintsLoader.Result> onCreateLoader(int id, Bundle args) {
				loading = true;
				FootPrintsLoader footPrintLoader = new FootPrintsLoader(FootPrintActivity.this, offset);
				footPrintLoader.forceLoad();
				return footPrintLoader;
			}

			void onFootPrintsLoaded(Loader<FootPrintsLoader.Result> loader, FootPrintsLoader.Result result) {
				loading = false;
				swipeLayout.setRefreshing(false);
				ProgressDialogs.dismissDownloadDialog();
				// On failure, a later page keeps the rows already shown. Only a failed offset-0
				// load clears the list and shows the error area with its retry button.
				if (!result.success) {
					ErrorDialogBuilder.createNetworkErrorDialog(FootPrintActivity.this, null).show();
					if (offset == 0) {
						footPrintAdapter.clear();
						errorArea.setVisibility(View.VISIBLE);
						retryButton.setVisibility(View.VISIBLE);
						errorText.setText(R.string.foot_print_connection_error);
						footPrintAdapter.notifyDataSetChanged();
					}
					return;
				}

				// clear at success
				if (offset == 0) {
					footPrintAdapter.clear();
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					footPrintList.removeFooterView(footerProgressView);
				}

				if (result.footPrints.size() <= 0) {

					reachedEnd = true;

					// The empty message appears only when no rows exist at all. An empty later
					// page just ends paging.
					if (footPrintAdapter.getCount() == 0) {
						errorArea.setVisibility(View.VISIBLE);
						retryButton.setVisibility(View.GONE);
						errorText.setText(R.string.foot_print_empty_text);
					}

				} else {
					errorArea.setVisibility(View.GONE);
					footPrintAdapter.addItems(result.footPrints);
				}

				footPrintAdapter.notifyDataSetChanged();
			}

			@Override
			public void onLoadFinished(Loader<FootPrintsLoader.Result> loader,
					FootPrintsLoader.Result result) {
				onFootPrintsLoaded(loader, result);
			}

			@Override
			public void onLoaderReset(Loader<FootPrintsLoader.Result> loader) {
				loading = false;
			}

		};

		// restartLoader drops any loader already running under this id and creates a new one, so
		// only the latest request delivers results.
		getLoaderManager().restartLoader(28, null, callback);
	}

	/**
	 * Adapter over an in-memory list. The activity mutates it through clear and addItems and must
	 * call notifyDataSetChanged afterwards.
	 */
	private static class FootPrintAdapter extends BaseAdapter {

		private static class ViewHolder {
			public TextView nameText;
			public TextView areaText;
			public TextView createdDateText;
			public ImageView profileImage;
			public ProgressBar profileProgress;

			public ViewHolder(View view) {
				nameText = view.findViewById(R.id.nameTv);
				areaText = view.findViewById(R.id.areaTv);
				createdDateText = view.findViewById(R.id.createdDateTv);
				profileImage = view.findViewById(R.id.profileImageIv);
				profileProgress = view.findViewById(R.id.profileImageProgress);
			}
		}

		private List<FootPrint> items = new ArrayList<FootPrint>();
		private LayoutInflater inflater;
		private Activity activity;
		private Resources resources;

		public FootPrintAdapter(Activity activity) {
			inflater  = LayoutInflater.from(activity);
			this.activity = activity;
			this.resources = activity.getResources();
		}

		public void clear() {
			items.clear();
		}

		public void addItems(List<FootPrint> items) {
			this.items.addAll(items);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_foot_print_row, null);
			}

			ViewHolder holder = new ViewHolder(convertView);

			FootPrint footPrint = (FootPrint) getItem(position);

			holder.nameText.setText(
					activity.getString(
							R.string.name_and_age_format,
							footPrint.user.username,
							DateUtil.getAge(footPrint.user.birthday)));
			holder.createdDateText.setText(DateUtil.formatForDisplay(footPrint.created));
			// Shown as the prefecture name and the area name joined by a comma, with no space.
			holder.areaText.setText(footPrint.user.prefecture.name + "," + footPrint.user.area.name);
			new ImageLoader(holder.profileImage, footPrint.user, holder.profileProgress).loadImage();

			int nameColor;
			// Any gender other than MALE gets the female colour. The area text uses the same
			// colour as the name.
			if (footPrint.user.getGenderType() == Gender.MALE) {
				nameColor = ContextCompat.getColor(activity, R.color.male_text_color);
			} else {
				nameColor = ContextCompat.getColor(activity, R.color.female_text_color);
			}
			holder.nameText.setTextColor(nameColor);
			holder.areaText.setTextColor(nameColor);

			return convertView;
		}

	}

}

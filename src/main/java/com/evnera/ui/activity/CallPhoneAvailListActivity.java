/*
 * Lists users available for phone calls in two stages: loader 51 fetches every matching user id
 * for the header's gender, area and prefecture filter, then loader 54 fetches user details for 20
 * of those ids at a time, starting at offset. Reaching the bottom of the list requests the next
 * slice until offset catches up with the id count. A swipe refresh, a filter change or the retry
 * button start over from the id search. The standby button toggles call standby through
 * StandbyCallTask and records the outcome in PermissionChecker, with a help dialog or a permission
 * dialog before switching it on.
 */
package com.evnera.ui.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.a.loader.CallPhoneUserSearchLoader;
import com.evnera.a.loader.UserListLoader;
import com.evnera.ads.PermissionChecker;
import com.evnera.a.task.StandbyCallTask;
import com.evnera.data.model.AccessRestriction;
import com.evnera.data.model.User;
import com.evnera.data.type.ImageSize;
import com.evnera.ui.adapter.CallAvailableListAdapter;
import com.evnera.ui.dialog.ConfirmDialogBuilder;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.HelpDialogUtil;
import com.evnera.util.app.ProgressDialogs;

import java.util.ArrayList;
import java.util.List;

public class CallPhoneAvailListActivity extends TopTabHeaderActivity
        implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private Button standbyButton;

    private ProgressDialog progressDialog;

    private PermissionChecker permissionChecker;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * True only while the id search on loader 51 runs; onScroll waits on it, and slice loads never
     * set it.
     */
    private boolean isLoading = false;
    private View footerView;
    private View errorArea;
    private View retryButton;
    private TextView errorText;
    private ListView listView;
    private CallAvailableListAdapter adapter;
    /**
     * The full result of the id search; onScroll compares its size with offset to decide whether
     * more slices remain.
     */
    private List<Long> userIds = new ArrayList<>();
    /**
     * Index in userIds of the first id not yet loaded successfully; grows by 20 per successful
     * slice and is capped at the list size.
     */
    private int offset = 0;

    /**
     * showProgress only decides whether the download dialog is shown. Swipe refresh passes false
     * because its own spinner is already showing.
     */
    private void loadUserIds(boolean showProgress) {
        if (showProgress)
            ProgressDialogs.showDownloadDialog(this);
        isLoading = true;
        // With ids cleared and offset at 0, a scroll during the search finds nothing left to page.
        userIds.clear();
        offset = 0;
        getLoaderManager().restartLoader(51, null, new LoaderManager.LoaderCallbacks<CallPhoneUserSearchLoader.CallPhoneSearchResult>() {
            @Override
            public Loader<CallPhoneUserSearchLoader.CallPhoneSearchResult> onCreateLoader(int id, Bundle args) {
                isLoading = true;
                AccessRestriction restriction = headerLayout.getSelectedSearchFilterItems();
                // A filter with no prefecture or area selected passes null for that id.
                Long prefectureId = restriction.prefecture != null ? restriction.prefecture.id : null;
                Long areaId = restriction.area != null ? restriction.area.id : null;
                return new CallPhoneUserSearchLoader(
                        CallPhoneAvailListActivity.this, restriction.gender, areaId, prefectureId);
            }

            @Override
            public void onLoadFinished(Loader<CallPhoneUserSearchLoader.CallPhoneSearchResult> loader, CallPhoneUserSearchLoader.CallPhoneSearchResult result) {
                // The finished search loader is destroyed so this result isn't delivered to these
                // callbacks again.
                getLoaderManager().destroyLoader(51);
                // Old rows are dropped on every result, so a failed search leaves an empty list
                // behind the retry view.
                adapter.clear();
                adapter.notifyDataSetChanged();
                isLoading = false;
                if (!result.success) {
                    ProgressDialogs.dismissDownloadDialog();
                    swipeRefresh.setRefreshing(false);
                    ErrorDialogBuilder.createNetworkErrorDialog(CallPhoneAvailListActivity.this, null).show();
                    showEmptyOrError(false);
                    return;
                }
                userIds = result.userIds;
                // Zero ids shows the empty text; otherwise the download dialog and swipe spinner
                // stay up until the first slice finishes in loadUsers.
                if (userIds.size() == 0) {
                    ProgressDialogs.dismissDownloadDialog();
                    swipeRefresh.setRefreshing(false);
                    showEmptyOrError(true);
                } else {
                    errorArea.setVisibility(View.GONE);
                    loadUsers();
                }
            }

            @Override
            public void onLoaderReset(Loader loader) {
                isLoading = false;
            }
        });
    }

    private void loadUsers() {
        getLoaderManager().restartLoader(54, null, new LoaderManager.LoaderCallbacks<UserListLoader.UserListResult>() {
            @Override
            public Loader<UserListLoader.UserListResult> onCreateLoader(int id, Bundle args) {
                // Users are fetched in pages of 20 from the already loaded id list
                ArrayList<Long> ids = new ArrayList<>();
                // With 45 ids the slices are 0–19, 20–39 and 40–44; for the third, to is 60 and is
                // capped to 45.
                int to = offset + 20;
                if (to > userIds.size()) to = userIds.size();
                for (int i = offset; i < to; ++i) {
                    ids.add(userIds.get(i));
                }
                return new UserListLoader(getApplicationContext(), ids, ImageSize.MEDIUM, 2);
            }

            @Override
            public void onLoadFinished(Loader<UserListLoader.UserListResult> loader, UserListLoader.UserListResult result) {
                getLoaderManager().destroyLoader(54);
                ProgressDialogs.dismissDownloadDialog();
                swipeRefresh.setRefreshing(false);
                if (!result.success) {
                    ErrorDialogBuilder.createNetworkErrorDialog(CallPhoneAvailListActivity.this, null).show();
                    // A failed first slice shows the connection error, which also clears the ids.
                    // A failed later slice keeps the rows and leaves offset unchanged, so the next
                    // scroll to the bottom asks for the same slice.
                    if (offset == 0) {
                        showEmptyOrError(false);
                    }
                    return;
                }
                // After the 40–44 slice offset becomes 60, capped to 45 = userIds.size(), so
                // onScroll stops paging.
                offset += 20;
                if (offset > userIds.size())
                    offset = userIds.size();
                // onScroll adds the footer only on KitKat and later, and it is removed under the
                // same check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    listView.removeFooterView(footerView);
                }
                List<User> users = new ArrayList<>();
                // Users whose isLeaving() is true are skipped, so a slice can add fewer than 20
                // rows.
                for (User user : result.users) {
                    if (user.isLeaving())
                        continue;
                    users.add(user);
                }
                adapter.addAll(users);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onLoaderReset(Loader loader) {

            }
        });
    }

    /**
     * The positive button of this dialog is what turns standby on; touching outside does not
     * dismiss it.
     */
    private void showHelpDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);

        ConfirmDialogBuilder confirmDialog =
                new ConfirmDialogBuilder(this,
                        getString(R.string.activity_call_phone_avail_list_standby_help_dialog_title),
                        null,
                        getString(R.string.activity_call_phone_avail_list_standby_button),
                        getString(R.string.dialog_common_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toggleStandby();
                            }
                        },
                        null
                );

        View view = inflater.inflate(R.layout.dialog_help, null);
        TextView text = view.findViewById(R.id.dialog_help_text);
        text.setText(Html.fromHtml(getString(
                R.string.activity_call_phone_avail_list_standby_help_dialog_body)));
        confirmDialog.setView(view);
        AlertDialog dialog = confirmDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Uses the progress dialog created once in onCreate, shown and hidden around each call.
     * nextState is the opposite of the recorded state, and the task receives the current state
     * (!nextState). The recorded state, the button and the call badge change only when the result
     * succeeds with standby true; otherwise an error dialog is shown and nothing changes.
     */
    private void toggleStandby() {
        progressDialog.show();
        final boolean nextState = !permissionChecker.isPermitted();
        new StandbyCallTask(this, !nextState, new StandbyCallTask.StandbyCallback() {
            @Override
            public void onResult(StandbyCallTask.StandbyResult result) {
                progressDialog.hide();
                if (!result.success || !result.standby) {
                    ErrorDialogBuilder.createNetworkErrorDialog(CallPhoneAvailListActivity.this, null).show();
                } else {
                    permissionChecker.setPermitted(nextState);
                    updateStandbyButton();
                    getTopTab().updateCallBadge();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateStandbyButton() {
        // Reads PermissionChecker each time, so calling this from onResume shows the state
        // recorded at that moment.
        boolean standby = permissionChecker.isPermitted();

        int textId = standby
                ? R.string.activity_call_phone_avail_list_standby_nega_button
                : R.string.activity_call_phone_avail_list_standby_button;

        int colorId = standby
                ? R.color.app_primary_color
                : R.color.app_primary_pair_color;

        int bgId = standby
                ? R.drawable.button_default_reverse
                : R.drawable.button_default;

        standbyButton.setText(textId);
        standbyButton.setTextColor(getResources().getColor(colorId));
        standbyButton.setBackgroundResource(bgId);
    }

    /**
     * true shows the no-users text without a retry button. false is the connection error: it also
     * drops the ids and rows, so onScroll has nothing to page and only retry starts over.
     */
    public void showEmptyOrError(boolean empty) {
        errorArea.setVisibility(View.VISIBLE);

        if (empty) {
            retryButton.setVisibility(View.GONE);
            errorText.setText(R.string.activity_call_phone_avail_list_empty_text);
        } else {
            userIds.clear();
            adapter.clear();
            retryButton.setVisibility(View.VISIBLE);
            errorText.setText(R.string.activity_call_phone_avail_list_connection_error);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // The footer goes first because the list restarts; false skips the download dialog since
        // the swipe spinner is already showing.
        listView.removeFooterView(footerView);
        loadUserIds(false);
    }

    @Override
    protected void loadContent() {
    }

    @Override
    protected String getPrefectureIdKey() {
        return "call_phone_avail_list_last_search_prefecture_id";
    }

    @Override
    protected String getAreaIdKey() {
        return "call_phone_avail_list_last_search_area_id";
    }

    @Override
    protected void onFilterChanged() {
        // Any filter change reruns the id search from offset 0 with the download dialog.
        loadUserIds(true);
    }

    public void initViews() {
        // Runs first because the id loader reads the filter from headerLayout.
        setupHeader();

        // Inflated once and reused: onScroll adds it and loadUsers or onRefresh remove it.
        footerView = LayoutInflater.from(this).inflate(R.layout.common_list_footer_top_progress, null);
        listView = findViewById(R.id.activity_call_phone_avail_list_view);
        swipeRefresh = findViewById(R.id.swipeLayout);
        errorText = findViewById(R.id.activity_call_phone_avail_list_error_text);
        standbyButton = findViewById(R.id.activity_call_phone_avail_list_standby_button);
        errorArea = findViewById(R.id.activity_call_phone_avail_list_error_area);
        retryButton = findViewById(R.id.activity_call_phone_avail_list_error_retry);


        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressDialogs.showDownloadDialog(CallPhoneAvailListActivity.this);
                loadUserIds(true);
            }
        });
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
        adapter = new CallAvailableListAdapter(this);
        listView.setAdapter(adapter);
    }

    public void onClickBackBtn(View view) {
        finish();
    }

    public void onClickCloseBtn(View view) {
        finish();
    }

    public void onClickStandbyButton(View view) {
        // When standby is on, it is switched off without a dialog. Switching on requires one of
        // the two permit preferences: with either set, the help dialog confirms; with neither, a
        // dialog offers to open the option tab.
        if (permissionChecker.isPermitted()) {
            toggleStandby();
        } else {
            SharedPreferences pref = getApplicationContext()
                    .getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
            if (pref.getBoolean("is_call_phone_permit", false) ||
                    pref.getBoolean("is_video_call_permit", false))
                showHelpDialog();
            else {
                ConfirmDialogBuilder builder = new ConfirmDialogBuilder(this, null,
                        getString(R.string.activity_call_phone_avail_list_standby_no_permit_dialog_body),
                        getString(R.string.dialog_common_ok),
                        getString(R.string.dialog_common_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getTopTab().selectTab("TAB_OPTION");
                            }
                        },
                        null
                );
                builder.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_phone_avail_list);
        // The checker and the shared progress dialog must exist before onResume calls
        // updateStandbyButton and before toggleStandby runs.
        permissionChecker = PermissionChecker.getInstance();
        progressDialog = ProgressDialogs.createProgressDialog(this, null, false);
        initViews();
        ProgressDialogs.showDownloadDialog(this);
        loadUserIds(true);

        if (HelpDialogUtil.shouldShowHelp(this,
                "call_phone_avail_list_no_display_help_dialog",
                "call_phone_avail_list_display_help_dialog_time")) {
            HelpDialogUtil.showHelpDialog(this,
                    R.string.activity_call_phone_avail_list_help_dialog_title,
                    R.string.activity_call_phone_avail_list_help_dialog_body,
                    "call_phone_avail_list_no_display_help_dialog",
                    "call_phone_avail_list_display_help_dialog_time");
        }

        SharedPreferences prefs = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        // Records once that this screen has been opened; later launches find the flag set and skip
        // the write.
        if (!prefs.getBoolean("call_phone_avail_list_is_opened", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("call_phone_avail_list_is_opened", true);
            editor.apply();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions at or past the adapter count are ignored, e.g. with 20 users and no header
        // rows the footer sits at position 20.
        if (adapter.getCount() <= position) return;
        Intent intent = UserActivity.createIntent(this, (User) adapter.getItem(position));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateStandbyButton();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No slice is requested while a swipe refresh is running.
        if (swipeRefresh.isRefreshing())
            return;
        if (totalItemCount <= 0) return;
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            // A slice is loaded only when ids remain and no id search is running, e.g. 45 ids with
            // offset 20 loads ids 20–39.
            if (userIds.size() > offset && !isLoading) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (listView.getFooterViewsCount() == 0)
                        listView.addFooterView(footerView);
                }
                loadUsers();
            }
        }
    }
}

/*
 * Shows one user's board message history as a list paged by cursor, ten messages per request, with
 * swipe-to-refresh, load-more on reaching the bottom, ad rows unless ads are removed, and a
 * delete-all action for the owner. onCreate reads the user, decides ownership and starts a full
 * load. Refreshes and load-more requests both run under loader id 52 through a fresh
 * HistoryLoaderCallbacks, which either starts over or continues from nextCursor. Its result
 * handler merges each page into the adapter and sets isEndReached and the progress footer, which
 * the scroll listener checks before asking for another page. Delete-all runs under loader id 53
 * and resets the list to its empty state.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.a.loader.DeleteBoardMessageLoader;
import com.evnera.a.loader.PersonalBoardMessageLoader;
import com.evnera.ads.UserSession;
import com.evnera.data.model.BoardMessage;
import com.evnera.data.model.User;
import com.evnera.ui.adapter.BoardRowAdapter;
import com.evnera.ui.dialog.ConfirmDialogBuilder;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.app.ProgressDialogs;

public class BoardMessageHistoryActivity extends Activity {
    private SwipeRefreshLayout swipeRefresh;
    private BoardRowAdapter adapter;
    /**
     * Set only by the scroll listener just before a load-more, and cleared when any page result
     * arrives; loadHistories returns early while it is true.
     */
    boolean isLoading;
    /**
     * Becomes true once a page comes back with fewer than ten messages, which stops load-more
     * requests until a refresh returns a full page again.
     */
    boolean isEndReached;
    private ListView listView;
    private TextView errorText;
    private View errorArea;
    private View footerView;
    private TextView retryButton;
    private ProgressDialog progressDialog;
    /**
     * The lastId of the most recent successful page, passed to the next load-more request; null
     * makes the loader start from the top.
     */
    private Long nextCursor;
    private UserSession session;
    /**
     * True only when a session token exists and the shown user's id equals the current user's id;
     * it gates the delete-all button and the profile image fallback.
     */
    private boolean isOwner = false;
    private User user;

    private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            loadHistories(false);
        }
    }

    private class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (totalItemCount > 0) {

                // Reached when the last row is visible, e.g. rows 4 to 11 visible out of 12 gives
                // 4 + 8 >= 12. isLoading is set before loadMore so the scroll callbacks that
                // follow don't request the same page again.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    boolean canLoad = !isLoading && !isEndReached;
                    if (canLoad && !swipeRefresh.isRefreshing()) {
                        isLoading = true;
                        loadMore();
                    }
                }
            }
        }
    }

    /**
     * A new instance is made for every refresh or load-more, so isRefresh and the loader belong to
     * that single request.
     */
    private class HistoryLoaderCallbacks implements android.app.LoaderManager.LoaderCallbacks {

        private PersonalBoardMessageLoader loader;
        private boolean isRefresh = false;

        public HistoryLoaderCallbacks(boolean refresh) {
            isRefresh = refresh;
            // A refresh always uses a null cursor; only load-more continues from nextCursor.
            Long cursor = !refresh && nextCursor != null ? nextCursor : null;
            // The loader is built here and onCreateLoader hands back this same instance; the page
            // size of 10 matches the short-page check in onHistoriesLoaded.
            loader = new PersonalBoardMessageLoader(getApplicationContext(), user.id, 10, cursor);
        }

        public void onHistoriesLoaded(Loader<PersonalBoardMessageLoader.Result> loader, PersonalBoardMessageLoader.Result result) {
            dismissProgress();
            setErrorAreaVisibility(View.GONE);
            isLoading = false;
            // Clearing only when the result arrives keeps the old rows visible while a refresh is
            // running.
            if (isRefresh) {
                adapter.clear();
            }
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            // On failure nextCursor and the footer stay as they were, so scrolling down again asks
            // for the same page; the retry area shows only when the list is empty.
            if (!result.success) {
                ErrorDialogBuilder.createNetworkErrorDialog(BoardMessageHistoryActivity.this, null).show();
                adapter.notifyDataSetChanged();
                if (adapter.isEmpty()) {
                    showEmptyOrError(true);
                }
                return;
            }
            // The cursor advances only on success.
            nextCursor = result.lastId;
            adapter.addAll(result.messages);
            if (!adapter.isEmpty()) {
                if (!CustomApplication.isAdsRemoved()) {

                    // On a fresh load an ad row also goes right after the first message
                    if (isRefresh) {
                        adapter.insert(BoardMessage.createAd(), 1);
                    }

                    // Each non-empty page gets one ad at its end, e.g. a refresh with 10 messages
                    // yields 12 rows: message, ad, nine messages, ad.
                    adapter.add(BoardMessage.createAd());
                }
            }
            // An empty page shows the zero-match text with the retry button hidden.
            if (result.messages.size() == 0) {
                showEmptyOrError(false);
            }
            // A short page ends paging through removeFooter; a full refresh page installs the
            // progress footer, while a full load-more page keeps the one already there. Example:
            // refresh returns 10, then load-more returns 4, so the footer goes and scrolling stops
            // requesting.
            if (result.messages.size() < 10) {
                removeFooter();
            } else {
                if (isRefresh) {
                    addFooterProgress();
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // forceLoad starts the request on the instance made in the constructor.
            loader.forceLoad();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            onHistoriesLoaded(loader, (PersonalBoardMessageLoader.Result) data);
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    }

    /**
     * Builds the intent onCreate reads: "user" always, "profileImage" only for the user's own
     * page; a null user makes it return null.
     */
    public static Intent createIntent(Context context, User user, boolean isMyPage) {
        Intent intent = new Intent(context, BoardMessageHistoryActivity.class);
        if (user == null) return null;
        intent.putExtra("user", user);
        if (isMyPage) {
            intent.putExtra("profileImage", user.image);
        }
        return intent;
    }

    private void setErrorAreaVisibility(int visibility) {
        errorArea.setVisibility(visibility);
    }

    /**
     * The initial load, the retry button and pull-to-refresh all start from the top here; only the
     * spinner differs. Restarting loader id 52 replaces any earlier load under that id, including
     * a running load-more.
     */
    private void loadHistories(boolean showProgressDialog) {
        if (isLoading) return;
        if (showProgressDialog) {
            showProgress(this);
        } else {
            swipeRefresh.setRefreshing(true);
        }
        HistoryLoaderCallbacks callbacks = new HistoryLoaderCallbacks(true);
        getLoaderManager().restartLoader(52, null, callbacks);
    }


    private void initViews() {
        adapter = new BoardRowAdapter(this, 0, user);
        adapter.addAll(new BoardMessage[0]);
        listView.setOnScrollListener(new ScrollListener());
        listView.setAdapter(adapter);
        errorArea = findViewById(R.id.activity_board_error_area);
        errorText = findViewById(R.id.activity_board_error_text);
        retryButton = findViewById(R.id.activity_board_error_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadHistories(true);
            }
        });
    }

    /**
     * true shows the connection error with a retry button; false shows the zero-match text and
     * hides the button with INVISIBLE, so it keeps its space.
     */
    private void showEmptyOrError(boolean isError) {
        setErrorAreaVisibility(View.VISIBLE);
        if (isError) {
            retryButton.setVisibility(View.VISIBLE);
            errorText.setText(R.string.board_connection_error);
        } else {
            retryButton.setVisibility(View.INVISIBLE);
            errorText.setText(R.string.board_user_zero_match);
        }
    }

    /**
     * Exceptions from removing the footer are ignored so isEndReached is still set when no footer
     * is attached.
     */
    private void removeFooter() {
        isEndReached = true;
        try {
            listView.removeFooterView(footerView);
        } catch(Exception e) {
        }
    }

    /**
     * The old footer is removed before a new one is inflated so the list holds at most one.
     */
    private void addFooterProgress() {
        isEndReached = false;
        try {
            listView.removeFooterView(footerView);
        } catch(Exception e) {
        }
        footerView = LayoutInflater.from(this).inflate(R.layout.common_list_footer_top_progress, null);
        listView.addFooterView(footerView);
    }

    private void setupRefresh() {
        swipeRefresh.setOnRefreshListener(new RefreshListener());
    }


    private void loadMore() {
        // false makes the callbacks continue from nextCursor instead of clearing the list.
        HistoryLoaderCallbacks callbacks = new HistoryLoaderCallbacks(false);
        getLoaderManager().restartLoader(52, null, callbacks);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_histories);
        user = (User) getIntent().getSerializableExtra("user");
        session = new UserSession();
        // The short-circuit reads the current user only when a token exists; user.id requires the
        // "user" extra to be present.
        isOwner = session.hasToken() && user.id.equals(UserSession.getCurrentUser().id);


        // user.image is replaced by the extra, which is null unless createIntent got isMyPage; an
        // owner then falls back to the session image.
        user.image = getIntent().getParcelableExtra("profileImage");
        if (user.image == null && isOwner) {
            user.image = UserSession.getCurrentUser().image;
        }

        findViewById(R.id.allDelete).setVisibility(!isOwner ? View.INVISIBLE : View.VISIBLE);
        listView = findViewById(R.id.listView);
        swipeRefresh = findViewById(R.id.swipeLayout);
        listView.setDivider(null);
        // Both need listView and swipeRefresh from the lines above, and loadHistories needs the
        // adapter that initViews creates.
        setupRefresh();
        initViews();

        loadHistories(true);
    }

    private void deleteAllHistories() {
        final ProgressDialog dialog = ProgressDialogs.createProgressDialog(this, null, false);
        dialog.show();

        // Its own id 53 keeps it from replacing a history load on id 52.
        getLoaderManager().restartLoader(53, null, new LoaderManager.LoaderCallbacks<DeleteBoardMessageLoader.Result>() {
            @Override
            public Loader<DeleteBoardMessageLoader.Result> onCreateLoader(int id, Bundle args) {
                DeleteBoardMessageLoader loader = new DeleteBoardMessageLoader(getApplicationContext());
                loader.forceLoad();
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<DeleteBoardMessageLoader.Result> loader, DeleteBoardMessageLoader.Result result) {
                dialog.dismiss();
                if (!result.result) {
                    ErrorDialogBuilder.createNetworkErrorDialog(BoardMessageHistoryActivity.this, null).show();
                    return;
                }
                // Success resets the cursor and the rows so the next refresh starts from scratch,
                // and shows the zero-match text.
                nextCursor = null;
                adapter.clear();
                adapter.notifyDataSetChanged();
                showEmptyOrError(false);
                new ErrorDialogBuilder(BoardMessageHistoryActivity.this,
                        getString(R.string.board_histories_delete_complete), null).show();
            }

            @Override
            public void onLoaderReset(Loader loader) {

            }
        });
    }
    /**
     * Hides, then dismisses with any exception ignored, and clears the field so showProgress
     * always creates a new dialog.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
            progressDialog = null;
        }
    }

    public void showProgress(BoardMessageHistoryActivity context) {
        // Any earlier dialog is closed first, so progressDialog tracks at most one.
        this.dismissProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.progress_dialog_updating_now));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }




    /**
     * Non-owners return at once; for owners the deletion runs only after the first dialog and then
     * the reminder dialog are both confirmed.
     */
    public void onClickAllDeleteBtn(View view) {
        if (!isOwner) {
            return;
        }
        ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(this,
                getString(R.string.board_histories_delete_title),
                getString(R.string.board_histories_delete_body),
                getString(R.string.board_histories_delete_positive),
                getString(R.string.dialog_common_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ConfirmDialogBuilder remindDialog = new ConfirmDialogBuilder(BoardMessageHistoryActivity.this,
                        getString(R.string.board_histories_delete_remind_title),
                        getString(R.string.board_histories_delete_remind_body),
                        getString(R.string.board_histories_delete_positive),
                        getString(R.string.dialog_common_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllHistories();
                    }
                }, null);
                remindDialog.show();
            }
        }, null);
        dialog.show();
    }

    public void onClickBackBtn(View view) {
        this.finish();
    }
}

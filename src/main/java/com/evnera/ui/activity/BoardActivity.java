/*
 * Shows a paged feed of board messages filtered by the header's prefecture, area and gender. A
 * signed-in user can post a message, send a wink, mail a poster or call one. Each network call
 * runs on a LoaderManager loader: a callbacks object builds the loader with its parameters, forces
 * it to load when it is created, and on finish either updates the adapter or shows a dialog. The
 * first page and later pages share loader id 1, so restarting one replaces any running request for
 * the other. The loading and endReached flags, set by the scroll listener and the footer helpers,
 * keep paging and full reloads apart. A post must pass a length limit, a five-minute gap stored in
 * shared preferences and an area choice before it is sent, and a successful post reloads the
 * board.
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
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnera.R;
import com.evnera.a.loader.BoardMessageLoader;
import com.evnera.a.loader.BoardMessagesLoader;
import com.evnera.a.loader.SendWinkLoader;
import com.evnera.a.loader.TemplateBoardMessageLoader;
import com.evnera.a.task.SendPushTask;
import com.evnera.ads.CallDialogHelper;
import com.evnera.ads.UserSession;
import com.evnera.data.model.AccessRestriction;
import com.evnera.data.model.Area;
import com.evnera.data.model.FeedItem;
import com.evnera.data.model.Prefecture;
import com.evnera.data.model.User;
import com.evnera.data.type.CallPhoneType;
import com.evnera.ui.adapter.BoardAdapter;
import com.evnera.ui.activity.mail.MailDetailActivity;
import com.evnera.ui.dialog.BoardMessageListDialog;
import com.evnera.ui.dialog.OkCancelDialogBuilder;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.HelpDialogUtil;
import com.evnera.ui.dialog.PrefectureAreaDialog;
import com.evnera.ui.dialog.SendBoardMessageDialog;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.app.ProgressDialogs;
import com.evnera.util.date.DateUtil;

import java.util.Date;
import java.util.List;

public class BoardActivity extends TopTabHeaderActivity implements BoardAdapter.OnBoardActionListener {

    /**
     * Key names returned by getPrefectureIdKey and getAreaIdKey for the superclass to use.
     */
    private static final String LAST_SELECTED_PREFECTURE_ID_KEY = "top_act_last_search_prefecture_id";
    private static final String LAST_SELECTED_AREA_ID_KEY = "top_act_last_search_area_id";



    /**
     * loading is true from the moment the scroll listener asks for a page until that page's
     * callback ends. endReached becomes true once a page comes back with fewer than 10 messages,
     * and stays so until a full page brings back the footer.
     */
    boolean loading, endReached;

    private UserSession session;
    private CallDialogHelper actionHandler;
    private View errorArea;
    private TextView errorText, errorRetryText;

    /**
     * Held while the tutorial is on screen and cleared on dismiss, so repeated onResume calls do
     * not stack a second copy.
     */
    private AlertDialog tutorialDialog = null;

    /**
     * Inflated anew on every showFooterProgress. Exceptions from removing it are ignored, so
     * either footer helper can be called whether or not a footer is attached.
     */
    private View footerView;

    /**
     * Removes the progress footer and sets endReached, so the scroll listener stops asking for
     * pages.
     */
    private void removeFooter() {
        endReached = true;
        try {
            listView.removeFooterView(footerView);
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes any old footer before adding a fresh one so the list carries one at most. It clears
     * endReached so that reaching the bottom can request the next page again.
     */
    private void showFooterProgress() {
        endReached = false;
        try {
            listView.removeFooterView(footerView);
        } catch (Exception ignored) {
        }
        footerView = LayoutInflater.from(this).inflate(R.layout.common_list_footer_top_progress, null);
        listView.addFooterView(footerView);
    }

    private void setupRefresh() {
        // Pulling down runs loadBoard(false), which shows the layout's own spinner instead of the
        // progress dialog.
        swipeRefreshLayout.setOnRefreshListener(new RefreshListener());
    }

    private void loadNextPage() {
        AccessRestriction restriction = headerLayout.getSelectedSearchFilterItems();
        Long prefectureId = restriction.prefecture != null ? restriction.prefecture.id : null;
        Long areaId = restriction.area != null ? restriction.area.id : null;
        // The offset counts only board messages already held and skips ad rows, so the server is
        // asked for the messages after them. With 20 messages and 3 ads in the adapter the offset
        // is 20, not 23.
        Integer offset = 0;

        if (!boardAdapter.isEmpty())
            for (int i = 0; i < boardAdapter.getCount(); i++) {
                FeedItem item = (FeedItem) boardAdapter.getItem(i);
                if (item.type == FeedItem.FeedItemType.TYPE_BOARD_MESSAGE) {
                    offset++;
                }
            }
        // Same filter, status string and page size of 10 as loadBoard, differing only in the
        // offset.
        NextPageLoaderCallbacks loaderCallbacks = new NextPageLoaderCallbacks(prefectureId, areaId, restriction.gender, "120", 10, offset);
        // Loader id 1 is shared with loadBoard, so restartLoader drops whatever that id was
        // running and starts this request.
        getLoaderManager().restartLoader(1, null, loaderCallbacks);
    }

    private void sendBoardMessage(Area area, String message) {

        // The tutorial passes the current user's area, which can be null; then nothing is sent.
        if (area == null) return;

        // The prefecture comes from the area itself rather than the header filter, so the post
        // goes to the area picked in the dialog.
        Long prefectureId = area.prefectureId;
        Long areaId = area.id;

        PostMessageLoaderCallbacks loaderCallbacks = new PostMessageLoaderCallbacks(prefectureId, areaId, message);
        // initLoader reuses a loader that still exists under id 2, which is why onPostLoaded
        // destroys it once the result arrives.
        getLoaderManager().initLoader(2, null, loaderCallbacks);

    }

    private void sendWink(Long userId) {

        // The spinner stays up until onWinkLoaded dismisses it, on success or on failure.
        ProgressDialogs.showMessageDialog(this, this.getString(R.string.progress_dialog_updating_now));
        WinkLoaderCallbacks loaderCallbacks = new WinkLoaderCallbacks(userId);
        getLoaderManager().restartLoader(5, null, loaderCallbacks);

    }

    private void postBoardMessage(final String message) {
        // Empty messages and messages over 88 characters are dropped with no feedback; exactly 88
        // characters is accepted.
        if (TextUtils.isEmpty(message)) return;
        if (message.length() > 88) return;

        Date lastPostDate = getLastPostTime();
        // With no saved time the user has never posted, so the gap check is skipped. If
        // minutesBetween reports 3, then 3 < 5 and the interval dialog is shown; 5 or more lets
        // the post through.
        if (lastPostDate != null) {
            final long interval = 5;
            long span = DateUtil.minutesBetween(lastPostDate, new Date());
            if (span < interval) {
                String title = getString(R.string.top_post_alert_title_interval, (int) interval);
                String body = getString(R.string.top_post_alert_message_interval);
                new ErrorDialogBuilder(this, title, body, null).show();
                return;
            }
        }
        AccessRestriction filter = headerLayout.getSelectedSearchFilterItems();
        // With no area chosen in the header, the user picks a prefecture and area first, and
        // cancelling posts nothing. With an area already chosen, the message goes straight to it.
        if (filter.area == null) {
            String title = getString(R.string.dialog_pa_select_post_area);
            PrefectureAreaDialog dialog = new PrefectureAreaDialog(title, this, false, filter.prefecture, filter.area, new PrefectureAreaDialog.SelectionListener() {
                @Override
                public void onCancelled() {
                }

                @Override
                public void onConfirmed(Prefecture prefecture, Area area) {
                    sendBoardMessage(area, message);

                }
            });
            dialog.show();
        } else {
            sendBoardMessage(filter.area, message);
        }
    }

    /**
     * Lists the template sentences; a chosen one goes through postBoardMessage, with all its
     * checks.
     */
    private void showTopPostMessages(final List<String> list) {
        new BoardMessageListDialog(this, list, new BoardMessageListDialog.BoardMessageSelectListener() {

            @Override
            public void onItemSelected(String selectedMessage) {
                postBoardMessage(selectedMessage);
            }
        }).show();
    }

    /**
     * Does nothing while a page load is in progress, but ends a pull's spinner. This includes the
     * reload after a successful post.
     */
    private void loadBoard(boolean shouldShowProgressDialog) {
        if (loading) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // A missing prefecture or area in the filter is passed on as null.
        AccessRestriction restriction = headerLayout.getSelectedSearchFilterItems();
        Long prefectureId = restriction.prefecture != null ? restriction.prefecture.id : null;
        Long areaId = restriction.area != null ? restriction.area.id : null;
        // The dialog or the swipe spinner, whichever is used, is cleared in onBoardLoaded.
        if (shouldShowProgressDialog) {
            showProgressDialog(this);
        } else {
            swipeRefreshLayout.setRefreshing(true);
        }
        // Offset is always 0 because the result replaces the adapter's content instead of being
        // appended.
        BoardLoaderCallbacks loaderCallbacks = new BoardLoaderCallbacks(prefectureId, areaId, restriction.gender, "120", 10, 0);
        getLoaderManager().restartLoader(1, null, loaderCallbacks);
    }


    /**
     * Left empty; loading starts from onCreate, onFilterChanged and the refresh and retry actions
     * instead.
     */
    @Override
    protected void loadContent() {

    }

    private void setErrorAreaVisibility(int visibility) {
        errorArea.setVisibility(visibility);
    }

    /**
     * hasError true shows the connection error with its retry link. false shows the no-match text
     * and hides the link with INVISIBLE, which keeps its space in the layout.
     */
    private void showErrorText(boolean hasError) {
        setErrorAreaVisibility(View.VISIBLE);
        if (hasError) {
            errorRetryText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.board_connection_error);
        } else {
            errorRetryText.setVisibility(View.INVISIBLE);
            errorText.setText(R.string.board_user_zero_match);
        }
    }

    /**
     * Sends a wink to one user on loader id 5. On success it pushes the wink text to that user and
     * records them as liked in the adapter.
     */
    private class WinkLoaderCallbacks implements LoaderManager.LoaderCallbacks<SendWinkLoader.Result> {
        private SendWinkLoader winkLoader;
        private Long targetUserId;

        public WinkLoaderCallbacks(Long userId) {
            // The loader is built here with the user id, and onCreateLoader forces it and returns
            // it, so each wink needs a new callbacks object.
            winkLoader = new SendWinkLoader(getApplicationContext(), userId);
            targetUserId = userId;
        }

        @Override
        public Loader<SendWinkLoader.Result> onCreateLoader(int loaderId, Bundle param) {
            winkLoader.forceLoad();
            return winkLoader;
        }

        @Override
        public void onLoadFinished(Loader<SendWinkLoader.Result> loader, SendWinkLoader.Result result) {
            onWinkLoaded(loader, result);
        }

        public void onWinkLoaded(Loader<SendWinkLoader.Result> loader, SendWinkLoader.Result result) {
            // Releases id 5 before handling the result; the next wink restarts it with a new
            // loader.
            getLoaderManager().destroyLoader(5);
            ProgressDialogs.dismissMessageDialog();
            if (!result.success) {
                new ErrorDialogBuilder(
                        BoardActivity.this,
                        getString(R.string.user_alert_title_failure),
                        getString(R.string.user_wink_alert_failure),
                        null
                ).show();

                return;
            }

            // The push carries the text returned with the wink and is addressed to the stored
            // target id.
            new SendPushTask(BoardActivity.this, result.wink.text, targetUserId, null).execute(new Long[0]);

            // Recorded in the adapter and then redrawn, so the list rows can reflect the like.
            boardAdapter.addLikedUser(targetUserId);
            boardAdapter.notifyDataSetChanged();

        }

        @Override
        public void onLoaderReset(Loader<SendWinkLoader.Result> loader) {
        }
    }

    /**
     * Posts one message to a prefecture and area on loader id 2.
     */
    private class PostMessageLoaderCallbacks implements LoaderManager.LoaderCallbacks<BoardMessageLoader.SendResult> {
        private BoardMessageLoader postLoader;

        public PostMessageLoaderCallbacks(Long prefectureId, Long areaId, String message) {
            postLoader = new BoardMessageLoader(getApplicationContext(), prefectureId, areaId, message);
        }

        @Override
        public Loader<BoardMessageLoader.SendResult> onCreateLoader(int loaderId, Bundle param) {
            postLoader.forceLoad();
            return postLoader;
        }

        @Override
        public void onLoadFinished(Loader<BoardMessageLoader.SendResult> loader, BoardMessageLoader.SendResult result) {
            onPostLoaded(loader, result);
        }

        public void onPostLoaded(Loader<BoardMessageLoader.SendResult> loader, BoardMessageLoader.SendResult result) {
            // Destroying id 2 first lets the next sendBoardMessage create a new loader for the new
            // message through initLoader.
            getLoaderManager().destroyLoader(2);
            if (!result.success) {

                String title = getString(R.string.top_post_failure_title);
                String message = getString(R.string.top_post_failure_message);
                new ErrorDialogBuilder(BoardActivity.this, title, message, null).show();
                return;
            }
            // Stores the current time as the last post time. That time drives the 5-minute
            // interval and stops the tutorial dialog.
            saveLastPostTime();
            Toast.makeText(BoardActivity.this, R.string.dialog_send_board_message_complete_message, Toast.LENGTH_LONG).show();
            // Reloads the first page behind the dialog. If a paged load is running, loadBoard
            // returns at once and the new post shows only on a later reload.
            loadBoard(true);

        }

        @Override
        public void onLoaderReset(Loader<BoardMessageLoader.SendResult> loader) {
        }
    }

    /**
     * Fetches the first page on loader id 1 and replaces the adapter's rows with it.
     */
    private class BoardLoaderCallbacks implements LoaderManager.LoaderCallbacks<BoardMessagesLoader.Result> {
        private BoardMessagesLoader boardLoader;

        public BoardLoaderCallbacks(Long prefectureId, Long areaId, Integer genderType, String statuses, Integer limit, Integer offset) {
            boardLoader = new BoardMessagesLoader(getApplicationContext(), prefectureId, areaId, genderType, statuses, limit, offset);
        }

        @Override
        public Loader<BoardMessagesLoader.Result> onCreateLoader(int loaderId, Bundle param) {
            boardLoader.forceLoad();
            return boardLoader;
        }

        @Override
        public void onLoadFinished(Loader<BoardMessagesLoader.Result> loader, BoardMessagesLoader.Result result) {
            onBoardLoaded(loader, result);
        }

        public void onBoardLoaded(Loader<BoardMessagesLoader.Result> loader, BoardMessagesLoader.Result result) {
            // Both loading indicators and the inline error are cleared before the result is
            // examined.
            dismissProgressDialog();
            setErrorAreaVisibility(View.GONE);

            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);

            }
            // On failure the old rows stay in place; the inline error with its retry link appears
            // only when there is nothing to show.
            if (!result.success) {
                ErrorDialogBuilder.createNetworkErrorDialog(BoardActivity.this, null).show();
                if (boardAdapter.isEmpty()) {
                    showErrorText(true);
                }
                return;
            }
            boardAdapter.clear();
            boardAdapter.addAll(result.boardMessages);

            // With ads on, a non-empty page gets one ad at index 1 and one at the end. Ten
            // messages become 12 rows: message, ad, nine messages, ad. A single message gives
            // message, ad, ad.
            if (!boardAdapter.isEmpty() && !CustomApplication.isAdsRemoved()) {
                boardAdapter.insert(FeedItem.createAd(), 1);
                // Add new ad
                boardAdapter.add(FeedItem.createAd());
            }

            // Zero messages shows the no-match text without the retry link.
            if (result.boardMessages.size() == 0) {
                showErrorText(false);
            }
            // A page shorter than the page size of 10 means the end, so the footer is removed and
            // endReached is set. A full page puts the progress footer back so scrolling can fetch
            // more.
            if (result.boardMessages.size() < 10) {
                removeFooter();
            } else {
                showFooterProgress();
            }

            boardAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<BoardMessagesLoader.Result> loader) {
            // Nothing to do
        }
    }

    /**
     * Fetches a later page on loader id 1 and appends it to the adapter.
     */
    private class NextPageLoaderCallbacks implements LoaderManager.LoaderCallbacks<BoardMessagesLoader.Result> {
        private BoardMessagesLoader pageLoader;

        public NextPageLoaderCallbacks(Long prefectureId, Long areaId, Integer genderType, String statuses, Integer limit, Integer offset) {
            pageLoader = new BoardMessagesLoader(getApplicationContext(), prefectureId, areaId, genderType, statuses, limit, offset);
        }

        @Override
        public Loader<BoardMessagesLoader.Result> onCreateLoader(int loaderId, Bundle param) {
            pageLoader.forceLoad();
            return pageLoader;
        }

        @Override
        public void onLoadFinished(Loader<BoardMessagesLoader.Result> loader, BoardMessagesLoader.Result result) {
            onPageLoaded(loader, result);
        }

        @Override
        public void onLoaderReset(Loader<BoardMessagesLoader.Result> loader) {
            // Nothing to do
        }

        private void resetLoading() {
            loading = false;
        }

        public void onPageLoaded(Loader<BoardMessagesLoader.Result> loader, BoardMessagesLoader.Result result) {
            // On failure only loading is reset and endReached is untouched, so reaching the bottom
            // again retries the same offset.
            if (!result.success) {
                resetLoading();
                ErrorDialogBuilder.createNetworkErrorDialog(BoardActivity.this, null).show();
                return;
            }

            if (result.boardMessages.size() < 10) {
                removeFooter();
            }
            // The ad is appended to the fetched list before it is added, so each page ends with
            // one ad, even when the page is empty.
            if (!CustomApplication.isAdsRemoved()) {
                result.boardMessages.add(FeedItem.createAd());
            }
            boardAdapter.addAll(result.boardMessages);
            boardAdapter.notifyDataSetChanged();
            // Reads the first visible row and its pixel offset after the data change and sets them
            // back, so the list keeps the user's place.
            int index = listView.getFirstVisiblePosition();
            int top = listView.getChildAt(0).getTop();
            listView.setSelectionFromTop(index, top);
            // Cleared only once the rows are added and the position restored, so no second page is
            // requested in between.
            resetLoading();
        }

    }

    private class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires when the last visible row reaches the end of the list, nothing is loading and
            // the end is not reached. With 8 rows visible from row 15 out of 23, 15 + 8 = 23 ≥ 23,
            // so a page is requested.
            if (totalItemCount > 0
                    && (firstVisibleItem + visibleItemCount >= totalItemCount)
                    && !loading && !endReached
                    ) {
                // Skipped during a pull-to-refresh so a page fetch does not replace the refresh
                // running on loader id 1.
                if (swipeRefreshLayout.isRefreshing()) return;
                // Set before loadNextPage so further scroll callbacks are ignored until
                // onPageLoaded clears it.
                loading = true;
                loadNextPage();
            }
        }
    }

    private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            loadBoard(false);
        }
    }

    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ProgressDialog progressDialog;

    private BoardAdapter boardAdapter;

    private void initViews() {
        boardAdapter = new BoardAdapter(this, 0);
        boardAdapter.setOnBoardActionListener(this);
        boardAdapter.addAll(new FeedItem[0]);
        listView.setOnScrollListener(new ScrollListener());
        listView.setAdapter(boardAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("rawtypes")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clicks on an empty list are ignored.
                if (boardAdapter.isEmpty()) return;

                ListView list = (ListView) parent;
                FeedItem item = (FeedItem) list.getItemAtPosition(position);
                // The footer row yields a null item, and ad rows fail the type check, so only
                // board messages open a profile.
                if (item == null) return;

                if (item.type != FeedItem.FeedItemType.TYPE_BOARD_MESSAGE) return;

                // Opens the poster's profile for the message's user.
                Intent intent = UserActivity.createIntent(getApplicationContext(), item.user);
                startActivity(intent);
            }
        });

        errorArea = findViewById(R.id.activity_board_error_area);
        errorText = findViewById(R.id.activity_board_error_text);
        errorRetryText = findViewById(R.id.activity_board_error_retry);
        // Retry reloads the first page behind the progress dialog.
        errorRetryText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadBoard(true);
            }
        });
    }

    @Override
    public void onBoardAction(final BoardAdapter.BoardAction action, final User targetUser) {

        // Any action without a session token reloads the tab and does nothing else.
        if (!session.hasToken()) {
            reloadTab();
            return;
        }

        switch (action) {

            case MAIL: {
                Intent intent = MailDetailActivity.createIntent(this, targetUser, false);
                startActivity(intent);
                break;
            }
            case LIKE: {
                // The wink flow continues in WinkLoaderCallbacks.
                sendWink(targetUser.id);
                break;
            }
            case CALL_PHONE: {
                // Voice and video calls both go through actionHandler.checkPurchaseAndStartCall
                // with the top tab and the target user, differing only in the call type.
                actionHandler.checkPurchaseAndStartCall(getTopTab(), targetUser, CallPhoneType.CALL_PHONE_TYPE_VOICE);
                break;
            }
            case VIDEO_CALL: {
                actionHandler.checkPurchaseAndStartCall(getTopTab(), targetUser, CallPhoneType.CALL_PHONE_TYPE_VIDEO);
                break;
            }
        }
    }

    /**
     * Closes any dialog already held so that only one exists, then shows a spinner with the
     * updating message.
     */
    public void showProgressDialog(BoardActivity fragmentActivity) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(fragmentActivity);
        progressDialog.setMessage(fragmentActivity.getString(R.string.progress_dialog_updating_now));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_board);

        // Views and helpers are set before setupRefresh and initViews, which use them.
        listView = findViewById(R.id.listView);
        swipeRefreshLayout = findViewById(R.id.swipeLayout);
        session = new UserSession();
        actionHandler = new CallDialogHelper();

        listView.setDivider(null);

        setupRefresh();
        initViews();
        setupHeader();
        // Runs after setupHeader because it reads the selected filter from headerLayout.
        loadBoard(true);

    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity is torn down so the dialog is not left tied to a finished
        // window.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected String getAreaIdKey() {
        return LAST_SELECTED_AREA_ID_KEY;
    }

    @Override
    protected String getPrefectureIdKey() {
        return LAST_SELECTED_PREFECTURE_ID_KEY;
    }

    /**
     * Any filter change reloads the first page behind the dialog, starting from offset 0.
     */
    @Override
    protected void onFilterChanged() {
        loadBoard(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so actionHandler can carry on a call flow that asked for permissions.
        actionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A page request that was in flight when the activity paused is restarted: its loader is
        // dropped and loadNextPage issues it again with a recounted offset, while loading stays
        // true.
        if (loading) {
            getLoaderManager().destroyLoader(1);
            loadNextPage();
        }

        // A pull-to-refresh still spinning is restarted through loadBoard(false); if loading is
        // also true, loadBoard stops the spinner and returns instead.
        if (swipeRefreshLayout.isRefreshing()) {
            getLoaderManager().destroyLoader(1);
            loadBoard(false);
        }

        // The help dialog uses two preference keys, passed to HelpDialogUtil both to decide
        // whether to show it and when it is shown.
        if (HelpDialogUtil.shouldShowHelp(this, "top_no_display_help_dialog", "top_display_help_dialog_time")) {

            HelpDialogUtil.showHelpDialog(this, R.string.top_help_dialog_title, R.string.top_help_dialog_body, "top_no_display_help_dialog",
                    "top_display_help_dialog_time");
        }
        // Redraws the rows on every resume.
        if (boardAdapter != null)
            boardAdapter.notifyDataSetChanged();

        // The tutorial is offered only to signed-in users who have no saved post time.
        if (!session.hasToken()) {
            return;
        }

        Date lastPostDate = getLastPostTime();
        if (lastPostDate == null) {
            showTutorialDialog();

        }

    }

    private void showTutorialDialog() {
        // The field guard keeps one tutorial dialog at a time.
        if (tutorialDialog == null) {
            String title = getString(R.string.dialog_board_message_tutorial_title);
            String body = getString(R.string.dialog_board_message_tutorial_message);
            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming posts a fixed tutorial message to the current user's own area,
                    // which bypasses postBoardMessage's length, interval and area checks;
                    // sendBoardMessage drops it when that area is null.
                    Area area = UserSession.getCurrentUser().area;
                    String message = getString(R.string.dialog_board_message_tutorial_send_message);
                    sendBoardMessage(area, message);

                }
            };
            tutorialDialog = new OkCancelDialogBuilder(this, title, body, l, null).show();
            tutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Cleared so the next resume without a saved post time can show the tutorial
                    // again.
                    tutorialDialog = null;

                }
            });
        }
    }

    public void dismissProgressDialog() {
        // Does nothing unless a dialog is showing. After hide and dismiss, with exceptions from
        // dismiss ignored, the field is nulled so showProgressDialog builds a new dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
    }

    public void saveLastPostTime() {
        // File and key must match getLastPostTime. commit writes synchronously, so the time is
        // stored before the toast and the reload.
        SharedPreferences sharedPreferences = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("last_post_doard_message_date", new Date().getTime());
        editor.commit();
    }

    public Date getLastPostTime() {
        SharedPreferences sharedPreferences = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        // 0, the default for a missing key, means the user has never posted and is returned as
        // null. Callers read null as no interval limit and as the cue for the tutorial.
        Long time = sharedPreferences.getLong("last_post_doard_message_date", 0);
        if (time == 0) return null;
        return new Date(time);
    }

    /**
     * Without a token it reloads the tab. Otherwise it asks for confirmation and then posts a
     * fixed message through postBoardMessage, so the length, interval and area checks apply.
     */
    public void onClickLetsCallBtn(View view) {
        if (!session.hasToken()) {
            reloadTab();
            return;
        }

        String title = getString(R.string.top_dialog_lets_call_title);
        String body = getString(R.string.top_dialog_lets_call_body);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String msg = getString(R.string.top_dialog_lets_call_message);
                postBoardMessage(msg);
            }
        };
        android.app.AlertDialog dialog = new OkCancelDialogBuilder(this, title, body, l, null).create();
        dialog.show();
    }

    /**
     * The dialog's neutral button fetches template sentences on loader id 30 behind a download
     * dialog; its send button posts typed text through postBoardMessage.
     */
    public void onClickPostBtn(View view) {
        if (!session.hasToken()) {
            reloadTab();
            return;
        }
        SendBoardMessageDialog dialog = new SendBoardMessageDialog(this, new SendBoardMessageDialog.SendBoardMessageListener() {

            @Override
            public void onNeutral() {
                ProgressDialogs.showDownloadDialog(BoardActivity.this);
                getLoaderManager().initLoader(30, null, new TemplateLoaderCallbacks());
            }

            @Override
            public void onSend(String message) {
                postBoardMessage(message);

            }
        });
        dialog.create().show();
    }

    /**
     * Loads template sentences and lists them for the user to pick one to post.
     */
    private class TemplateLoaderCallbacks implements LoaderManager.LoaderCallbacks<TemplateBoardMessageLoader.TemplateBoardMessageResult> {
        @Override
        public Loader<TemplateBoardMessageLoader.TemplateBoardMessageResult> onCreateLoader(int loaderId, Bundle param) {
            TemplateBoardMessageLoader loader = new TemplateBoardMessageLoader(BoardActivity.this);
            loader.forceLoad();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<TemplateBoardMessageLoader.TemplateBoardMessageResult> loader, TemplateBoardMessageLoader.TemplateBoardMessageResult result) {
            onTemplatesLoaded(loader, result);
        }

        @Override
        public void onLoaderReset(Loader<TemplateBoardMessageLoader.TemplateBoardMessageResult> loader) {

        }

        public void onTemplatesLoaded(Loader<TemplateBoardMessageLoader.TemplateBoardMessageResult> loader, TemplateBoardMessageLoader.TemplateBoardMessageResult result) {
            // The download dialog closes whatever the outcome; a failed fetch ends silently with
            // no list shown.
            ProgressDialogs.dismissDownloadDialog();
            if (!result.success) {
                return;
            }
            showTopPostMessages(result.sentences);
        }
    }
}

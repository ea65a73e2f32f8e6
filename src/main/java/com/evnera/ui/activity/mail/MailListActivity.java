/*
 * Shows the signed-in user's conversations from MessageDao ten at a time, and fills each page with
 * user profiles fetched by a UserListLoader. onCreate loads the first page, a swipe refresh
 * reloads it, and ScrollListener asks for the next page at offset adapter.getCount() once the last
 * row is visible. isLoading and isEndOfList gate that paging: markListEnd sets the end flag and
 * drops the progress footer, showFooterProgress clears the flag and adds the footer back, and
 * resetLoading ends each request. cachedUsers keeps fetched profiles across pages, so later pages
 * only request ids that are not cached yet.
 */
package com.evnera.ui.activity.mail;

import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnera.R;
import com.evnera.a.loader.UserListLoader;
import com.evnera.data.model.Mail;
import com.evnera.data.model.User;
import com.evnera.data.type.ImageSize;
import com.evnera.db2.MessageDao;
import com.evnera.model.conversation.ConversationSummary;
import com.evnera.ads.AdMediation;
import com.evnera.ads.UserSession;
import com.evnera.ui.activity.TabChildActivity;
import com.evnera.ui.adapter.MailListAdapter;
import com.evnera.ui.dialog.OkCancelDialogBuilder;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.HelpDialogUtil;
import com.evnera.util.app.ProgressDialogs;
import com.evnera.util.date.MailUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mail tab screen that lists conversations from the local message store in pages of ten. User
 * profiles are fetched through a loader and kept in cachedUsers, keyed by user id.
 */
public class MailListActivity extends TabChildActivity {
    /**
     * Holds the profiles already fetched, keyed by user id. loadMails leaves these ids out of each
     * loader request and fills Mail.user from this map. Users who are leaving are never added.
     */
    private HashMap<Long, User> cachedUsers = new HashMap<>();
    private MailListAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout swipeLayout;
    private View emptyView;
    /**
     * This is the progress row kept under the list while more pages may exist. It is null until
     * the first full page arrives.
     */
    private View footerView;
    private MessageDao mailDao;

    /**
     * Set once a page comes back short or empty. While it is set, ScrollListener requests no
     * further pages, until showFooterProgress clears it again.
     */
    boolean isEndOfList;
    /**
     * ScrollListener sets this before asking for a next page. resetLoading clears it at the end of
     * either the empty-page path or the loader result. A swipe refresh is turned away while it is
     * set.
     */
    boolean isLoading;

    @Override
    protected void loadContent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_list);
        mailDao = new MessageDao(this);

        emptyView = findViewById(R.id.emptyView);
        listView = findViewById(R.id.listView);

        swipeLayout = findViewById(R.id.swipeLayout);
        // A swipe during a page load only stops the spinner. Otherwise the profile cache is
        // dropped, so every user on the first page is fetched again, and the list reloads from
        // offset 0.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isLoading) {
                    swipeLayout.setRefreshing(false);
                    return;
                }

                cachedUsers.clear();
                loadMails(10, 0);
            }
        });

        adapter = new MailListAdapter(this, 0);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setOnScrollListener(new ScrollListener());
        listView.setOnItemClickListener(new ItemClickListener());

        LayoutInflater layoutInflater = null;
        int adLayoutId;
        // The chosen ad network only decides which banner layout is inflated into ad_container.
        // Both branches use the activity's own inflater.
        if (AdMediation.chooseBannerNetwork() == AdMediation.AdNetwork.I_MOBILE) {
            layoutInflater = getLayoutInflater();
            adLayoutId = R.layout.ad_banner_imobile;

        } else {
            layoutInflater = getLayoutInflater();
            adLayoutId = R.layout.ad_banner_nend;
        }
        //広告読み込み
        ViewGroup adContainer = findViewById(R.id.ad_container);
        View adLayout = layoutInflater.inflate(adLayoutId, null);
        adContainer.addView(adLayout);

        // The first page uses offset 0 while no refresh is running, so loadMails shows the
        // blocking progress dialog.
        loadMails(10, 0);

        SharedPreferences pref = getSharedPreferences("postme_pref", MODE_PRIVATE);
        // At most one prompt appears per creation. The help dialog shows when HelpDialogUtil
        // allows it; otherwise the one-time offer to sort by unread shows. Its shown flag is
        // written straight away, so the offer appears only once whether the user accepts or
        // cancels.
        if (HelpDialogUtil.shouldShowHelp(this, "mail_list_no_display_help_dialog", "mail_list_display_help_dialog_time")) {
            HelpDialogUtil.showHelpDialog(this,
                    R.string.mail_list_help_dialog_title,
                    R.string.mail_list_help_dialog_body,
                    "mail_list_no_display_help_dialog",
                    "mail_list_display_help_dialog_time");
        } else {
            boolean isShown = pref.getBoolean("is_shown_order_by_unread_dialog", false);
            if (isShown == false) {
                String title = getString(R.string.mail_list_order_by_unread_dialog_title);
                String message = getString(R.string.mail_list_order_by_unread_dialog_message);
                new OkCancelDialogBuilder(MailListActivity.this, title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MailUtil.setOrderByUnread(MailListActivity.this, true);
                    }
                }, null)
                        .show();

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("is_shown_order_by_unread_dialog", true);
                editor.commit();
            }
        }
    }

    /**
     * Requests the next page when the last row comes into view. For example, with 10 rows plus the
     * footer, totalItemCount is 11. Once firstVisibleItem 4 plus visibleItemCount 7 reaches 11, it
     * calls loadMails(10, 10), because adapter.getCount() counts only the 10 mail rows.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // A refresh is reloading from offset 0, so no next page is requested while it runs.
            if (swipeLayout.isRefreshing()) {
                return;
            }

            boolean shouldFetchMore =
                    (totalItemCount > 0)
                            && ((firstVisibleItem + visibleItemCount) >= totalItemCount);
            if (shouldFetchMore && !isLoading && !isEndOfList) {
                // The flag is set before the call so that later onScroll callbacks in the same
                // fling do not start a second request.
                isLoading = true;
                loadMails(10, adapter.getCount());
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter.isEmpty()) {
                return;
            }
            // The progress footer has no item.
            Mail mail = (Mail) parent.getItemAtPosition(position);
            if (mail != null) {
                User user = mail.user;

                // The detail screen opens first. The read state is then changed in the store and
                // on the in-memory Mail, so the row redraws without its unread mark and without a
                // reload.
                Intent intent = MailDetailActivity.createIntent(getApplicationContext(), user, false);
                startActivity(intent);

                mailDao.markReadForUser(mail.userId);
                mail.hasUnread = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads one page of conversations from MessageDao, fetches the missing profiles through a
     * loader, and builds the rows in the loader callback. Offset 0 means a full reload; the old
     * rows are cleared only when the result arrives, so they stay visible meanwhile. Any other
     * offset is the number of rows already in the adapter.
     */
    private void loadMails(final int limit, final int offset) {
        // The modal dialog is only for an initial load. A swipe refresh shows its own spinner, and
        // later pages use the footer.
        if (offset == 0 && !swipeLayout.isRefreshing()) {
            ProgressDialogs.showMessageDialog(MailListActivity.this, getString(R.string.progress_dialog_updating_now));
        }
        User user = UserSession.getCurrentUser();
        final ArrayList<ConversationSummary> conversations = mailDao.getConversations(user.id, limit, offset);
        // An empty page ends paging. On the first page it also empties the list, shows the empty
        // view and takes down both progress indicators.
        if (conversations.isEmpty()) {
            markListEnd();
            if (offset == 0) {
                adapter.clear();
                emptyView.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(false);
                ProgressDialogs.dismissMessageDialog();
            }

            resetLoading();
            return;
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // A page smaller than limit means the store has nothing more. For example, 7 of 10 ends
        // paging. A full page of exactly 10 keeps the footer, and if the next read is empty, the
        // empty branch above ends paging.
        final boolean lastPage = (conversations.size() < limit);
        // Only ids missing from cachedUsers go into the request. Rows for users already cached
        // take their profile from the map in the result handler.
        final ArrayList<Long> userIds = new ArrayList<>();

        for (ConversationSummary conv : conversations) {
            if (!cachedUsers.containsKey(conv.userId)) {
                userIds.add(conv.userId);
            }
        }

        // restartLoader replaces any loader registered under id 19 with one for this page's
        // missing ids.
        this.getLoaderManager().restartLoader(19, null, new LoaderManager.LoaderCallbacks<UserListLoader.UserListResult>() {
            @Override
            public Loader<UserListLoader.UserListResult> onCreateLoader(int i, Bundle bundle) {
                return new UserListLoader(
                        getApplicationContext(),
                        userIds, ImageSize.MEDIUM,
                        1);
            }

            @Override
            public void onLoadFinished(Loader<UserListLoader.UserListResult> loader, UserListLoader.UserListResult userListResult) {
                handleResult(loader, userListResult);
            }

            @Override
            public void onLoaderReset(Loader<UserListLoader.UserListResult> loader) {

            }

            public void handleResult(Loader<UserListLoader.UserListResult> loader, UserListLoader.UserListResult result) {
                // The loader is destroyed as soon as its result arrives, so the same result is not
                // delivered again.
                getLoaderManager().destroyLoader(19);

                // On failure no rows are added and the paging flags keep their values; only
                // isLoading is reset at the end. For a first page, the progress indicators come
                // down and the old rows stay.
                if (!result.success) {

                    ErrorDialogBuilder.createApiErrorDialog(MailListActivity.this, null).show();

                    if (offset == 0) {
                        swipeLayout.setRefreshing(false);
                        ProgressDialogs.dismissMessageDialog();
                    }
                } else {
                    // Clearing only now, after the profiles have arrived, swaps the old list for
                    // the new page in one step.
                    if (offset == 0) {
                        adapter.clear();
                        swipeLayout.setRefreshing(false);
                        ProgressDialogs.dismissMessageDialog();
                    }

                    for (User user : result.users) {
                        // A leaving user's conversations are marked deleted in the store, and the
                        // matching summary is removed from this page so no row is built for it.
                        // Only the first matching summary is removed.
                        if (user.isLeaving()) {
                            mailDao.markDeletedForUser(user.id);

                            ConversationSummary target = null;
                            for (ConversationSummary conv : conversations) {
                                if (user.id.equals(conv.userId)) {
                                    target = conv;
                                    break;
                                }
                            }
                            if (target != null) {
                                conversations.remove(target);
                            }
                        } else {
                            cachedUsers.put(user.id, user);
                        }
                    }

                    // Each remaining summary becomes one row, with its profile looked up in
                    // cachedUsers by user id.
                    for (ConversationSummary conv : conversations) {
                        Mail mail = new Mail(conv);
                        mail.user = cachedUsers.get(mail.userId);
                        adapter.add(mail);
                    }

                    // For later pages, the first visible row and its pixel offset are applied
                    // again, so appending rows keeps the scroll position.
                    if (offset != 0) {
                        int index = listView.getFirstVisiblePosition();
                        int y = listView.getChildAt(0).getTop();
                        listView.setSelectionFromTop(index, y);
                    }

                    // A short page ends paging and removes the footer. A full page puts the
                    // progress footer back so scrolling can reach it.
                    if (lastPage) {
                        markListEnd();
                    } else {
                        showFooterProgress();
                    }
                }

                resetLoading();
            }

        });
    }

    private void resetLoading() {
        isLoading = false;
    }

    /**
     * Any exception from removing the footer is ignored, so the end flag is set even when no
     * footer is attached.
     */
    private void markListEnd() {
        isEndOfList = true;
        try {
            listView.removeFooterView(footerView);
        } catch (Exception e) {
        }
    }

    /**
     * Removes any current footer before inflating a new one, so only one progress row is attached.
     * It also clears isEndOfList so scrolling can request the next page.
     */
    private void showFooterProgress() {
        isEndOfList = false;
        try {
            listView.removeFooterView(footerView);
        } catch (Exception e) {
        }
        footerView = LayoutInflater.from(this).inflate(R.layout.common_list_footer_top_progress, null);
        listView.addFooterView(footerView);
    }

    /**
     * Deletion happens only after the user confirms. The final position picks the row that was
     * pressed. The whole conversation with that user is marked deleted in the store, the row is
     * removed, and the empty view shows when no rows are left.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            // The progress footer has no item to delete.
            if (parent.getItemAtPosition(position) == null) {
                return false;
            }
            new OkCancelDialogBuilder(MailListActivity.this,
                    getString(R.string.mail_list_delete_dialog_title),
                    getString(R.string.mail_list_delete_dialog_body),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Mail mail = adapter.getItem(position);
                            mailDao.markDeletedForUser(mail.userId);

                            adapter.remove(adapter.getItem(position));
                            adapter.notifyDataSetChanged();

                            if (adapter.isEmpty()) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    }, null)
                    .show();
            // Returning true consumes the long press, so it is not also handled as an item click.
            return true;
        }
    };


    public void onClickBackBtn(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * After confirmation, marks every conversation read in the store and clears the unread mark on
     * each loaded row. With no rows loaded, confirming does nothing, not even the store update.
     */
    public void onClickAlreadyRead(View view) {
        new OkCancelDialogBuilder(this,
                null,
                getString(R.string.mail_list_all_already_read_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (adapter.isEmpty()) {
                            return;
                        }

                        mailDao.markAllAsRead();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            adapter.getItem(i).hasUnread = false;
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, null)
                .show();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // On return from another tab, only the newest conversation is read. If its user differs
        // from the first row's user, the list is stale: the rows and the profile cache are cleared
        // and the first page reloads. An empty adapter or an empty store leaves the list as it is.
        if (isTabChanged()) {
            if (adapter.isEmpty()) {
                return;
            }

            ArrayList<ConversationSummary> conversations = mailDao.getConversations(UserSession.getCurrentUser().id, 1, 0);
            if (conversations.isEmpty()) {
                return;
            }

            Mail mail = adapter.getItem(0);
            if (mail != null && !mail.userId.equals(conversations.get(0).userId)) {
                adapter.clear();
                cachedUsers.clear();
                adapter.notifyDataSetChanged();

                loadMails(10, 0);
            }
        }
    }
}

/*
 * Shows one conversation with another user, loaded from the local MessageDao store, and lets the
 * current user send star-costing text messages, send winks, fill the input from template
 * sentences, or start voice or video calls. onCreate reads the user from the intent, wires the
 * views, fills the list and registers a poll listener. Sending runs through loader 4, then
 * FetchMessagesTask stores the new messages and the list is reloaded from the store. Templates
 * come through loader 25, and winks through loader 5. The star count lives in UserSession and is
 * redrawn on resume and on "star_update" broadcasts, received only between onResume and onPause.
 */
package com.evnera.ui.activity.mail;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.a.loader.SendMessageLoader;
import com.evnera.a.loader.SendWinkLoader;
import com.evnera.a.loader.TemplateMessageLoader;
import com.evnera.data.model.MessageTemplate;
import com.evnera.data.model.TemplateSentence;
import com.evnera.data.model.User;
import com.evnera.a.task.FetchMessagesTask;
import com.evnera.a.task.SendPushTask;
import com.evnera.data.type.CallPhoneType;
import com.evnera.model.profile.Gender;
import com.evnera.db2.MessageDao;
import com.evnera.model.message2.Message;
import com.evnera.ads.CallDialogHelper;
import com.evnera.ads.ContentPoller;
import com.evnera.ads.UserSession;
import com.evnera.ui.activity.StoreActivity;
import com.evnera.ui.activity.UserActivity;
import com.evnera.ui.dialog.OkCancelDialogBuilder;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.MessageCategoryDialog;
import com.evnera.ui.dialog.MessageTemplateDialog;
import com.evnera.util.app.CustomApplication;
import com.evnera.util.app.ImageLoader;
import com.evnera.util.app.ProgressDialogs;
import com.evnera.util.date.DateUtil;
import com.evnera.util.date.DisplayUtils;

import java.util.ArrayList;

public class MailDetailActivity extends AppCompatActivity {

    /**
     * Returns null when user is null, so callers must check the result. The profile image goes in
     * as its own extra beside the serialized user, and onCreate copies it back into user.image.
     */
    public static Intent createIntent(Context context, User user, boolean enableImobilePopupAd) {
        Intent intent = new Intent(context, MailDetailActivity.class);
        if (user == null) return null;
        intent.putExtra("user", user);
        intent.putExtra("enableImobilePopupAd", enableImobilePopupAd);
        intent.putExtra("profileImage", user.image);
        return intent;
    }

    /**
     * Read with getMessages for this conversation, filled from FetchMessagesTask results, and
     * marked read for this user in onPause.
     */
    private MessageDao messageRepository;

    private boolean enableAd = false;

    /**
     * Set once in onCreate; with canCallVideo it decides the call type in onClickCallPhoneBtn and
     * whether an empty input shows the image button.
     */
    private boolean canCallVoice = false;

    private boolean canCallVideo = false;

    private TextView starNumText;
    private TextView userNameText;
    private ListView messageListView;
    private EditText messageInput;
    private Button sendTextButton;
    private ImageButton sendImageButton;

    /**
     * The adapter reads this field directly, so each reassignment here is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<Message> messages;

    private User user;

    private MessageListAdapter messageAdapter;

    private CallDialogHelper callHelper;

    /**
     * Reset to true whenever the input becomes empty; while typing it gates switching to the text
     * send button.
     */
    private boolean shouldShowSendButton = true;

    private StarUpdateReceiver starReceiver;
    private IntentFilter starFilter;

    /**
     * Choosing a category sends a wink to this user rather than opening sentences. Choosing a
     * template opens its sentences, where back reloads the templates from the server with a new
     * progress dialog. Picking a sentence only fills the input, and the user still has to press
     * send.
     */
    private void showTemplateMenu(TemplateMessageLoader.TemplateMessageResult result) {
        MessageCategoryDialog dialog = new MessageCategoryDialog(MailDetailActivity.this,
                result.templates, new MessageCategoryDialog.CategorySelectListener() {
            @Override
            public void onCategoryChosen() {
                sendWink(user.id);
            }

            @Override
            public void onSentenceChosen(MessageTemplate template) {
                new MessageTemplateDialog(MailDetailActivity.this, template, new MessageTemplateDialog.TemplateSelectListener() {

                    @Override
                    public void onBack() {
                        loadTemplates();
                    }

                    @Override
                    public void onMessageChosen(TemplateSentence templateSentence) {
                        messageInput.setText(templateSentence.sentence);
                    }

                }).show();
            }
        });
        dialog.show();
    }

    /**
     * Sends a wink through loader ID 5. The callbacks are built fresh on each
     * call so they carry this userId.
     */
    private void sendWink(Long userId) {
        ProgressDialogs.showMessageDialog(MailDetailActivity.this,
                getString(R.string.progress_dialog_updating_now));

        SendWinkCallbacks callbacks = new SendWinkCallbacks(userId);
        // Loader 5 is destroyed in onLoadFinished, so the next wink gets a new loader with these
        // callbacks; initLoader on a live ID would reuse the old loader instead.
        getLoaderManager().initLoader(5, null, callbacks);
    }

    // メッセージ送信処理
    private void sendStarMessage(final String message) {
        // ダイアログ起動処理
        ProgressDialogs.showMessageDialog(MailDetailActivity.this,
                getString(R.string.mail_detail_send_progress));

        // 送信可否判定
        if(UserSession.getCurrentUser().starNum < 1){
            // The dialog opened above is closed before the alert because no loader will run. For
            // example, starNum 0 fails the check and offers the store.
            ProgressDialogs.dismissMessageDialog();
            // スター数不足アラートダイアログ
            new ErrorDialogBuilder(MailDetailActivity.this, "", getString(R.string.mail_detail_star_empty), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // ストアへ遷移
                    Intent toStore = new Intent(getApplicationContext(), StoreActivity.class);
                    startActivity(toStore);
                }
            }).show();

            return;
        }

        // 送信処理
        getLoaderManager().initLoader(4, null, new LoaderManager.LoaderCallbacks<SendMessageLoader.Result>() {
            // Kept so the loader created for this send is the one whose forced load delivers the
            // result.
            private SendMessageLoader sendLoader;

            @Override
            public Loader<SendMessageLoader.Result> onCreateLoader(int id, Bundle args) {
                // The loader captures user.id and the message text at creation; forceLoad starts
                // it immediately.
                sendLoader = new SendMessageLoader(getApplicationContext(), user.id, message);
                sendLoader.forceLoad();
                return sendLoader;
            }

            @Override
            public void onLoadFinished(Loader<SendMessageLoader.Result> loader, SendMessageLoader.Result result) {
                // Destroying loader 4 before anything else lets the next send create a fresh
                // loader carrying its own text; otherwise initLoader would hand back this finished
                // one.
                getLoaderManager().destroyLoader(4);
                if(!result.success) {
                    ProgressDialogs.dismissMessageDialog();
                    new ErrorDialogBuilder(MailDetailActivity.this, getString(R.string.dialog_common_title_err), getString(R.string.mail_detail_send_failure), null).show();
                    return;
                }
                // The server's remaining count replaces the session value and the counter. For
                // example, sending with 5 stars and getting back 4 shows 4.
                User u = UserSession.getCurrentUser();
                u.starNum = result.starNum;
                UserSession.setCurrentUser(u);
                updateStarNum(result.starNum);
                messageInput.setText("");

                // On success, the progress dialog stays open until this fetch has refreshed the
                // list or failed.
                new FetchMessagesTask(MailDetailActivity.this, new FetchMessagesTask.MessagesListener() {

                    @Override
                    public void onResult(FetchMessagesTask.MessagesResult result) {
                        if (!result.success) {
                            ProgressDialogs.dismissMessageDialog();
                            return;
                        }
                        for (Message message : result.messages) {
                            messageRepository.insertMessage(message);
                        }

                        // The whole thread is reread from the store rather than appended to, so
                        // stored and newly fetched messages come back in the store's order.
                        messages = messageRepository.getMessages(user.id);
                        messageAdapter.notifyDataSetChanged();

                        messageListView.setSelection(messageAdapter.getCount() - 1);

                        // キーボードを閉じる
                        hideKeyboard();
                        ProgressDialogs.dismissMessageDialog();
                    }

                }).execute(new Long[0]);

                // Push通知送信
                new SendPushTask(MailDetailActivity.this, message, user.id, null).execute(new Long[0]);

                // スター残り僅かアラート
                if(UserSession.getCurrentUser().starNum <= 2){
                    // The check reads the count just written to the session: result.starNum 2
                    // prompts a visit to the store, and 3 does not. It runs right after starting
                    // the fetch, so the prompt can appear while the progress dialog is still open.
                    new OkCancelDialogBuilder(MailDetailActivity.this, "", getString(R.string.mail_detail_star_soon_empty), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // ストアへ
                            Intent toStore = new Intent(getApplicationContext(), StoreActivity.class);
                            startActivity(toStore);
                        }
                    }, null).show();
                }

            }

            @Override
            public void onLoaderReset(Loader<SendMessageLoader.Result> loader) {
            }

        });
    }


    /**
     * Skips the update when the star count view is absent.
     */
    private void updateStarNum(int num){
        if(starNumText != null) {
            starNumText.setText(String.valueOf(num));
        }
    }

    /**
     * The delivered items serve only as a signal. An empty batch is ignored, and otherwise the
     * list is rebuilt from messageRepository.
     */
    private ContentPoller.PollListener messageListener = new ContentPoller.PollListener() {

        @Override
        public void onItemsReceived(ArrayList<Message> items) {

            if (items.isEmpty()) return;

            // 件数が増えた場合のみ末尾へスクロール
            int oldCount = messageAdapter.getCount();

            messages = messageRepository.getMessages(user.id);

            messageAdapter.notifyDataSetChanged();

            // Scrolls only when rows were added. For example, 10 rows before and 12 after selects
            // row 11, while an unchanged count keeps the user's position.
            if (messageAdapter.getCount() > oldCount) {
                messageListView.setSelection(messageAdapter.getCount() - 1);
            }
        }
    };

    /**
     * messages must be loaded before the adapter is attached because getCount reads it. The scroll
     * to the last row is posted so it runs after the list has laid out its rows.
     */
    private void initMessageList() {
        messages = messageRepository.getMessages(user.id);
        messageListView.setDivider(null);
        messageAdapter = new MessageListAdapter();
        messageListView.setAdapter(messageAdapter);
        messageListView.post(new Runnable() {
            @Override
            public void run() {
                messageListView.setSelection(messageAdapter.getCount() - 1);
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Exactly one of the two send buttons is visible after each call.
     */
    public void showSendTextButton(boolean show) {
        if (show) {
            sendTextButton.setVisibility(View.VISIBLE);
            sendImageButton.setVisibility(View.GONE);
        } else {
            sendTextButton.setVisibility(View.GONE);
            sendImageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a progress dialog and runs loader 25. The dialog is dismissed in onLoadFinished before
     * the result is checked.
     */
    public void loadTemplates() {

        // ダイアログ起動処理
        ProgressDialogs.showMessageDialog(MailDetailActivity.this,
                getString(R.string.mail_detail_send_progress));

        getLoaderManager().initLoader(25, null, new LoaderManager.LoaderCallbacks<TemplateMessageLoader.TemplateMessageResult>() {

            @Override
            public Loader<TemplateMessageLoader.TemplateMessageResult> onCreateLoader(int id, Bundle args) {
                TemplateMessageLoader loader = new TemplateMessageLoader(getApplicationContext());
                loader.forceLoad();
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<TemplateMessageLoader.TemplateMessageResult> loader, TemplateMessageLoader.TemplateMessageResult result) {

                ProgressDialogs.dismissMessageDialog();

                if (!result.success) {
                    new AlertDialog.Builder(MailDetailActivity.this)
                            .setTitle(R.string.dialog_common_title_err)
                            .setMessage(R.string.dialog_common_message_api_err)
                            .setPositiveButton(R.string.button_common_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Destroys the failed loader so the retry's initLoader builds
                                    // a new one instead of redelivering the failed result.
                                    getLoaderManager().destroyLoader(25);
                                    loadTemplates();
                                }
                            })
                            .setNegativeButton(R.string.button_common_cancel, null)
                            .create()
                            .show();
                    return;
                }

                // ウィンクを送っていない場合、もしくは受け取ってない場合は自由なメッセージが送信できるようにする
                if (messageRepository.hasWink(user.id)) {

                    // After a wink with this user, the empty item is removed. Without one, a
                    // default template is added if none is present, so free text stays available.
                    if (result.hasEmptyItem()) {
                        result.removeEmptyItem();
                    }
                } else {

                    if (!result.hasEmptyItem()) {
                        // Built from resources and inserted at index 0, so it is listed first.
                        MessageTemplate messageTemplate
                                = MessageTemplate.createDefault(getResources());
                        result.templates.add(0, messageTemplate);
                    }
                }

                showTemplateMenu(result);
            }

            @Override
            public void onLoaderReset(Loader<TemplateMessageLoader.TemplateMessageResult> loader) {
            }
        });


    }

    /**
     * Switches buttons only when a call is possible. With canCallVoice true, clearing the text
     * shows the image button, and typing "a" shows the text button again.
     */
    private TextWatcher messageTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (canCallVoice || canCallVideo) {
                if (s.length() == 0) {
                    showSendTextButton(false);
                } else if (shouldShowSendButton) {
                    showSendTextButton(true);
                }
            }
            if (s.length() == 0) {
                shouldShowSendButton = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_detail);

        // Created before initMessageList, which reads from it.
        messageRepository = new MessageDao(this);

        callHelper = new CallDialogHelper();

        user = (User) getIntent().getSerializableExtra("user");
        // Restores the image that createIntent stored as a separate extra.
        user.image = getIntent().getParcelableExtra("profileImage");
        enableAd = getIntent().getBooleanExtra("enableImobilePopupAd", false);

        // スター数表示欄
        starNumText = findViewById(R.id.starNumTv);

        userNameText = findViewById(R.id.userNameTv);
        messageListView = findViewById(R.id.listView);
        messageInput = findViewById(R.id.messageEt);
        sendTextButton = findViewById(R.id.sendMessageTextBtn);
        sendImageButton = findViewById(R.id.sendMessageImageBtn);

        messageInput.addTextChangedListener(messageTextWatcher);

        userNameText.setText(user.username);

        initMessageList();

        // The full-board ad is posted with a 100 ms delay instead of being shown inside onCreate.
        if (enableAd) {
            new Handler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CustomApplication.showFullBoardAd(MailDetailActivity.this);
                    }
                }, 100L);
        }

        // The purchase flag comes from private shared preferences and defaults to false.
        SharedPreferences sp = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        boolean purchased = sp.getBoolean("is_purchased", false);

        // 女性または課金会員のみコール可能
        boolean isFemale = UserSession.getCurrentUser().getGenderType() == Gender.FEMALE;
        // Calling needs the current user to be female or purchased, plus both flags on the other
        // user. For example, callPhoneEnable true with callPhonePermit false gives no voice call.
        canCallVoice = (isFemale || purchased) && user.callPhoneEnable && user.callPhonePermit;
        canCallVideo = (isFemale || purchased) && user.videoCallEnable && user.videoCallPermit;

        // Starts with the image button, since the input is empty at this point.
        if (canCallVoice || canCallVideo) {
            showSendTextButton(false);
        }

        ContentPoller.addListener(messageListener);

        // Created here, but registered only in onResume and unregistered in onPause.
        starReceiver = new StarUpdateReceiver();
        starFilter = new IntentFilter("star_update");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener in onCreate, so no more poll results reach this activity.
        ContentPoller.removeListener(messageListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks this conversation read each time the screen leaves the foreground.
        messageRepository.markReadForUser(user.id);
        unregisterReceiver(starReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded to callHelper.
        callHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(starReceiver, starFilter);
        // Redraws the count from the session on every return, for example from StoreActivity.
        updateStarNum(UserSession.getCurrentUser().starNum);
    }

    // スター数更新レシーバー
    public class StarUpdateReceiver extends BroadcastReceiver {

        /**
         * Reads the count from the session rather than from the intent, so the broadcast serves
         * only as a signal.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            User u = UserSession.getCurrentUser();
            if(u != null) {
                updateStarNum(u.starNum);
            }
        }
    }

    public void onClickSendMessageBtn(View v) {
        String message = messageInput.getText().toString();

        // Only null or zero-length text is skipped; whitespace-only text is still sent.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        sendStarMessage(message);

    }

    public void onClickCallPhoneBtn(View v) {
        if (!canCallVoice && !canCallVideo) {
            return;
        }
        // When both call types are allowed, a null type is passed so callHelper decides; otherwise
        // the single allowed type is passed.
        if (canCallVoice && canCallVideo) {
            callHelper.startCall(this, user, null);
        } else if (canCallVoice) {
            callHelper.startCall(this, user, CallPhoneType.CALL_PHONE_TYPE_VOICE);
        } else if (canCallVideo) {
            callHelper.startCall(this, user, CallPhoneType.CALL_PHONE_TYPE_VIDEO);
        }
    }

    public void onClickTemplateMessageBtn(View v) {
        loadTemplates();
    }

    public void onClickBackBtn(View v) {
        finish();
    }

    public void onClickStarNumBtn(View v) {
        Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
        startActivity(intent);
    }

    /**
     * Renders one row per entry of messages. Rows are not clickable, but the partner's avatar is.
     */
    private class MessageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Message m = (Message) getItem(position);
            // Type 0 means fromId equals the current user's id, and type 1 means any other sender.
            User user = UserSession.getCurrentUser();

            // 0: 自分のメッセージ, 1: 相手のメッセージ
            if (m.fromId.equals(user.id)) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = null;
            TextView messageTv, createDateTv;
            View view = convertView;
            Message message = (Message) getItem(position);

            // With two view types, the list recycles convertView only within the same type, so a
            // reused view already has the matching layout.
            switch (getItemViewType(position)) {

                case 0:
                    if (null == convertView) {
                        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.activity_mail_detail_row_right, null);

                        // Sent bubbles are capped at 70% of display width and received ones at
                        // 60%. For example, a 1080 px display gives 756 and 648. The cap is set
                        // only on newly inflated rows, and recycled rows keep it.
                        int maxWidth = (int) (DisplayUtils.getDisplayWidth(MailDetailActivity.this) * 0.7d);
                        ((TextView) view.findViewById(R.id.messageTv)).setMaxWidth(maxWidth);

                    }

                    messageTv = view.findViewById(R.id.messageTv);
                    createDateTv = view.findViewById(R.id.createdDateTv);

                    messageTv.setText(message.text);
                    break;
                case 1:
                    if (null == convertView) {
                        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.activity_mail_detail_row_left, null);

                        int maxWidth = (int) (DisplayUtils.getDisplayWidth(MailDetailActivity.this) * 0.6d);
                        ((TextView) view.findViewById(R.id.messageTv)).setMaxWidth(maxWidth);

                    }
                    ImageView profileImage = view.findViewById(R.id.profileImageIv);
                    messageTv = view.findViewById(R.id.messageTv);
                    createDateTv = view.findViewById(R.id.createdDateTv);
                    ProgressBar progress = view.findViewById(R.id.profileImageProgress);

                    // Each bind of a received row starts an image load for the conversation
                    // partner, the activity's user, and a tap opens that user's profile.
                    ImageLoader loader = new ImageLoader(profileImage, user, progress);
                    loader.loadImage();

                    profileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = UserActivity.createIntent(getApplicationContext(), user);
                            startActivity(intent);
                        }
                    });

                    messageTv.setText(message.text);
                    break;
                default:
                    return null;
            }
            // The timestamp is filled the same way for both row types.
            createDateTv.setText(DateUtil.formatForDisplay(message.getCreated()));

            return view;
        }

    }

    /**
     * Raw LoaderCallbacks whose loader is built in the constructor for the given userId.
     * onCreateLoader only starts it and returns it.
     */
    private class SendWinkCallbacks implements LoaderManager.LoaderCallbacks {

        private SendWinkLoader winkLoader;

        public SendWinkCallbacks(Long userId) {
            this.winkLoader = new SendWinkLoader(getApplicationContext(), userId);
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            this.winkLoader.forceLoad();
            return this.winkLoader;
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            SendWinkLoader.Result result = (SendWinkLoader.Result) data;

            // Destroyed first so the next sendWink creates a new loader for its own user.
            getLoaderManager().destroyLoader(5);

            ProgressDialogs.dismissMessageDialog();
            if (!result.success) {
                new ErrorDialogBuilder(MailDetailActivity.this,
                        getString(R.string.user_alert_title_failure),
                        getString(R.string.user_wink_alert_failure), null).show();
                return;
            }
            // Success is shown through ErrorDialogBuilder with success strings, and confirming it
            // shows the full-board ad.
            new ErrorDialogBuilder(MailDetailActivity.this,
                    getString(R.string.user_send_message_succeeded),
                    getString(R.string.user_sent_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CustomApplication.showFullBoardAd(MailDetailActivity.this);
                        }
                    }).show();
            // The push carries the wink's text and goes to the activity's user.id, not the userId
            // given to the constructor.
            new SendPushTask(MailDetailActivity.this, result.wink.text, user.id, null).execute(new Long[0]);
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    }

}

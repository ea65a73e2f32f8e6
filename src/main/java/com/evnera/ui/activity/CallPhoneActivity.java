/*
 * Runs a single audio-only call screen, either placing a call (a "user_info" extra) or answering
 * one ("caller_info" with "is_received" set). A placed call first fetches its details through a
 * loader, while an answered call takes them from the intent. Both sides then open a Peer and a
 * local audio stream. The answering side looks up its partner's peer id and calls it, and the
 * other side answers in its CALL handler. Once the media stream arrives, a one-second Timer counts
 * the call, reports the elapsed time to the server at set points and can end the call. The ended
 * flag, set by cleanupCall, makes endCallSafely and the timer stop after the first teardown.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.evnera.R;
import com.evnera.a.loader.CallPhoneLoader;
import com.evnera.a.loader.CallPhoneReportLoader;
import com.evnera.a.loader.HangUpLoader;
import com.evnera.a.task.CallLogTask;
import com.evnera.ads.CallPoller;
import com.evnera.ads.UserSession;
import com.evnera.data.model.CallInfo;
import com.evnera.data.model.User;
import com.evnera.data.type.CallPhoneType;
import com.evnera.data.type.CallPhoneWait;
import com.evnera.db2.CallHistoryStore;
import com.evnera.db2.MessageDao;
import com.evnera.model.profile.Gender;
import com.evnera.ui.dialog.CallPhoneBugReportDialog;
import com.evnera.ui.dialog.LoadingDialog;
import com.evnera.util.date.AesCipher;

import io.zenlevik.Peer.Browser.MediaConstraints;
import io.zenlevik.Peer.Browser.MediaStream;
import io.zenlevik.Peer.Browser.Navigator;
import io.zenlevik.Peer.MediaConnection;
import io.zenlevik.Peer.OnCallback;
import io.zenlevik.Peer.Peer;
import io.zenlevik.Peer.PeerOption;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class CallPhoneActivity extends Activity {

    /**
     * These locks are static, so every instance of this activity shares them. peerLock serializes
     * peer teardown, and ringtoneLock guards ringPlayer, which peer and media callbacks reach as
     * well as the UI. loadingLock guards loadingDialog, and buttonLock serializes the click
     * handlers.
     */
    private static final Object peerLock = new Object();
    private static final Object ringtoneLock = new Object();
    private static final Object loadingLock = new Object();
    private static final Object buttonLock = new Object();

    /**
     * Set true by the media STREAM event and cleared by closeMediaConnection. It chooses between
     * the end-confirm dialog and an immediate exit on hang-up, and while it is true the poller's
     * failure values are ignored.
     */
    private boolean connected = false;
    /**
     * Set by cleanupCall and never reset. Once it is true, endCallSafely returns at once and the
     * timer task cancels itself.
     */
    private boolean ended = false;
    private boolean partnerAbsent = false;
    /**
     * True from startPeerConnection until the peer's OPEN or ERROR event. While it is true, a
     * poller failure is parked in pendingRetry and handled by the OPEN handler after the peer has
     * opened.
     */
    private boolean peerOpening = false;
    private boolean pendingRetry = false;
    /**
     * Read from the "is_received" extra in onCreate. It selects which intent extras are read,
     * which buttons are shown and how handleCallFailure exits.
     */
    private boolean isReceiving = false;

    /**
     * The server's call record id. It is part of both peer ids and of every report. While it is 0,
     * sendHangUp sends nothing.
     */
    private long historyId = 0L;
    private long partnerId = 0L;
    /**
     * The decrypted key handed to PeerOption. It must be set before startPeerConnection runs.
     */
    private String peerKey = "";

    private MediaPlayer ringPlayer;
    private LoadingDialog loadingDialog;

    /**
     * Counts timer ticks since the media stream arrived, so it stays 0 for a call that never
     * connected. endCallSafely uses this to choose between a closing report and a plain hang-up.
     */
    private int elapsedSeconds = 0;
    /**
     * Sum of changedStarNum over every successful time report. The result dialog shows this sum
     * negated.
     */
    private int totalPoints = 0;
    /**
     * Both values come from the call details. timeoutSeconds goes to the report loader in
     * milliseconds, and retryLimit bounds the resends in sendElapsedWithRetry.
     */
    private int timeoutSeconds = 0;
    private int retryLimit = 0;
    /**
     * Voice-call volume captured in onCreate and restored in onDestroy, which undoes the maximum
     * that the speaker button sets.
     */
    private int originalVolume = 0;

    private Peer peer;
    private MediaStream localStream;
    private MediaConnection mediaConnection;
    /**
     * A cancelled Timer cannot schedule again, and startTimer schedules only while timerTask is
     * null, so the tick task runs at most once per activity.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask = null;

    private TextView starNumText;
    private TextView statusText;
    private View callInfoArea;
    private View micButton;
    private View micButtonArea;
    private View speakerButton;
    private View speakerButtonArea;
    private View receiveCallButtonArea;

    /**
     * Receives call-state values from the CallPoller after it has been pointed at this call's id.
     * Only the timeout and ring-off values act, and only while the media stream has not yet
     * arrived.
     */
    private CallPoller.CountListener callStatusListener = new CallPoller.CountListener() {
        @Override
        public void onCount(int value) {
            switch (CallPhoneWait.fromValue(value)) {
                case CALL_PHONE_WAIT_CALLING_PARTNER_KNOW:
                case CALL_PHONE_WAIT_CALLING_PARTNER_DONT_KNOW:
                case CALL_PHONE_WAIT_SUCCESS:
                default:
                    break;

                case CALL_PHONE_WAIT_FAILED_TIME_OUT:
                case CALL_PHONE_WAIT_FAILED_RING_OFF:
                    if (!connected) {
                        // If the peer is still opening, the failure is deferred: the OPEN handler
                        // sees pendingRetry and calls handleCallFailure then.
                        if (peerOpening) {
                            pendingRetry = true;
                        } else {
                            handleCallFailure();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Requests voice-call focus with the shared audioFocusListener. onCreate ends the call at once
     * if focus is refused, and a later loss of focus ends it through the listener.
     */
    private boolean requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Uses the same listener object as the request so AudioManager matches the two; onDestroy
     * calls it.
     */
    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Posts to the UI thread because the timer thread calls this on every tick.
     */
    private void showElapsedTime(final int seconds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusText != null) {
                    statusText.setText(formatElapsedTime(seconds));
                }
            }
        });
    }

    /**
     * Sends an interim time report and resends it on failure. retryCount starts at 0, and the call
     * ends after a failure whose count is above retryLimit. With retryLimit 2, the sends carry
     * counts 0, 1, 2 and 3, so four failures in a row end the call through finishCallRecord. On
     * success nothing more happens here, because sendElapsedTime has already applied the result.
     */
    private void sendElapsedWithRetry(final int seconds, final int retryCount) {
        sendElapsedTime(seconds, false,
                new CallLogTask.CallLogListener() {
                    @Override
                    public void onResult(CallLogTask.CallLogResult result) {
                        if (!result.success) {
                            if (retryCount > retryLimit) {
                                cleanupCall();
                                finishCallRecord(seconds);
                            } else {
                                sendElapsedWithRetry(seconds, retryCount + 1);
                            }
                        }
                    }
                });
    }

    private void sendElapsedTime(final int seconds, boolean isEnd,
            final CallLogTask.CallLogListener listener) {
        // At every 30-second mark, the seconds and the call id are written to preferences before
        // the request goes out, so the latest unconfirmed report is still on disk if the app
        // stops. The report for the first second is not kept.
        if (seconds % 30 == 0) {
            SharedPreferences prefs = getSharedPreferences("postme_pref",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("temp_call_phone_history_seconds", seconds);
            editor.putLong("temp_call_phone_history_id", historyId);
            editor.apply();
        }

        showLoading();
        // The loading dialog stays up until the task answers. Its listener applies a success, then
        // passes every result, failures included, on to the caller's listener.
        CallLogTask logTask = new CallLogTask(
                this,
                historyId,
                seconds,
                isEnd,
                new CallLogTask.CallLogListener() {
                    @Override
                    public void onResult(CallLogTask.CallLogResult result) {
                        hideLoading();
                        if (result.success) {
                            SharedPreferences prefs = getSharedPreferences("postme_pref",
                                    Context.MODE_PRIVATE);
                            // The saved values are removed only if they still match this report.
                            // For example, when the reply for 60 arrives after 90 has already been
                            // saved, the stored 90 stays.
                            if (seconds % 30 == 0
                                    && prefs.getInt("temp_call_phone_history_seconds", -1) == seconds
                                    && prefs.getLong("temp_call_phone_history_id", -1L) == historyId) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("temp_call_phone_history_seconds");
                                editor.remove("temp_call_phone_history_id");
                                editor.apply();
                            }

                            // The server's starNum is copied to the screen and into the session
                            // user. The timer's low-star check and the receive button read it from
                            // there.
                            totalPoints += result.changedStarNum;
                            showStarCount(result.starNum);
                            User currentUser = UserSession.getCurrentUser();
                            currentUser.starNum = result.starNum;
                            UserSession.setCurrentUser(currentUser);
                        }
                        if (listener != null) {
                            listener.onResult(result);
                        }
                    }
                });
        // The thread pool executor lets several reports run side by side instead of queuing on
        // AsyncTask's default serial executor.
        logTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[0]);
    }

    /**
     * The dialog cannot be cancelled, so its only way out is the retry button. Each caller sets
     * that button to repeat its own request.
     */
    private void showNetworkErrorDialog(DialogInterface.OnClickListener retryListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_common_message_network_err)
                .setPositiveButton(R.string.button_common_retry, retryListener)
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * Handles the events of one connection, whether it was placed in waitForPartner or answered in
     * the CALL handler. STREAM marks the call live on the UI thread, because that step changes
     * views. CLOSE ends the call, and errors get an empty handler.
     */
    private void bindMediaConnection(MediaConnection connection) {
        connection.on(MediaConnection.MediaEventEnum.STREAM, new OnCallback() {
            @Override
            public void onCallback(Object ignored) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // connected is set before the timer starts, so a hang-up asks for
                        // confirmation from here on. startTimer does nothing if the task already
                        // exists, so a repeated STREAM event does not start a second count.
                        connected = true;
                        pauseRingtone();
                        startTimer();
                        showConnectedUi();
                    }
                });
            }
        });

        // Runs on the library's callback thread without a UI hop. If cleanup has already run,
        // endCallSafely returns at once.
        connection.on(MediaConnection.MediaEventEnum.CLOSE, new OnCallback() {
            @Override
            public void onCallback(Object ignored) {
                pauseRingtone();
                closeMediaConnection();
                endCallSafely();
            }
        });

        connection.on(MediaConnection.MediaEventEnum.ERROR, new OnCallback() {
            @Override
            public void onCallback(Object error) {
            }
        });
    }

    /**
     * Registers this activity's handlers on the peer. OPEN starts the outgoing ring unless a
     * poller failure was parked while the peer was opening.
     */
    private void bindPeer(Peer currentPeer) {
        currentPeer.on(Peer.PeerEventEnum.OPEN, new OnCallback() {
            @Override
            public void onCallback(Object ignored) {
                peerOpening = false;
                hideLoading();
                if (pendingRetry) {
                    handleCallFailure();
                } else {
                    startRingtone();
                }
            }
        });

        // CALL fires on the side whose partner dials in. The connection is answered with the local
        // audio stream and bound like a placed one, and anything that is not a MediaConnection
        // ends the call.
        currentPeer.on(Peer.PeerEventEnum.CALL, new OnCallback() {
            @Override
            public void onCallback(Object call) {
                if (!(call instanceof MediaConnection)) {
                    endCallSafely();
                    return;
                }
                mediaConnection = (MediaConnection) call;
                mediaConnection.answer(localStream);
                bindMediaConnection(mediaConnection);
            }
        });

        currentPeer.on(Peer.PeerEventEnum.CLOSE, new OnCallback() {
            @Override
            public void onCallback(Object ignored) {
            }
        });

        currentPeer.on(Peer.PeerEventEnum.DISCONNECTED, new OnCallback() {
            @Override
            public void onCallback(Object ignored) {
            }
        });

        // A peer error at any stage, including while opening, clears peerOpening and the loading
        // dialog, then runs the same teardown as a media CLOSE.
        currentPeer.on(Peer.PeerEventEnum.ERROR, new OnCallback() {
            @Override
            public void onCallback(Object error) {
                peerOpening = false;
                hideLoading();
                pauseRingtone();
                closeMediaConnection();
                endCallSafely();
            }
        });
    }

    /**
     * Sends the user's problem report for this call through loader 37, and restartLoader drops any
     * earlier load under that id. The timeout is passed in milliseconds, so 30 seconds becomes
     * 30000. Success shows the sent dialog, which exits, and failure offers a retry with the same
     * message.
     */
    private void submitCallReport(final String message) {
        showLoading();
        getLoaderManager().restartLoader(37, null,
                new LoaderManager.LoaderCallbacks<CallPhoneReportLoader.Result>() {
                    @Override
                    public Loader<CallPhoneReportLoader.Result> onCreateLoader(int id, Bundle args) {
                        CallPhoneReportLoader loader = new CallPhoneReportLoader(
                                CallPhoneActivity.this,
                                historyId,
                                message,
                                timeoutSeconds * 1000);
                        loader.forceLoad();
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<CallPhoneReportLoader.Result> loader,
                            CallPhoneReportLoader.Result result) {
                        hideLoading();
                        if (result.success) {
                            showReportSentDialog();
                        } else {
                            showNetworkErrorDialog(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submitCallReport(message);
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<CallPhoneReportLoader.Result> loader) {
                    }
                });
    }

    /**
     * The count is shown only to male users; for anyone else the view keeps its layout visibility.
     */
    private void showStarCount(int starNum) {
        if (starNumText != null
                && UserSession.getCurrentUser().getGenderType() == Gender.MALE) {
            starNumText.setVisibility(View.VISIBLE);
            starNumText.setText(getString(R.string.activity_call_phone_star_num, starNum));
        }
    }

    /**
     * Replaces each handler with null so that a torn-down connection no longer reaches this
     * activity's callbacks.
     */
    private void unbindMediaConnection(MediaConnection connection) {
        if (connection != null) {
            connection.on(MediaConnection.MediaEventEnum.STREAM, null);
            connection.on(MediaConnection.MediaEventEnum.CLOSE, null);
            connection.on(MediaConnection.MediaEventEnum.ERROR, null);
        }
    }

    /**
     * CONNECTION is cleared as well, although bindPeer never sets it.
     */
    private void unbindPeer(Peer currentPeer) {
        currentPeer.on(Peer.PeerEventEnum.OPEN, null);
        currentPeer.on(Peer.PeerEventEnum.CONNECTION, null);
        currentPeer.on(Peer.PeerEventEnum.CALL, null);
        currentPeer.on(Peer.PeerEventEnum.CLOSE, null);
        currentPeer.on(Peer.PeerEventEnum.DISCONNECTED, null);
        currentPeer.on(Peer.PeerEventEnum.ERROR, null);
    }

    /**
     * Tells the server the call was hung up, through loader 38, and sends nothing while no call
     * record exists. With retryOnFail true, one failure triggers one more attempt with retryOnFail
     * false, so at most two requests go out.
     */
    private void sendHangUp(final boolean retryOnFail) {
        if (historyId <= 0) {
            return;
        }
        getLoaderManager().restartLoader(38, null,
                new LoaderManager.LoaderCallbacks<HangUpLoader.Result>() {
                    @Override
                    public Loader<HangUpLoader.Result> onCreateLoader(int id, Bundle args) {
                        HangUpLoader loader = new HangUpLoader(CallPhoneActivity.this, historyId);
                        loader.forceLoad();
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<HangUpLoader.Result> loader,
                            HangUpLoader.Result result) {
                        if (!result.success && retryOnFail) {
                            sendHangUp(false);
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<HangUpLoader.Result> loader) {
                    }
                });
    }

    /**
     * Asks the peer server for its list up to four times (attempts 0 to 3), two seconds apart, and
     * calls the partner's peer id with the local stream once it appears. A match returns before
     * the retry step. A miss at attempts 0 to 2 schedules the next try, and a miss at attempt 3
     * ends the call. If the peer is released in between, the chain stops without any further
     * action.
     */
    private void waitForPartner(final int attempt) {
        if (peer == null) {
            endCallSafely();
            return;
        }
        peer.listAllPeers(new OnCallback() {
            @Override
            public void onCallback(Object peers) {
                if (peer == null) {
                    return;
                }
                if (peers instanceof JSONArray) {
                    JSONArray peerList = (JSONArray) peers;
                    // An entry that cannot be read as a string is logged and skipped, so the rest
                    // of the list is still searched.
                    for (int i = 0; peerList.length()> i; i++) {
                        try {
                            String peerId = peerList.getString(i);
                            if (peerId.equals(buildPeerId(partnerId))) {
                                mediaConnection = peer.call(buildPeerId(partnerId), localStream);
                                bindMediaConnection(mediaConnection);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (attempt < 3) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitForPartner(attempt + 1);
                        }
                    }, 2000L);
                } else {
                    endCallSafely();
                }
            }
        });
    }

    /**
     * Sends the closing time report. Success shows the result dialog with the points summed so
     * far. Failure shows the retry dialog, which repeats this method with no limit.
     */
    private void finishCallRecord(final int seconds) {
        sendElapsedTime(seconds, true, new CallLogTask.CallLogListener() {
            @Override
            public void onResult(CallLogTask.CallLogResult result) {
                if (result.success) {
                    showCallResultDialog(totalPoints);
                } else {
                    showNetworkErrorDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishCallRecord(seconds);
                        }
                    });
                }
            }
        });
    }

    /**
     * Inserts a local history row using elapsedSeconds, not the reported seconds, then shows the
     * duration. When the point total is non-zero it is appended negated, so a changedStarNum total
     * of -6 appears as 6. OK leads to exitCall and the negative button opens the report dialog.
     */
    private void showCallResultDialog(int pointsSpent) {
        new CallHistoryStore(this).insertCallHistory(partnerId,
                CallPhoneType.CALL_PHONE_TYPE_VOICE, elapsedSeconds);

        String message = getString(R.string.dialog_call_phone_result_message,
                formatElapsedTime(elapsedSeconds));
        if (pointsSpent != 0) {
            message += getString(R.string.dialog_call_phone_result_message_append_men, -pointsSpent);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_call_phone_result_title)
                .setMessage(message)
                .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitCall();
                    }
                })
                .setNegativeButton(R.string.dialog_call_phone_result_negative_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showReportDialog();
                            }
                        })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * Builds the looping ring player once, on the stream it is given: the music stream when
     * answering and the voice-call stream when placing. If any setup step throws, the half-built
     * player is released and ringPlayer stays null. Start, pause and stop all accept a null
     * player, so the call goes on without a ring.
     */
    private void prepareRingtone(int stream) {
        synchronized (ringtoneLock) {
            if (ringPlayer == null) {
                AssetFileDescriptor fd = getResources().openRawResourceFd(
                        R.raw.call_phone_ring_out);
                ringPlayer = new MediaPlayer();
                ringPlayer.setAudioStreamType(stream);
                try {
                    ringPlayer.setDataSource(fd.getFileDescriptor(),
                            fd.getStartOffset(), fd.getLength());
                    fd.close();
                    ringPlayer.setLooping(true);
                    ringPlayer.prepare();
                } catch (Exception e) {
                    ringPlayer.release();
                    ringPlayer = null;
                }
            }
        }
    }

    /**
     * The minutes are taken modulo 60 so hours are not counted twice. For 3725 seconds: seconds 5,
     * minutes (3720 / 60) % 60 = 2, hours 1, so the hour format is used. For 125 seconds the
     * minute format gets 2 and 5.
     */
    private String formatElapsedTime(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int minutes = ((totalSeconds - seconds) / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return getString(R.string.activity_call_phone_elapsed_time_plus_hour,
                    hours, minutes, seconds);
        }
        return getString(R.string.activity_call_phone_elapsed_time, minutes, seconds);
    }

    /**
     * Looks up the views and fills them from the intent. The answering side requires "caller_info"
     * and hides the mic and speaker areas until connected. The placing side requires "user_info"
     * and hides the caller details and the receive button. The profile image is optional.
     */
    private void bindViews() {
        starNumText = findViewById(R.id.activity_call_phone_star_num);
        statusText = findViewById(R.id.activity_call_phone_status_text);
        callInfoArea = findViewById(R.id.activity_call_phone_call_info_area);
        micButton = findViewById(R.id.activity_call_phone_mic_button);
        micButtonArea = findViewById(R.id.activity_call_phone_mic_button_area);
        receiveCallButtonArea = findViewById(R.id.activity_call_phone_receive_call_button_area);
        speakerButton = findViewById(R.id.activity_call_phone_speaker_button);
        speakerButtonArea = findViewById(R.id.activity_call_phone_speaker_button_area);
        TextView userName = findViewById(R.id.activity_call_phone_user_name);
        RoundedImageView userIcon = findViewById(R.id.activity_call_phone_user_icon);
        TextView callInfo = findViewById(R.id.activity_call_phone_call_info);

        // The speaker button stays disabled until showConnectedUi enables it.
        speakerButton.setEnabled(false);
        if (isReceiving) {
            CallInfo caller = (CallInfo) getIntent().getSerializableExtra("caller_info");
            userName.setText(caller.userName);
            statusText.setText(R.string.activity_call_phone_status_send);
            callInfo.setText(UserSession.getCurrentUser().getGenderType() == Gender.MALE
                    ? R.string.activity_call_phone_receive_detail_text_for_men
                    : R.string.activity_call_phone_receive_detail_text_for_female);
            micButtonArea.setVisibility(View.GONE);
            speakerButtonArea.setVisibility(View.GONE);
        } else {
            User user = (User) getIntent().getSerializableExtra("user_info");
            userName.setText(user.username);
            statusText.setText(R.string.activity_call_phone_status_receive);
            callInfoArea.setVisibility(View.INVISIBLE);
            receiveCallButtonArea.setVisibility(View.GONE);
        }

        Bitmap profileImage = getIntent().getParcelableExtra("profile_image");
        if (profileImage != null) {
            userIcon.setImageBitmap(profileImage);
        }
    }

    /**
     * Switches to the in-call layout and shows the elapsed time, which is normally 0 when STREAM
     * first fires. Male users also get their star count.
     */
    private void showConnectedUi() {
        if (callInfoArea != null) {
            callInfoArea.setVisibility(View.INVISIBLE);
        }
        if (micButtonArea != null) {
            micButtonArea.setVisibility(View.VISIBLE);
        }
        if (speakerButtonArea != null) {
            speakerButtonArea.setVisibility(View.VISIBLE);
        }
        if (receiveCallButtonArea != null) {
            receiveCallButtonArea.setVisibility(View.GONE);
        }
        speakerButton.setEnabled(true);

        showElapsedTime(elapsedSeconds);
        if (UserSession.getCurrentUser().genderType == Gender.MALE.getValue()) {
            showStarCount(UserSession.getCurrentUser().starNum);
        }
    }

    /**
     * Requires historyId and peerKey to be set already, because both go into the peer. The peer's
     * events are bound before Navigator.initialize, and the local stream is audio only. The mic
     * check re-applies a mute chosen before the stream existed.
     */
    private void startPeerConnection() {
        connected = false;
        peerOpening = true;
        PeerOption options = new PeerOption();
        options.key = peerKey;
        options.domain = "callapp.example";
        peer = new Peer(this, buildPeerId(UserSession.getCurrentUser().id), options);
        bindPeer(peer);
        Navigator.initialize(peer);

        MediaConstraints constraints = new MediaConstraints();
        constraints.audioFlag = true;
        constraints.videoFlag = false;
        localStream = Navigator.getUserMedia(constraints);

        if (micButton.isSelected()) {
            setMicEnabled(false);
        }
    }

    /**
     * Clears connected and detaches the connection's handlers before closing it. Closing is
     * skipped if the connection is no longer open, and once the field is null, repeated calls
     * change nothing else.
     */
    private void closeMediaConnection() {
        connected = false;
        if (mediaConnection != null) {
            unbindMediaConnection(mediaConnection);
            if (mediaConnection.isOpen()) {
                mediaConnection.close();
            }
            mediaConnection = null;
        }
    }

    /**
     * Full teardown under peerLock: the connection, the local stream, Navigator, then the peer.
     * Handlers are detached before disconnect and destroy. Setting peer to null is what the
     * listAllPeers callbacks in waitForPartner and in the timer check in order to stop.
     */
    private void releaseCallResources() {
        synchronized (peerLock) {
            closeMediaConnection();

            if (localStream != null) {
                localStream.close();
                localStream = null;
            }
            if (mediaConnection != null) {
                if (mediaConnection.isOpen()) {
                    mediaConnection.close();
                }
                unbindMediaConnection(mediaConnection);
                mediaConnection = null;
            }
            Navigator.terminate();
            if (peer != null) {
                unbindPeer(peer);
                if (!peer.isDisconnected()) {
                    peer.disconnect();
                }
                if (!peer.isDestroyed()) {
                    peer.destroy();
                }
                peer = null;
            }
        }
    }

    /**
     * Placing side only: fetches the call details through loader 36. On success it stores the key,
     * call id, timeout and retry limit, points the poller at the call, and only then opens the
     * peer, which needs those values. On failure it hides loading, stops the ring and shows the
     * error dialog. Its sendHangUp sends nothing while historyId is still 0.
     */
    private void loadCallInfo() {
        getLoaderManager().restartLoader(36, null,
                new LoaderManager.LoaderCallbacks<CallPhoneLoader.Result>() {
                    @Override
                    public Loader<CallPhoneLoader.Result> onCreateLoader(int id, Bundle args) {
                        CallPhoneLoader loader = new CallPhoneLoader(
                                CallPhoneActivity.this, partnerId, CallPhoneType.CALL_PHONE_TYPE_VOICE);
                        loader.forceLoad();
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<CallPhoneLoader.Result> loader,
                            CallPhoneLoader.Result result) {
                        if (result.success) {
                            peerKey = AesCipher.decryptAes(result.zenlevikApiKey, AesCipher.key);
                            historyId = result.callId;
                            timeoutSeconds = result.timeoutSeconds;
                            retryLimit = result.retryLimitNum;
                            CallPoller poller = CallPoller.getInstance();
                            if (poller != null) {
                                poller.setTargetId(result.callId);
                                poller.setCountListener(callStatusListener);
                            }
                            startPeerConnection();
                        } else {
                            hideLoading();
                            stopRingtone();
                            sendHangUp(true);
                            showErrorDialog();
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<CallPhoneLoader.Result> loader) {
                    }
                });
    }

    /**
     * Schedules the tick once, with the first run one second later. Each tick counts a second,
     * stops if the call has ended, shows the time, checks stars and partner presence, and then
     * reports or ends.
     */
    private void startTimer() {
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The count is incremented before the ended check, so the tick that sees the
                    // end still adds its second.
                    elapsedSeconds++;
                    if (ended) {
                        stopTimer();
                        return;
                    }

                    showElapsedTime(elapsedSeconds);
                    // Male users with fewer than 2 stars are cut off one second before each
                    // 30-second mark, at 29, 59, 89 and so on, before the report for 30, 60 or 90
                    // would be sent.
                    boolean shouldRecheck = UserSession.getCurrentUser().getGenderType() == Gender.MALE
                            && UserSession.getCurrentUser().starNum < 2
                            && elapsedSeconds % 30 == 29;

                    // The presence query is asynchronous, so partnerAbsent as read below holds the
                    // answer from an earlier tick. It becomes true only when the list arrives as a
                    // JSONArray without the partner's id. A peer already released on another
                    // thread means the call has ended there.
                    Peer current = peer;
                    if (current == null) {
                        return;
                    }
                    current.listAllPeers(new OnCallback() {
                        @Override
                        public void onCallback(Object peers) {
                            if (peer == null) {
                                return;
                            }
                            if (peers instanceof JSONArray) {
                                JSONArray peerList = (JSONArray) peers;
                                for (int i = 0; peerList.length() > i; i++) {
                                    try {
                                        String peerId = peerList.getString(i);
                                        if (peerId.equals(buildPeerId(partnerId))) {
                                            partnerAbsent = false;
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                partnerAbsent = true;
                            }
                        }
                    });

                    // cleanupCall sets ended and cancels the timer, so no further tick follows an
                    // ending tick.
                    boolean shouldEnd = false;
                    if (shouldRecheck || partnerAbsent) {
                        cleanupCall();
                        shouldEnd = true;
                    }

                    // Interim reports go out at second 1 and at every multiple of 30. An ending
                    // tick sends the closing report instead, at whatever second it fell on; a
                    // low-star cut at 59 sends finishCallRecord(59).
                    boolean shouldReport = elapsedSeconds == 1 || elapsedSeconds % 30 == 0;
                    if (shouldReport || shouldEnd) {
                        int seconds = elapsedSeconds;
                        if (shouldEnd) {
                            finishCallRecord(seconds);
                        } else {
                            sendElapsedWithRetry(seconds, 0);
                        }
                    }
                }
            };
            timer.schedule(timerTask, 1000L, 1000L);
        }
    }

    /**
     * Cancelling stops every task on this Timer. cleanupCall reaches it from the timer thread and
     * from the UI thread, and a runtime exception is only logged.
     */
    private void stopTimer() {
        try {
            timer.cancel();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown by handleCallFailure on the placing side. It cannot be cancelled, and OK exits.
     */
    private void showTimeoutDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_call_phone_timeout_title)
                .setMessage(R.string.dialog_call_phone_timeout_message)
                .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitCall();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * Shown by the receive button to a male user with fewer than 2 stars. OK exits.
     */
    private void showStarShortageDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_call_phone_shortage_star_title)
                .setMessage(R.string.dialog_call_phone_shortage_star_message)
                .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitCall();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * Shown by the receive button when no purchase is recorded. The positive button opens
     * StoreActivity and then exits; the negative button only exits.
     */
    private void showStarPurchaseDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_call_phone_star_purchase_title)
                .setMessage(R.string.dialog_call_phone_star_purchase_message)
                .setPositiveButton(R.string.dialog_call_phone_star_purchase_positive_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(CallPhoneActivity.this, StoreActivity.class);
                                startActivity(intent);
                                exitCall();
                            }
                        })
                .setNegativeButton(R.string.dialog_call_phone_star_purchase_negative_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitCall();
                            }
                        })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * Shown only while connected. OK runs endCallSafely, which sends the closing report, and
     * Cancel leaves the call running.
     */
    private void showEndConfirmDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_call_phone_end_confirm_title)
                .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endCallSafely();
                    }
                })
                .setNegativeButton(R.string.button_common_cancel, null)
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * Cancel exits and Send submits the text. The send button is disabled until the input is
     * non-empty. getButton returns the button only after the dialog has been shown, so the
     * disabling comes after show().
     */
    private void showReportDialog() {
        CallPhoneBugReportDialog builder = new CallPhoneBugReportDialog(this,
                new CallPhoneBugReportDialog.BugReportListener() {
            public void onCancel() {
                exitCall();
            }

            public void onSend(String message) {
                submitCallReport(message);
            }
        });

        final EditText input = builder.getMessageInput();
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked again on every edit, so clearing the text disables sending again.
                if (TextUtils.isEmpty(s)) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    return;
                }
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });
    }

    private void showReportSentDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_call_phone_result_bug_report_title)
                .setMessage(R.string.dialog_call_phone_result_bug_report_message)
                .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitCall();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * Used when call details fail to load and when a call ends before connecting. OK exits.
     */
    private void showErrorDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_call_phone_error_title)
                .setMessage(R.string.dialog_call_phone_error_message)
                .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitCall();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * Both loading methods post to the UI thread because the timer and peer callbacks call them.
     * Show reuses one dialog, and hide dismisses it and drops it, so the next show builds a new
     * one. Posts run in order, so a hide queued after a show closes that dialog.
     */
    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (loadingLock) {
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(CallPhoneActivity.this);
                        loadingDialog.setCancelable(false);
                    }
                    loadingDialog.show();
                }
            }
        });
    }

    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (loadingLock) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = null;
                }
            }
        });
    }

    private void startRingtone() {
        synchronized (ringtoneLock) {
            if (ringPlayer != null) {
                ringPlayer.start();
            }
        }
    }

    private void pauseRingtone() {
        synchronized (ringtoneLock) {
            if (ringPlayer != null) {
                ringPlayer.pause();
            }
        }
    }

    /**
     * Unlike pauseRingtone, this releases the player, so the ring cannot restart afterwards.
     */
    private void stopRingtone() {
        synchronized (ringtoneLock) {
            if (ringPlayer != null) {
                ringPlayer.pause();
                ringPlayer.stop();
                ringPlayer.release();
                ringPlayer = null;
            }
        }
    }

    /**
     * For historyId 42 and user 7 the result is "42_7". The own id and the partner's id both use
     * this object's historyId, so it must be set before either is built.
     */
    public String buildPeerId(Long userId) {
        return historyId + "_" + userId;
    }

    /**
     * Called when the poller reports a timeout or ring-off before connection. The answering side
     * simply exits, and exitCall runs cleanup itself. The placing side cleans up, hangs up and
     * shows the timeout dialog.
     */
    public void handleCallFailure() {
        if (isReceiving) {
            exitCall();
        } else {
            cleanupCall();
            sendHangUp(true);
            showTimeoutDialog();
        }
    }

    /**
     * Sets the first audio track on or off and does nothing without a stream or tracks, which is
     * why startPeerConnection applies the mute again.
     */
    public void setMicEnabled(boolean enabled) {
        if (localStream != null && localStream.getAudioTracks() > 0) {
            localStream.setEnableAudioTrack(0, enabled);
        }
    }

    /**
     * Detaches the listener so later poller values cannot act on a call that has been torn down.
     */
    public void clearCallStatusListener() {
        CallPoller poller = CallPoller.getInstance();
        if (poller != null) {
            poller.setCountListener(null);
        }
    }

    /**
     * ended is set early, so a tick or an endCallSafely that runs during teardown returns. This
     * can run more than once, for instance from endCallSafely and later from exitCall, and each
     * step accepts being repeated.
     */
    public void cleanupCall() {
        hideLoading();
        ended = true;
        stopRingtone();
        stopTimer();
        releaseCallResources();
        clearCallStatusListener();
    }

    /**
     * Marks the partner's messages read locally, then closes the screen.
     */
    public void exitCall() {
        // Cleanup runs here too because several paths reach exitCall without ending first, such as
        // hanging up before connection or a failed detail load.
        cleanupCall();
        MessageDao dao = new MessageDao(this);
        dao.markReadForUser(Long.valueOf(partnerId));
        finish();
    }

    /**
     * Shared end path for errors, closes, focus loss and a confirmed hang-up, and the ended check
     * makes only its first call act. A call that has counted time sends its closing report and
     * then shows the result dialog. A call that never connected hangs up and shows the error
     * dialog.
     */
    public void endCallSafely() {
        if (ended) {
            return;
        }
        cleanupCall();
        if (elapsedSeconds > 0) {
            finishCallRecord(elapsedSeconds);
        } else {
            sendHangUp(true);
            showErrorDialog();
        }
    }

    /**
     * Back goes through the hang-up path and is ignored while the button is still disabled after a
     * recent press.
     */
    @Override
    public void onBackPressed() {
        View hangUpButton = findViewById(R.id.activity_call_phone_hang_up_button);
        if (!hangUpButton.isEnabled()) {
            return;
        }
        onClickHangUpButton(hangUpButton);
    }

    /**
     * The button is disabled for 200 ms against double presses. When connected, the user must
     * confirm; otherwise the hang-up is sent and the screen closes at once. The historyId check
     * repeats sendHangUp's own guard.
     */
    public void onClickHangUpButton(final View view) {
        synchronized (buttonLock) {
            view.setEnabled(false);
            if (connected) {
                showEndConfirmDialog();
            } else {
                if (historyId > 0) {
                    sendHangUp(true);
                }
                exitCall();
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200L);
        }
    }

    /**
     * A selected mic button means muted, so the track is enabled when the button is not selected.
     */
    public void onClickMicButton(View view) {
        synchronized (buttonLock) {
            view.setSelected(!view.isSelected());
            setMicEnabled(!view.isSelected());
        }
    }

    /**
     * Male users need the purchase flag and at least 2 stars, the same threshold as the timer's
     * cut-off. When blocked, the call is torn down, a hang-up is sent and the dialog closes the
     * screen; the early return skips re-enabling the button. Otherwise loading stays up until the
     * STREAM handler or a teardown hides it.
     */
    public void onClickReceiveCallButton(final View view) {
        synchronized (buttonLock) {
            view.setEnabled(false);
            if (UserSession.getCurrentUser().getGenderType() == Gender.MALE) {
                boolean blocked = false;
                SharedPreferences prefs = getSharedPreferences("postme_pref",
                        Context.MODE_PRIVATE);
                boolean purchased = prefs.getBoolean("is_purchased", false);
                if (!purchased) {
                    showStarPurchaseDialog();
                    blocked = true;
                } else if (UserSession.getCurrentUser().starNum < 2) {
                    showStarShortageDialog();
                    blocked = true;
                }
                if (blocked) {
                    cleanupCall();
                    sendHangUp(true);
                    return;
                }
            }

            showLoading();
            waitForPartner(0);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200L);
        }
    }

    /**
     * Toggles the speakerphone. It also raises the voice-call stream to its maximum in
     * communication mode, and onDestroy restores the volume and turns the speaker off.
     */
    public void onClickSpeakerButton(View view) {
        synchronized (buttonLock) {
            view.setSelected(!view.isSelected());

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            MediaPlayer player = new MediaPlayer();

            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(view.isSelected());
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.release();
        }
    }

    /**
     * Field initializers run at construction, so this listener exists before onCreate requests
     * focus. A full or transient loss ends the call; gain and every other change, ducking
     * included, are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                        default:
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            endCallSafely();
                            break;
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_phone);

        isReceiving = getIntent().getBooleanExtra("is_received", false);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Captured before anything on this screen changes the volume, so onDestroy can restore it.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        bindViews();
        showLoading();

        CallInfo caller = (CallInfo) getIntent().getSerializableExtra("caller_info");
        // When focus is refused, historyId is taken from caller_info if present so that
        // endCallSafely's hang-up reaches the server. On the placing side it stays 0 and nothing
        // is sent.
        if (!requestAudioFocus()) {
            if (caller != null) {
                historyId = caller.id;
            }
            endCallSafely();
            return;
        }
        // The answering side takes every call detail from caller_info and opens the peer
        // immediately, with the poller already pointed at the call.
        if (isReceiving) {
            historyId = caller.id;
            partnerId = caller.fromId;
            prepareRingtone(AudioManager.STREAM_MUSIC);
            peerKey = AesCipher.decryptAes(caller.zenlevikApiKey, AesCipher.key);
            timeoutSeconds = caller.timeoutSeconds;
            retryLimit = caller.retryLimit;

            CallPoller poller = CallPoller.getInstance();
            if (poller != null) {
                poller.setTargetId(historyId);
                poller.setCountListener(callStatusListener);
            }
            startPeerConnection();
        } else {
            User user = (User) getIntent().getSerializableExtra("user_info");
            partnerId = user.id;
            // The placing side rings on the voice-call stream and waits for loadCallInfo before
            // opening the peer.
            prepareRingtone(AudioManager.STREAM_VOICE_CALL);
            loadCallInfo();
        }
    }

    /**
     * Stops the poller completely and undoes the audio changes: restores the volume, turns the
     * speaker off and releases focus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CallPoller poller = CallPoller.getInstance();
        if (poller != null) {
            poller.stop();
        }
        hideLoading();
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, originalVolume, 0);
        audioManager.setSpeakerphoneOn(false);
        abandonAudioFocus();
    }

    @Override
    protected void onPause() {
        // The volume keys control the voice-call stream only while this screen is resumed.
        setVolumeControlStream(Integer.MIN_VALUE);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the screen on, and turns it on, only while the activity is visible; onStop clears
        // both flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onStop();
    }
}

/*
 * Runs one video call with a partner, as the caller or, when the intent's "is_received" flag is
 * set, as the callee. The caller loads call details through a loader and the callee reads them
 * from the intent. Both then open a Peer whose id joins the call history id and a user id. The
 * callee finds the caller's peer and places the media call, and the caller answers it. Once the
 * remote stream arrives, a one-second timer counts the call, reports time every 30 seconds and can
 * end it. Every exit goes through tearDownCall, whose finishing flag lets endCallWithResult act
 * only once.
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
import android.text.Html;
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

import io.zenlevik.Peer.Browser.Canvas;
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

/**
 * ビデオ通話画面
 */
public class VideoCallActivity extends Activity {

    /** ロックオブジェクト: リソース解放 */
    private static final Object cleanupLock = new Object();
    /** ロックオブジェクト: 呼び出し音 */
    private static final Object ringtoneLock = new Object();
    /** ロックオブジェクト: プログレスダイアログ */
    private static final Object progressLock = new Object();
    /** ロックオブジェクト: ボタン */
    private static final Object buttonLock = new Object();

    /** メディアプレイヤー: 呼び出し音 */
    private MediaPlayer ringPlayer;
    /** プログレスダイアログ */
    private LoadingDialog progressDialog;

    /** ピア */
    private Peer peer;
    /** メディアコネクション */
    private MediaConnection mediaConnection;
    /** リモートの映像ストリーム */
    private MediaStream remoteStream;
    /** ローカルの映像ストリーム */
    private MediaStream localStream;

    /** スターの表示ラベル */
    private TextView starNumText;
    /** 経過時間表示ラベル */
    private TextView elapsedTimeText;
    /** 通話情報表示領域 */
    private View callInfoArea;
    /** マイクボタン */
    private View micButton;
    /** スピーカーボタン */
    private View speakerButton;
    /** カメラ切り替えボタン */
    private View switchCameraButton;
    /** カメラオフボタン */
    private View cameraOffButton;
    /** 着信応答ボタンエリア */
    private View receiveCallButtonArea;
    /** マイクボタンエリア */
    private View micButtonArea;
    /** カメラオフボタンエリア */
    private View cameraOffButtonArea;
    /** スピーカーボタンエリア */
    private View speakerButtonArea;
    /** カメラ切り替えボタンエリア */
    private View switchCameraButtonArea;
    /** リモートVideoのView(大きい画面の方) */
    private Canvas remoteCanvas;
    /** ローカルVideoのView(小さい画面の方) */
    private Canvas localCanvas;

    /** 通話開始前の表示エリア */
    private View receiveArea;
    /** 通話中の動画エリア */
    private View videoArea;

    /** 接続しているかチェックするフラグ */
    private boolean callConnected = false;
    /** 画面を終了しようとしているフラグ */
    private boolean finishing = false;
    /** 不在かどうかのチェック */
    private boolean partnerMissing = false;
    /** Peer Connection インプロセス */
    private boolean peerConnecting = false;
    /** ピア接続後に失敗処理を行うフラグ */
    private boolean pendingRetry = false;
    /** 受電モードフラグ */
    private boolean isReceivedCall = false;
    /** 通話履歴ID */
    private long historyId = 0;
    /** 相手のユーザID */
    private long partnerId = 0;
    /** SkyWayのAPIキー */
    private String peerKey = "";
    /** 経過秒 */
    private int elapsedSeconds = 0;
    /** 消費したスター数 */
    private int consumedStars = 0;
    /** 最大時間 */
    private int maxDurationSeconds = 0;
    /** 最大リトライ回数 */
    private int maxRetries = 0;
    /** 現在の音声の大きさ */
    private int savedVolume = 0;

    /** 経過時間タイマー */
    private Timer timer = new Timer();
    /** 経過時間タスク */
    private TimerTask timerTask = null;

    /**
     * ポーリングリスナー
     */
    private CallPoller.CountListener callStatusListener = new CallPoller.CountListener() {

        // Receives status codes from the shared CallPoller for this call's history id. Only the
        // ring-off and time-out failures act, and only while no media stream has connected. If the
        // Peer is still opening, the failure is deferred through pendingRetry and handled by the
        // OPEN callback in bindPeer, so it runs after the Peer has opened rather than during its
        // setup.
        public void onCount(int code) {
            // CallPhoneWait.fromValue maps the raw code. The calling, partner-known and success
            // states are left alone, because the connected state comes from the media STREAM event
            // in bindMediaConnection, not from these codes.
            switch (CallPhoneWait.fromValue(code)) {
            case CALL_PHONE_WAIT_CALLING_PARTNER_DONT_KNOW: {
                    // わからない時になにもしない
                    break;
                }
            case CALL_PHONE_WAIT_CALLING_PARTNER_KNOW: {
                    // 相手を知っている時になにもしない
                    break;
                }
            case CALL_PHONE_WAIT_SUCCESS: {
                    // 成功時にもしない
                    break;
                }
            // Both failure codes share one path.
            case CALL_PHONE_WAIT_FAILED_RING_OFF:
            case CALL_PHONE_WAIT_FAILED_TIME_OUT: {
                    // 電話失敗を処理
                    if (callConnected == false) {
                        // peerConnecting is true from initPeer until the Peer's OPEN or ERROR
                        // callback clears it.
                        if (peerConnecting) {
                            pendingRetry = true;
                        } else {
                            handleCallFailure();
                        }
                    }
                    break;
                }
            default: {
                    // 変な場合に何もしない
                }
            }
        }
    };
    
    //======================================================
    // Override Methods
    //======================================================

    /**
     * 画面が作成されたタイミング
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);

        // 受信モードか見る
        isReceivedCall = getIntent().getBooleanExtra("is_received", false);

        // 音量を保持する
        savedVolume = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        // bindViews reads isReceivedCall to choose the caller or callee layout, so the flag must
        // be read from the intent before this call.
        bindViews();
        // The progress dialog stays up until the Peer opens, the outgoing loader fails, or
        // teardown hides it.
        showProgress(false);

        // 着信情報を取得する
        CallInfo callerInfo = (CallInfo)getIntent().getSerializableExtra("caller_info");
        // Without audio focus the call ends at once. historyId is copied first, when caller info
        // exists, so endCallWithResult can send the hang-up for this call. With zero elapsed
        // seconds it takes the hang-up and error-dialog path.
        if (requestAudioFocus() == false) {
            if (callerInfo != null) {
                this.historyId = callerInfo.id;
            }
            endCallWithResult();
            return;
        }

        // 着信と発信で処理を分ける
        if (isReceivedCall) {
            // Callee path: caller_info must be present here, because its fields are read without a
            // null check.
            this.historyId = callerInfo.id;
            this.partnerId = callerInfo.fromId;
            // The incoming ring plays on the music stream, while the outgoing ringback uses the
            // voice-call stream.
            prepareRingtone(AudioManager.STREAM_MUSIC);

            // The peer key arrives encrypted and is decrypted with AesCipher before initPeer puts
            // it into the PeerOption.
            this.peerKey = AesCipher.decryptAes(callerInfo.zenlevikApiKey, AesCipher.key);
            this.maxDurationSeconds = callerInfo.timeoutSeconds;
            this.maxRetries = callerInfo.retryLimit;

            // ポーリングスタートする
            CallPoller poller = CallPoller.getInstance();
            // Polling is pointed at this call's history id, and failure codes then reach
            // callStatusListener. When no poller instance exists, failures are seen only through
            // the Peer and media callbacks.
            if (poller != null) {
                poller.setTargetId(this.historyId);
                poller.setCountListener(callStatusListener);
            }

            // The callee opens its Peer right away but places the media call only after the
            // receive button is pressed.
            initPeer();
        } else {
            // Caller path: user_info supplies the partner id. historyId stays 0 until loadCallInfo
            // returns, which keeps sendHangUp from contacting the server before then.
            this.partnerId = ((User) getIntent().getSerializableExtra("user_info")).id;
            prepareRingtone(AudioManager.STREAM_VOICE_CALL);
            // The caller's Peer is created only after the call-info loader succeeds, inside its
            // onLoadFinished.
            loadCallInfo();
        }
    }

    /**
     * 画面が終了したタイミング
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // ポーリング終了
        CallPoller poller = CallPoller.getInstance();
        if (poller != null) {
            // stop() is called on the shared poller here, whereas clearCallStatusListener during
            // teardown only detaches this screen's listener.
            poller.stop();
        }

        hideProgress();
        // 音量を元に戻す
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Restores the voice-call volume saved in onCreate and turns the speakerphone back off,
        // undoing what onClickSpeakerButton changed during the call.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, this.savedVolume,0);
        audioManager.setSpeakerphoneOn(false);

        // Pairs with requestAudioFocus in onCreate, which runs even when the screen ends early.
        abandonAudioFocus();
    }

    /**
     * 画面が表示されるタイミング
     */
    @Override
    protected void onStart() {
        // The screen is woken and kept on while visible; onStop clears both flags again.
        super.onStart();
        // 画面を点灯させ、点灯したままにする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 画面が隠蔽するタイミング
     */
    @Override
    protected void onStop() {
        // Clears the same flags added in onStart, so the display may sleep once this screen is
        // hidden.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    /**
     * バックキーが処理されたタイミング
     */
    @Override
    public void onBackPressed() {
        // Back press acts like the hang-up button. It is ignored while that button is disabled
        // during the 200 ms lockout set by onClickHangUpButton.
        View button = findViewById(R.id.activity_call_phone_hang_up_button);
        if (!button.isEnabled()) {
            return;
        }
        onClickHangUpButton(button);
    }

    /**
     * Pause状態
     */
    @Override
    protected void onPause() {
        setVolumeControlStream(Integer.MIN_VALUE);
        super.onPause();
    }

    /**
     * Resume状態
     */
    @Override
    protected void onResume() {
        super.onResume();
        // While resumed, the hardware volume keys adjust the voice-call stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }
    
    //======================================================
    // イベントリスナ
    //======================================================
    
    /**
     * オーディオフォーカスのリスナ
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        // Losing focus, permanently or for a while, ends the call through endCallWithResult. The
        // seconds counted so far are then charged, or the error dialog is shown if none were
        // counted. Gaining focus needs no action.
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    // フォーカスを失ったら通話を終了する
                    endCallWithResult();
                    break;
                }
            case AudioManager.AUDIOFOCUS_GAIN: {
                    break;
                }
            default: {
                    // 該当しない時になにもしない
                }
            }            
        }
    };

    //======================================================
    // Public Methods
    //======================================================    
    /**
     * Peer IDを取得する
     * @param userId ユーザID
     * @return Peer ID
     */
    public String buildPeerId(Long userId) {
        // Both sides build peer ids this way, so each can find the other from the shared history
        // id and a user id. For example, history id 42 and user 7 give "42_7". initPeer passes the
        // current user's id, while waitForPartnerPeer and the timer look for partnerId.
        return this.historyId + "_" + userId;
    }
    
    /**
     * 失敗が発生した場合に呼び出される
     */
    public void handleCallFailure() {
        // The callee just closes the screen. The caller also tells the server the call is hung up
        // and shows the timeout dialog, whose OK button calls finishCall.
        if (isReceivedCall) {
            finishCall();
        } else {
            tearDownCall();
            sendHangUp(true);
            showTimeoutDialog();
        }
    }
    
    /**
     * 音声を有効/無効にする
     * @param enabled 有効化する
     */
    public void setAudioEnabled(boolean enabled) {
        // Only the first audio track is toggled. With no stream yet (before initPeer) or no audio
        // track, nothing changes, and initPeer reapplies the mic button state to the new stream.
        if (localStream != null && localStream.getAudioTracks() > 0) {
            localStream.setEnableAudioTrack(0, enabled);
        }
    }

    /**
     * 接続中のステータスリスナ削除
     */
    public void clearCallStatusListener() {
        CallPoller poller = CallPoller.getInstance();
        if (poller != null) {
            poller.setCountListener(null);
        }        
    }

    /**
    * 通話の終了
    */
    public void tearDownCall() {
        // Can run more than once, since each step checks for null or repeats harmlessly. Setting
        // finishing here is what makes endCallWithResult return early and the timer tick stop. It
        // does not close the Activity; that is left to finishCall.
        hideProgress();
        finishing = true;
        stopRingtone();
        stopTimer();

        // 通話を終了する
        releaseResources();
        // ポーリング終了
        clearCallStatusListener();
    }

    /**
     * 画面の終了
     */
    public void finishCall() {
        // Tears down, asks MessageDao to mark messages for partnerId as read, then closes the
        // screen. Every dialog's final button routes here.
        tearDownCall();
        // メッセージが既読にする
        MessageDao dao = new MessageDao(this);
        dao.markReadForUser(Long.valueOf(this.partnerId));   
        finish();
    }
    
    /**
     * 通話結果の処理
     */
    public void endCallWithResult() {
        // finishing is set by tearDownCall, so repeated triggers (focus loss, peer error, media
        // close, the confirm dialog) reach the result logic only once.
        if (finishing) {
            return;
        }
        tearDownCall();

        // A call that counted at least one second goes to final charging and the result dialog.
        // One that never connected (0 seconds) sends a hang-up and shows the error dialog.
        if (this.elapsedSeconds > 0) {
            finalizeCallCharge(this.elapsedSeconds);
        } else {
            sendHangUp(true);
            showErrorDialog();
        }
    }

    /**
     * カメラオフボタンの押下の処理
     */
    public void onClickCameraOffButton(View button) {
        // A selected button means the camera is off, so the first video track is enabled only
        // while unselected. The button stays disabled until showInCallLayout, by which time the
        // local stream is rendering.
        synchronized (buttonLock) {
            button.setSelected(!button.isSelected());
            this.localStream.setEnableVideoTrack(0, !button.isSelected());
        }
    }
     
     /**
     * 切断ボタンの押下の処理
     */
    public void onClickHangUpButton(final View button) {
        synchronized (buttonLock) {
            // Disabled for 200 ms to absorb repeated taps; onBackPressed also checks this state.
            button.setEnabled(false);

            // During a connected call the user must confirm, and endCallWithResult then charges
            // the call. Before connection the screen closes at once, sending a hang-up only if a
            // history id has been assigned.
            if (this.callConnected) {
                showEndConfirmDialog();
            } else {
                if (this.historyId > 0) {
                    sendHangUp(true);
                }
                finishCall();
            }

            (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        button.setEnabled(true);
                    }
                }, 200);
        }
    }

    /**
     * マイクボタンの押下の処理
     */
    public void onClickMicButton(View button) {
        synchronized (buttonLock) {
            // Selected means muted, so audio is enabled only while the button is unselected.
            button.setSelected(!button.isSelected());
            setAudioEnabled(!button.isSelected());
        }
    }

    /**
     * かかってくるボタンの押下の処理
     */
    public void onClickReceiveCallButton(final View button) {
        synchronized (buttonLock) {
            // Disabled for 200 ms, or left disabled when the checks below abort the call.
            button.setEnabled(false);

            final User user = UserSession.getCurrentUser();
            // Only male users are checked. They need the purchase flag in shared preferences and
            // at least 3 stars; otherwise the purchase or shortage dialog is shown, the call is
            // torn down and a hang-up is sent. For example, a purchased user with 2 stars gets the
            // shortage dialog, whose OK calls finishCall.
            if (user.getGenderType() == Gender.MALE) {
                boolean abort = false;

                // ユーザが購入したか見る
                if (!getSharedPreferences("postme_pref", Context.MODE_PRIVATE).getBoolean("is_purchased", false)) {
                    showStarPurchaseDialog();
                    abort = true;
                } else if (user.starNum.intValue() < 3) {
                    showStarShortageDialog();
                    abort = true;
                }
                if (abort) {
                    tearDownCall();
                    sendHangUp(true);
                    return;
                }
            }
            // The progress dialog covers the peer lookup; it is hidden when the remote stream
            // arrives or on teardown.
            showProgress(false);
            // Starts the partner lookup at attempt 0; it retries itself on a delay.
            waitForPartnerPeer(0);

            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    button.setEnabled(true);
                }
            }, 200);
        }
    }

    /**
     * スピーカーボタンの押下の処理
     */
    public void onClickSpeakerButton(View button) {
        synchronized (buttonLock) {
            // Selected means speakerphone on. showInCallLayout calls this once on connect, so from
            // the initial unselected state the call begins on speakerphone.
            button.setSelected(!button.isSelected());
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            MediaPlayer mp = new MediaPlayer();
            
            int volume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The speakerphone follows the new selected state, after the device is switched to
            // communication mode.
            am.setSpeakerphoneOn(button.isSelected());
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.release();
        }     
    }

    /**
     * カメラスイッチボタンの押下の処理
     */
    public void onClickSwitchCameraButton(final View button) {
        synchronized (buttonLock) {
            // Locked for 700 ms while switchCamera runs, which stops rapid repeated switches; the
            // selected state only mirrors each toggle.
            button.setEnabled(false);
            button.setSelected(!button.isSelected());
            this.localStream.switchCamera();

            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    button.setEnabled(true);
                }
            } , 700);
        }
    }
    
    //======================================================
    // Private Methods
    //======================================================

    /**
     * Peerのイベントを登録する
     * @param peer ピア
     */
    private void bindPeer(final Peer peer) {
        // OPEN clears peerConnecting. It then either runs the failure that polling deferred
        // through pendingRetry, or starts the prepared ring. For the caller this ring plays while
        // waiting for the callee to place the media call.
        peer.on(Peer.PeerEventEnum.OPEN, new OnCallback() {
            public void onCallback(Object object) {
                peerConnecting = false;
                hideProgress();
                if (pendingRetry) {
                    handleCallFailure();
                } else {
                    startRingtone();
                }
            }
        });

        // The caller's side of the connection: the incoming call is answered with the local stream
        // and its events are bound. A payload that is not a MediaConnection ends the call.
        peer.on(Peer.PeerEventEnum.CALL, new OnCallback() {
            public void onCallback(Object object) {
                if (!(object instanceof MediaConnection)) {
                    endCallWithResult();
                    return;
                }

                mediaConnection = (MediaConnection)object;
                mediaConnection.answer(localStream);
                bindMediaConnection(mediaConnection);
            }
        });

        peer.on(Peer.PeerEventEnum.CLOSE, new OnCallback() {
            public void onCallback(Object object) {
            }
        });

        peer.on(Peer.PeerEventEnum.DISCONNECTED, new OnCallback() {
            public void onCallback(Object object) {
            }
        });

        // Any peer error hides progress, pauses the ring, drops the media connection and ends the
        // call through endCallWithResult. That charges the call if seconds were counted, and
        // otherwise shows the error dialog.
        peer.on(Peer.PeerEventEnum.ERROR, new OnCallback() {
            public void onCallback(Object object) {
                peerConnecting = false;
                hideProgress();
                pauseRingtone();

                closeMediaConnection();
                endCallWithResult();
            }
        });
    }

    /**
     * 不具合報告を送信する
     * @param message 報告メッセージ
     */
    private void submitCallReport(final String message) {
        // Progress stays up until the report result arrives.
        showProgress(false);
        // In this class, loader id 37 is used only for reports, so restartLoader replaces an
        // earlier report load but not the hang-up or call-info loaders. The loader gets the
        // maximum duration times 1000; for example, 60 seconds is passed as 60000.
        getLoaderManager().restartLoader(37, null, new LoaderManager.LoaderCallbacks<CallPhoneReportLoader.Result>() {

                @Override
                public Loader<CallPhoneReportLoader.Result> onCreateLoader(int id, Bundle args) {
                    // Loaderの生成
                    Loader<CallPhoneReportLoader.Result> loader = new CallPhoneReportLoader(VideoCallActivity.this, historyId, message, maxDurationSeconds * 1000);
                    loader.forceLoad();
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<CallPhoneReportLoader.Result> loader, CallPhoneReportLoader.Result data) {
                    hideProgress();
                    // On failure, the network error dialog's retry button resends the same
                    // message. On success, the sent dialog leads to finishCall.
                    if (!data.success) {
                        showNetworkErrorDialog(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    submitCallReport(message);
                                }
                            });
                    } else {
                        showReportSentDialog();
                    }
                }

                @Override
                public void onLoaderReset(Loader<CallPhoneReportLoader.Result> arg0) {}

            });        
    }

    /**
     * スター表示されます
     * @param starNum スター数
     */
    private void showStarNum(int starNum) {
        final User user = UserSession.getCurrentUser();
        // Stars are shown only to male users; otherwise the label stays as laid out.
        if (this.starNumText != null && user.getGenderType() == Gender.MALE) {
            this.starNumText.setVisibility(View.VISIBLE);
            this.starNumText.setText(getString(R.string.activity_video_call_star_num, starNum));
        }        
    }

    /**
     * MediaConnectionのイベントを解除します
     * @param mediaConnection MediaConnection
     */
    private void unbindMediaConnection(MediaConnection mediaConnection) {
        // Passing null for each event detaches the handlers set in bindMediaConnection.
        if (mediaConnection != null) {
            mediaConnection.on(MediaConnection.MediaEventEnum.STREAM, null);
            mediaConnection.on(MediaConnection.MediaEventEnum.CLOSE, null);
            mediaConnection.on(MediaConnection.MediaEventEnum.ERROR, null);
        }
    }

    /**
     * MediaConnectionのイベントを登録する
     */
    private void bindMediaConnection(final MediaConnection mediaConnection) {
        // STREAM is the moment the call counts as connected. Rendering and view changes are posted
        // with runOnUiThread.
        mediaConnection.on(MediaConnection.MediaEventEnum.STREAM, new OnCallback() {
            public void onCallback(Object object) {
                remoteStream = (MediaStream)object;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Remote video goes to the large canvas and local video to the small one.
                        remoteStream.addVideoRenderer(remoteCanvas, 0);
                        localStream.addVideoRenderer(localCanvas, 0);
                        // localCanvasをプレビュー画面の前面に表示する
                        localCanvas.setZOrderMediaOverlay(true);

                        hideProgress();
                        // From here on, callConnected makes polling failures ignored and makes
                        // hang-up ask for confirmation.
                        callConnected = true;
                        pauseRingtone();
                        // startTimer schedules only once, guarded by timerTask, so a repeated
                        // STREAM event does not double the count.
                        startTimer();
                        showInCallLayout();
                    }
                });                
            }
        });
        
        // A close from the other side ends the call; endCallWithResult charges the counted seconds
        // or shows the error dialog.
        mediaConnection.on(MediaConnection.MediaEventEnum.CLOSE, new OnCallback() {
            public void onCallback(Object object) {
                pauseRingtone();
                closeMediaConnection();
                endCallWithResult();
            }
        });

        mediaConnection.on(MediaConnection.MediaEventEnum.ERROR, new OnCallback() {
            public void onCallback(Object object) {
            }
        });
    }

    /**
     * ピアの削除
     * @param peer ピア
     */
    private void unbindPeer(Peer peer) {
        // Clears every peer event, including CONNECTION, which bindPeer never sets.
        peer.on(Peer.PeerEventEnum.OPEN, null);
        peer.on(Peer.PeerEventEnum.CONNECTION, null);
        peer.on(Peer.PeerEventEnum.CALL, null);
        peer.on(Peer.PeerEventEnum.CLOSE, null);
        peer.on(Peer.PeerEventEnum.DISCONNECTED, null);
        peer.on(Peer.PeerEventEnum.ERROR, null);
    }

    /**
     * 通話の終了を通知します
     * @param retry 再試行するかどうか
     */
    private void sendHangUp(final boolean retry) {
        // Nothing is sent until a history id exists, for example while the caller's call-info load
        // is still running.
        if (historyId <= 0) {
            return;
        }
        // Loader id 38 is reused, so a newer hang-up restarts any earlier one still loading.
        getLoaderManager().restartLoader(38, null, new LoaderManager.LoaderCallbacks<HangUpLoader.Result>() {

                @Override
                 public Loader<HangUpLoader.Result> onCreateLoader(int id, Bundle args) {
                    // Loaderの生成
                    Loader<HangUpLoader.Result> loader = new HangUpLoader(VideoCallActivity.this, historyId);
                    loader.forceLoad();
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<HangUpLoader.Result> loader, HangUpLoader.Result data) {
                    // 再び試みる
                    if (!data.success && retry) {
                        sendHangUp(false);
                    }
                }

                @Override
                public void onLoaderReset(Loader<HangUpLoader.Result> arg0) {}

            });     
    }

    /**
     * 対向ピアーへの通話
     * @param attempts クエリの回数
     */
    private void waitForPartnerPeer(final int attempts) {
        // If the Peer was already released, the call ends instead of searching.
        if (this.peer == null) {
            endCallWithResult();
            return;
        }

        this.peer.listAllPeers(new OnCallback() {
            public void onCallback(Object object) {
                // releaseResources may clear peer while the listing is in flight; the result is
                // then dropped.
                if (peer == null) {
                    return;
                }

                if ((object instanceof JSONArray)) {
                    JSONArray peers = (JSONArray)object;

                    // Scans the listed peer ids for the one built from the partner's id. A match
                    // places the media call with the local stream, binds its events and stops the
                    // search. Entries that cannot be read as strings are skipped.
                    for (int i = 0; peers.length() > i; i++) {
                        try {
                            String peerId = peers.getString(i);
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

                // Lists up to four times (attempts 0 to 3), two seconds apart. The partner
                // therefore has about six seconds after the first listing to appear, before the
                // call ends with zero seconds and the error dialog.
                if (attempts < 3) {
                    (new Handler()).postDelayed(new Runnable() {
                            public void run() {
                                waitForPartnerPeer(attempts + 1);
                            }
                        }, 2000);
                } else {
                    endCallWithResult();
                }
            }
        });
    }

    /**
     * 発信情報のローダーを起動します
     */
    private void loadCallInfo() {
        // Loader id 36 fetches the caller's call details for a video call to partnerId.
        getLoaderManager().restartLoader(36, null, new LoaderManager.LoaderCallbacks<CallPhoneLoader.Result>() {

                @Override
                public Loader<CallPhoneLoader.Result> onCreateLoader(int id, Bundle args) {
                     // Loaderの生成
                     Loader<CallPhoneLoader.Result> loader = new CallPhoneLoader(VideoCallActivity.this, partnerId, CallPhoneType.CALL_PHONE_TYPE_VIDEO);
                     loader.forceLoad();                    
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<CallPhoneLoader.Result> loader, CallPhoneLoader.Result data) {
                    // On failure the ring player is released before it ever started, and a hang-up
                    // is attempted (skipped while historyId is still 0). The error dialog then
                    // leads to finishCall.
                    if (!data.success) {
                        hideProgress();
                        stopRingtone();
                        sendHangUp(true);
                        showErrorDialog();
                        return;
                    }
                    // Success fills the same fields the callee takes from caller_info, then starts
                    // polling and the Peer in the same order as the callee path in onCreate.
                    peerKey = AesCipher.decryptAes(data.zenlevikApiKey, AesCipher.key);
                    historyId = data.callId;
                    maxDurationSeconds = data.timeoutSeconds;
                    maxRetries = data.retryLimitNum;

                    CallPoller poller = CallPoller.getInstance();
                    if (poller != null) {
                        poller.setTargetId(data.callId);
                        poller.setCountListener(callStatusListener);
                    }
                    initPeer();
                }

                @Override
                public void onLoaderReset(Loader<CallPhoneLoader.Result> arg0) {}

            });     
    }

    /**
     * ピアの初期化
     */
    private void initPeer() {
        // Resets callConnected and marks the Peer as opening until OPEN or ERROR arrives; the
        // polling listener reads this flag.
        this.callConnected = false;
        this.peerConnecting = true;

        // Peerを作成する
        PeerOption option = new PeerOption();
        option.key = peerKey;
        option.domain = "videocall.example";

        // The Peer id uses the current user's id, matching what the partner looks for through
        // buildPeerId(partnerId).
        peer = new Peer(this, buildPeerId(UserSession.getCurrentUser().id), option);

        // ピアーへ接続する
        bindPeer(peer);
        // The Navigator is initialised with the new Peer before the local stream is requested; the
        // stream is later answered or sent in a call.
        Navigator.initialize(peer);
        localStream = Navigator.getUserMedia(new MediaConstraints());        

        // マイク状況を設定する
        if (this.micButton.isSelected()) {
            // Carries an earlier mute choice over to the newly created local stream.
            setAudioEnabled(false);
        }
    }
    
    /**
     * ビューをバインド
     */
    private void bindViews() {
        this.starNumText = findViewById(R.id.activity_call_phone_star_num);
        this.elapsedTimeText = findViewById(R.id.activity_call_phone_elapsed_time);
        TextView statusText = findViewById(R.id.activity_call_phone_status_text);
        this.callInfoArea = findViewById(R.id.activity_call_phone_call_info_area);
        this.micButton = findViewById(R.id.activity_call_phone_mic_button);
        this.micButtonArea = findViewById(R.id.activity_call_phone_mic_button_area);
        this.cameraOffButton = findViewById(R.id.activity_call_phone_camera_off_button);
        this.cameraOffButtonArea = findViewById(R.id.activity_call_phone_camera_off_button_area);
        this.switchCameraButton = findViewById(R.id.activity_call_phone_switch_camera_button);
        this.switchCameraButtonArea = findViewById(R.id.activity_call_phone_switch_camera_button_area);
        this.speakerButton = findViewById(R.id.activity_call_phone_speaker_button);
        this.speakerButtonArea = findViewById(R.id.activity_call_phone_speaker_button_area);
        this.receiveCallButtonArea = findViewById(R.id.activity_call_phone_receive_call_button_area);
        this.receiveArea = findViewById(R.id.activity_video_call_receive_area);
        this.videoArea = findViewById(R.id.activity_video_call_video_area);
        this.remoteCanvas = findViewById(R.id.remoteVideoView);
        this.localCanvas = findViewById(R.id.localVideoView);
        TextView userNameText = findViewById(R.id.activity_call_phone_user_name);
        RoundedImageView profileIcon = findViewById(R.id.activity_call_phone_user_icon);
        TextView callInfoText = findViewById(R.id.activity_call_phone_call_info);

        // Speaker and camera buttons stay disabled until showInCallLayout, because their handlers
        // act on an active call and stream.
        this.speakerButton.setEnabled(false);

        this.cameraOffButton.setEnabled(false);
        this.switchCameraButton.setEnabled(false);

        // The callee sees the caller's name, gender-dependent detail text and no in-call buttons.
        // The caller sees the partner's name, no info area and no receive button.
        if (this.isReceivedCall) {
            userNameText.setText(((CallInfo)getIntent().getSerializableExtra("caller_info")).userName);
            statusText.setText(R.string.activity_call_phone_status_send);

            final User user = UserSession.getCurrentUser();
            if (user.getGenderType() == Gender.MALE) {
                // The male detail string is passed through Html.fromHtml, unlike the female one.
                callInfoText.setText( Html.fromHtml( getString(R.string.activity_video_call_receive_detail_text_for_men)) );
            } else {
                callInfoText.setText(R.string.activity_video_call_receive_detail_text_for_female);
            }

            this.micButtonArea.setVisibility(View.GONE);
            this.speakerButtonArea.setVisibility(View.GONE);
            this.cameraOffButtonArea.setVisibility(View.GONE);
            this.switchCameraButtonArea.setVisibility(View.GONE);
        } else {
            userNameText.setText(((User)getIntent().getSerializableExtra("user_info")).username);
            statusText.setText(R.string.activity_call_phone_status_receive);
            this.callInfoArea.setVisibility(View.INVISIBLE);
            this.receiveCallButtonArea.setVisibility(View.GONE);
        }
        
        // アイコン画像を表示する
        Bitmap icon = getIntent().getParcelableExtra("profile_image");
        // The profile image extra is optional; without it the icon keeps its layout default.
        if (icon != null) {
            profileIcon.setImageBitmap(icon);
        }
    }
    
    /**
     * MediaConnectionの終了
     */
    private void closeMediaConnection() {
        // callConnected is cleared first, so polling failure codes are acted on again.
        this.callConnected = false;
        if (this.mediaConnection != null) {
            // Handlers are detached before closing, so this close does not reach the CLOSE handler
            // bound in bindMediaConnection; close() is called only while the connection is open.
            unbindMediaConnection(this.mediaConnection);
            if (this.mediaConnection.isOpen()) {
                this.mediaConnection.close();
            }
            this.mediaConnection = null;
        }
    }

    /**
     * SkyWayのリソースの解放を行います
     */
     private void releaseResources() {
        // Serialised on cleanupLock, a static lock shared by all instances. Order: media
        // connection, local and remote streams, Navigator, then the Peer.
        synchronized (cleanupLock) {
            closeMediaConnection();
            if (this.localStream != null) {
                this.localStream.close();
                this.localStream = null;
            }
            if (this.remoteStream != null) {
                this.remoteStream.close();
                this.remoteStream = null;
            }

            if (this.mediaConnection != null) {
                if (this.mediaConnection.isOpen()) {
                    this.mediaConnection.close();
                }
                unbindMediaConnection(this.mediaConnection);
                this.mediaConnection = null;
            }

            // Navigator.terminate runs even when no Peer exists.
            Navigator.terminate();
            if (this.peer != null) {
                // Peer handlers are detached before disconnect and destroy, each of which runs
                // only if not already done. The field is then nulled, so callbacks that check peer
                // == null ignore late results.
                unbindPeer(this.peer);
                if (!this.peer.isDisconnected()) {
                    this.peer.disconnect();
                }
                if (!this.peer.isDestroyed()) {
                    this.peer.destroy();
                }
                this.peer = null;
            }
        }
    }

    /**
     * 通話中のエリアを表示します
     */
    private void showInCallLayout() {
        // Switches from the ringing layout to the in-call layout; each view is null-checked before
        // its visibility changes.
        if (this.callInfoArea != null) {
            this.callInfoArea.setVisibility(View.INVISIBLE);
        }
        if (this.micButtonArea != null) {
            this.micButtonArea.setVisibility(View.VISIBLE);
        }
        if (this.receiveCallButtonArea != null) {
            this.receiveCallButtonArea.setVisibility(View.GONE);
        }
        if (this.videoArea != null) {
            this.videoArea.setVisibility(View.VISIBLE);
        }
        if (this.speakerButtonArea != null) {
            this.speakerButtonArea.setVisibility(View.VISIBLE);
        }
        if (this.switchCameraButtonArea != null) {
            this.switchCameraButtonArea.setVisibility(View.VISIBLE);
        }
        if (this.cameraOffButtonArea != null) {
            this.cameraOffButtonArea.setVisibility(View.VISIBLE);
        }
        if (this.receiveArea != null) {
            this.receiveArea.setVisibility(View.GONE);
        }
        if (this.elapsedTimeText != null) {
            this.elapsedTimeText.setVisibility(View.VISIBLE);
        }
        // Enables the buttons disabled in bindViews, now that the local stream is rendering.
        this.cameraOffButton.setEnabled(true);
        this.switchCameraButton.setEnabled(true);
        this.speakerButton.setEnabled(true);

        updateElapsedText(this.elapsedSeconds);
        // Male users see their current star balance from the session user.
        if (UserSession.getCurrentUser().genderType == Gender.MALE.getValue()) {
            showStarNum(UserSession.getCurrentUser().starNum);
        }

        // Acts as a speaker tap, so from the button's initial unselected state the call starts on
        // speakerphone.
        onClickSpeakerButton(this.speakerButton);        
    }

    /**
     * タイマーの開始
     */
    private void startTimer() {
        // Guarded so only one task is ever scheduled on this Timer.
        if (this.timerTask == null) {
            this.timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The Timer thread only posts; all counting, checks and reports run on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                            public void run() {
                                // Once tearDownCall has set finishing, a tick cancels the timer
                                // and does nothing else.
                                elapsedSeconds++;
                                if (finishing) {
                                    stopTimer();
                                    return;
                                }

                                updateElapsedText(elapsedSeconds);

                                // スター状態を監視する
                                boolean failed = false;
                                final User user = UserSession.getCurrentUser();
                                // Male users below 3 stars are cut off at seconds 29, 59, 89 and
                                // so on, one second before each 30-second report. For example,
                                // with 2 stars at second 59 the call stops and 59 is sent as the
                                // final time.
                                if (user.getGenderType() == Gender.MALE) {
                                    if (UserSession.getCurrentUser().starNum < 3 && elapsedSeconds % 30 == 29) {
                                        failed = true;
                                    }
                                }

                                // 相手のピアがまだ接続しているか確認する
                                peer.listAllPeers(new OnCallback() {
                                    public void onCallback(Object object) {
                                        if (peer == null) {
                                            return;
                                        }

                                        // Sets partnerMissing true when the listing lacks the
                                        // partner's id and false when it has it; a result that is
                                        // not a JSONArray leaves it unchanged.
                                        if ((object instanceof JSONArray)) {
                                            JSONArray peers = (JSONArray)object;
                                            for (int i = 0; peers.length() > i; i++) {
                                                try {
                                                    String peerId = peers.getString(i);
                                                    if (peerId.equals(buildPeerId(partnerId))) {
                                                        partnerMissing = false;
                                                        return;
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            partnerMissing = true;
                                        }
                                    }
                                });

                                // shouldStop combines the star check with partnerMissing as last
                                // set by a listing callback.
                                boolean shouldStop = failed || partnerMissing;
                                if (shouldStop) {
                                    tearDownCall();
                                }

                                // 経過時間を報告する
                                if (elapsedSeconds == 1 || elapsedSeconds % 30 == 0 || shouldStop) {
                                    // Reports go out at second 1, at every multiple of 30 and on
                                    // stop. For example, seconds 1, 30 and 60 are interim charges
                                    // with retry, while a stop at second 45 sends 45 as the final
                                    // charge.
                                    int reportTime = elapsedSeconds;
                                    if (shouldStop) {
                                        finalizeCallCharge(reportTime);
                                    } else {
                                        chargeElapsedWithRetry(reportTime, 0);
                                    }
                                }
                            }
                        });                    
                }
            };

            // 1秒ごとに実行する
            this.timer.schedule(timerTask, 1000, 1000);
        }
    }

    /**
     * タイマーの停止
     */
    private void stopTimer() {
        // A cancelled java.util.Timer discards its tasks and accepts no new ones, so the count
        // ends for the life of this screen; RuntimeExceptions are only printed.
        try {
            timer.cancel();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * タイマー更新
     * @param elapsedSeconds 経過秒
     */
    private void updateElapsedText(final int elapsedSeconds) {
        // Posted through runOnUiThread so callers need not be on the UI thread; a missing label is
        // ignored.
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (elapsedTimeText != null) {
                    elapsedTimeText.setText(formatElapsedTime(elapsedSeconds));
                }
            }
        });        
    }

    /**
     * 経過時間を送信し、失敗時は再試行する
     * @param duration 経過秒
     * @param attempts 試行回数
     */
    private void chargeElapsedWithRetry(final int duration, final int attempts) {
        // Retries a failed interim report while attempts <= maxRetries, starting from 0. With
        // maxRetries 2, sends happen at attempts 0, 1, 2 and 3. After the fourth failure the call
        // is torn down and the same duration is sent as final.
        sendElapsedReport(duration, false, new CallLogTask.CallLogListener() {
            public void onResult(CallLogTask.CallLogResult result) {
                if (!result.success) {
                    if (attempts <= VideoCallActivity.this.maxRetries) {
                        chargeElapsedWithRetry(duration, attempts + 1);                        
                    } else {
                        // 最終的に電話を切ります
                        tearDownCall();
                        VideoCallActivity.this.finalizeCallCharge(duration);
                    }
                    return;
                }
                // If the call ended while this report was in flight and no further second was
                // counted, the reported duration becomes the final charge.
                if (VideoCallActivity.this.finishing && duration == VideoCallActivity.this.elapsedSeconds) {
                    VideoCallActivity.this.finalizeCallCharge(duration);
                }
            }
        });        
    }

    /**
     * 経過時間を送信する
     * @param reportedSeconds 送信秒
     * @param finalizing ファイナルか否か
     */
    private void sendElapsedReport(final int reportedSeconds, boolean finalizing, final CallLogTask.CallLogListener listener) {
        // Durations that are multiples of 30 are saved with the history id in shared preferences
        // before sending. For example, 60 is stored, but 1 or 45 is not.
        int remain = reportedSeconds % 30;
        
        if (remain == 0) {
            SharedPreferences prefs = getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("temp_call_phone_history_seconds", reportedSeconds);
            editor.putLong("temp_call_phone_history_id", this.historyId);
            editor.apply();
        }

        // Interim reports show the light progress style, while final ones use the default style.
        showProgress(!finalizing);

        new CallLogTask(this, this.historyId, reportedSeconds, finalizing, new CallLogTask.CallLogListener() {
            public void onResult(CallLogTask.CallLogResult result) {
                hideProgress();
                if (result.success) {
                    SharedPreferences prefs = getSharedPreferences("postme_pref",
                    Context.MODE_PRIVATE);

                    // The saved entry is removed only if it still holds this duration and history
                    // id, so a newer saved report is kept.
                    if (reportedSeconds % 30 == 0 && prefs.getInt("temp_call_phone_history_seconds", -1) == reportedSeconds &&
                        prefs.getLong("temp_call_phone_history_id", -1) == VideoCallActivity.this.historyId) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("temp_call_phone_history_seconds");
                        editor.remove("temp_call_phone_history_id");
                        editor.apply();
                    }

                    // changedStarNum accumulates into consumedStars, which the result dialog
                    // shows. The returned balance updates both the label and the session user.
                    VideoCallActivity.this.consumedStars = VideoCallActivity.this.consumedStars + result.changedStarNum;
                    showStarNum(result.starNum);

                    User user = UserSession.getCurrentUser();
                    user.starNum = result.starNum;
                    UserSession.setCurrentUser(user);
                }
                // The listener runs on both success and failure, after the progress dialog is
                // hidden.
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[0]);
    }

    /**
     * 通話料金を確定する
     * @param duration 持続時間
     */
    private void finalizeCallCharge(final int duration) {
        // Sends the duration with finalizing set. Success shows the result dialog with
        // consumedStars. Failure offers a retry that sends the same duration again, as often as
        // the user taps it.
        sendElapsedReport(duration, true, new CallLogTask.CallLogListener() {
            public void onResult(CallLogTask.CallLogResult result) {
                if (result.success) {
                    VideoCallActivity.this.showCallResultDialog(consumedStars);
                } else {
                    VideoCallActivity.this.showNetworkErrorDialog(new DialogInterface.OnClickListener() { 
                        public void onClick(DialogInterface dialog, int which) {
                            VideoCallActivity.this.finalizeCallCharge(duration);
                        }
                    });
                }
            }
        });        
    }

    /**
     * コール結果ダイアログの表示
     * @param consumedStars 消費されたスター数
     */
    private void showCallResultDialog(int consumedStars) {
        (new CallHistoryStore(this)).insertCallHistory(this.partnerId, CallPhoneType.CALL_PHONE_TYPE_VIDEO, this.elapsedSeconds);
        // A local call history row with the elapsed seconds is saved just before the message is
        // built.
        String content = getString(R.string.dialog_call_phone_result_message, formatElapsedTime(this.elapsedSeconds));
        // consumedStars is shown negated, so 6 consumed stars appear as -6; when nothing was
        // consumed the extra line is omitted.
        if (consumedStars != 0) {
            content += getString(R.string.dialog_call_phone_result_message_append_men, -consumedStars);
        }

        // Not cancelable, so the user must choose OK, which calls finishCall, or the report
        // option.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_video_call_result_title)
            .setMessage(content)
            .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    VideoCallActivity.this.finishCall();
                }})
            .setNegativeButton(R.string.dialog_call_phone_result_negative_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    VideoCallActivity.this.showReportDialog();
                }})
            .setCancelable(false)
            .create();
        dialog.show();        
    }

    /**
     * レポートダイアログを表示する
     */
    private void showReportDialog() {
        // Cancel closes the screen, and send submits the text through submitCallReport.
        CallPhoneBugReportDialog bugReportDialog = new CallPhoneBugReportDialog(this, new CallPhoneBugReportDialog.BugReportListener() {

            public void onCancel() {
                VideoCallActivity.this.finishCall();
            }

            public void onSend(String message) {
                VideoCallActivity.this.submitCallReport(message);
            }
        });
        EditText messageInput = bugReportDialog.getMessageInput();

        final AlertDialog dialog = bugReportDialog.create();
        dialog.show();
        // The dialog's buttons are available only after show(), so the send button is disabled
        // here and then tracks whether the text is empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        messageInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });        
    }

    /**
     * 報告送信完了ダイアログの表示
     */
    private void showReportSentDialog() {
          AlertDialog dialog = new AlertDialog.Builder(this)
              .setTitle(R.string.dialog_call_phone_result_bug_report_title)
              .setMessage(R.string.dialog_call_phone_result_bug_report_message)
              .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      VideoCallActivity.this.finishCall();
                  }})
              .setCancelable(false)
              .create();
          dialog.show();        
    }

    /**
     * タイムアウトダイアログ表示
     */
    private void showTimeoutDialog() {
        // Shown only to the caller after a failure; OK is the only way out and calls finishCall.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_call_phone_timeout_title)
            .setMessage(R.string.dialog_call_phone_timeout_message)
            .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    VideoCallActivity.this.finishCall();
                }})
            .setCancelable(false)
            .create();
        dialog.show();        
    }

    /**
     * エラー表示ダイアログ
     */
    private void showErrorDialog() {
        // Shown when a call ends without a counted second or the call-info load fails; OK calls
        // finishCall.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_video_call_error_title)
            .setMessage(R.string.dialog_call_phone_error_message)
            .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    VideoCallActivity.this.finishCall();
                }})
            .setCancelable(false)
            .create();
        dialog.show();        
    }

    /**
     * スター不足ダイアログ
     */
    private void showStarShortageDialog() {
        // Shown to male users with fewer than 3 stars at the receive button; the call is already
        // torn down.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_video_call_shortage_star_title)
            .setMessage(R.string.dialog_video_call_shortage_star_message)
            .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    VideoCallActivity.this.finishCall();
                }})
            .setCancelable(false)
            .create();
        dialog.show();        
    }

    /**
     * 購入ダイアログ
     */
    private void showStarPurchaseDialog() {
        // Both choices close the call screen; the positive one first opens StoreActivity.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_video_call_star_purchase_title)
            .setMessage(R.string.dialog_video_call_star_purchase_message)
            .setPositiveButton(R.string.dialog_call_phone_star_purchase_positive_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(VideoCallActivity.this, StoreActivity.class);
                    VideoCallActivity.this.startActivity(intent);
                    VideoCallActivity.this.finishCall();
                }
            })
            .setNegativeButton(R.string.dialog_call_phone_star_purchase_negative_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    VideoCallActivity.this.finishCall();
                }
            })
            .setCancelable(false)
            .create();
        dialog.show();        
    }

    /**
     * end-callの確認ダイアログ
     */
    private void showEndConfirmDialog() {
        // OK ends the call through endCallWithResult. Cancel leaves the call running, and the
        // hang-up button is re-enabled after its 200 ms lockout.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_video_call_end_confirm_title)
            .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    VideoCallActivity.this.endCallWithResult();
                }})
            .setNegativeButton(R.string.button_common_cancel, null)
            .setCancelable(false)
            .create();
        dialog.show();        
    }

    /**
     * ネットワークエラーダイアログ
     */
    private void showNetworkErrorDialog(DialogInterface.OnClickListener listener) {
        // The retry listener supplied by the caller is the only button, and the dialog cannot be
        // cancelled.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(R.string.dialog_common_message_network_err)
            .setPositiveButton(R.string.button_common_retry, listener)
            .setCancelable(false)
            .create();
            dialog.show();        
    }

    /**
     * プログレスダイアログの表示
     */
    private void showProgress(final boolean withLight) {
        // Posted to the UI thread and guarded by progressLock. The dialog is created once and
        // reused while shown, so repeated calls show a single dialog. A light style, once applied,
        // stays on that instance until hideProgress.
        runOnUiThread(new Runnable() {
            public void run() {
                synchronized (progressLock) {
                    if (progressDialog == null) {
                        progressDialog = new LoadingDialog(VideoCallActivity.this);
                        progressDialog.setCancelable(false);
                    }
                    if (withLight) {
                        progressDialog.applyLightStyle();
                    }
                    progressDialog.show();
                }
            }
        });        
    }
    
    /**
     * プログレスダイアログの非表示
     */
    private void hideProgress() {
        // Dismisses the dialog and drops the instance, so the next showProgress builds a fresh
        // dialog in the default style.
        runOnUiThread(new Runnable() {
            public void run() {
                synchronized (progressLock) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
            }
        });        
    }

    /**
    * 呼び出し音の準備
    * @param streamType ストリームタイプ
    */
    private void prepareRingtone(int streamType) {
        // Prepared once per screen, looping; it starts only when the Peer opens. If any setup step
        // throws, the player is released and nulled, and start, pause and stop all do nothing.
        synchronized (ringtoneLock) {
            if (ringPlayer == null) {
                AssetFileDescriptor assetFile = getResources().openRawResourceFd(R.raw.call_phone_ring_out);
                ringPlayer = new MediaPlayer();
                ringPlayer.setAudioStreamType(streamType);
                try {
                    ringPlayer.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());
                    assetFile.close();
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
     * 呼び出し音の始まり
     */
    private void startRingtone() {
        synchronized (ringtoneLock) {
            if (ringPlayer != null) {
                ringPlayer.start();
            }
        }
    }

    /**
     * 呼び出し音の一時停止
     */
    private void pauseRingtone() {
        // Pausing keeps the prepared player. stopRingtone releases it, after which no ring can
        // play again on this screen.
        synchronized (ringtoneLock) {
            if (ringPlayer != null) {
                ringPlayer.pause();
            }
        }
    }
    
    /**
     * 呼び出し音の停止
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
     * 経過時間を表示用の文字列にする
     * @param duration デュレーション
     */
    private String formatElapsedTime(int duration) {
        // Splits seconds into hours, minutes and seconds. For 3725, seconds is 5, minutes is (3720
        // / 60) % 60 = 2 and hours is 1, giving the hour format. For 125 it gives 2 minutes 5
        // seconds in the shorter format.
        int seconds = duration % 60;
        int minutes = ((duration - seconds) / 60) % 60;
        int hours = duration / 3600;

        if (hours > 0) {
            return getString(R.string.activity_call_phone_elapsed_time_plus_hour, hours, minutes, seconds);
        }
        return getString(R.string.activity_call_phone_elapsed_time, minutes, seconds);        
    }
    
    /**
     * オーディオフォーカスを取得する
     */
    private boolean requestAudioFocus() {
        // Requests lasting focus on the voice-call stream. Only a granted result counts, and
        // onCreate ends the call otherwise.
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        return audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * オーディオフォーカスを解放する
     */
    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Releases the focus taken in onCreate, so audioFocusListener gets no further changes.
        audioManager.abandonAudioFocus(audioFocusListener);
    }    
}

/*
 * Passes header visibility values between parts of the app through LocalBroadcastManager. create
 * builds a receiver that registers itself for one action and hands each received int to its
 * VisibilityListener. sendVisibility broadcasts such an int from any Context. Every created
 * receiver keeps listening until unregister is called.
 */
package com.evnera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 他のクラスからビジビリティを制御するためのレシーバー
 *
 */
public class HeaderVisibilityReceiver extends BroadcastReceiver {

	private LocalBroadcastManager localBroadcastManager;
	private VisibilityListener listener;

	/**
	 * プライベートコンストラクタ。コールバックと、ブロードキャストマネージャーからインテントを受け取るためのインテントフィルタを登録する
	 */
	private HeaderVisibilityReceiver(Context context, VisibilityListener listener) {
		this.listener = listener;

		// This is the same manager sendVisibility posts to, so broadcasts sent there reach this
		// receiver.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
		//インテントフィルタ
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_INVOKED_HANDLER);
		localBroadcastManager.registerReceiver(this, intentFilter);
	}

	/**
	 * レシーバーを生成して登録する
	 */
	public static HeaderVisibilityReceiver create(Context context, VisibilityListener listener) {
		return new HeaderVisibilityReceiver(context, listener);
	}

	/**
	 * 受信側にビジビリティを送る
	 */
	public static void sendVisibility(Context context, int visibilty) {

        Intent intent = new Intent(ACTION_INVOKED_HANDLER);
        intent.putExtra(KEY_VISIBILITY, visibilty);

        // LocalBroadcastManager delivers only inside this process. sendBroadcast queues the
        // intent, so listeners are called later on the main thread, not inside this call.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * ブロードキャストマネージャーの登録解除
	 */
	public void unregister() {
        // Until this is called, the manager keeps a reference to this receiver and its listener,
        // so the owner must call it when done.
        localBroadcastManager.unregisterReceiver(this);
	}


    @Override
	public void onReceive(Context context, Intent intent){
		String action = intent.getAction();

		if (ACTION_INVOKED_HANDLER.equals(action)) {
			// If the extra is missing, 0 is passed on to the listener.
			int visibility = intent.getIntExtra(KEY_VISIBILITY,0);
			listener.onVisibilityChanged(visibility);
		}
	}

	public interface VisibilityListener{
		void onVisibilityChanged(int visibility);
	}



	/**
	 * Both sides use these constants, so the action and key must stay in step with sendVisibility.
	 */
	private static final String ACTION_INVOKED_HANDLER = "com.evnera.ChangeHeaderVisibilityReceiver.ACTION_INVOKED";
	private static final String KEY_VISIBILITY = "VISIBILITY";

}

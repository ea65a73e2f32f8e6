/*
 * Shows a screen for inviting friends, built from text the server returns with an invitation code.
 * openInviteFriend runs on the calling activity. It shows a progress dialog, fetches the code
 * through a loader and, on success, starts this activity with the code and messages as extras.
 * onCreate reads those extras into the views. The two copy handlers put the mail text or the
 * spaced code on the clipboard.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evnera.R;
import com.evnera.a.loader.GetInvitationCodeLoader;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.util.app.ProgressDialogs;

public class InviteFriendActivity extends Activity {

	private String mailMessage = "";
	private String invitationCode = "";

	public static void openInviteFriend(final Activity activity) {
		ProgressDialogs.showMessageDialog(activity, activity.getString(R.string.progress_dialog_connecting_now), false);

		// The loader belongs to the calling activity's LoaderManager, so the callback also uses
		// that activity for dialogs and for starting this screen.
		activity.getLoaderManager().restartLoader(48, null, new LoaderManager.LoaderCallbacks<GetInvitationCodeLoader.InvitationCodeResult>() {
			GetInvitationCodeLoader inviteLoader;

			@Override
			public Loader<GetInvitationCodeLoader.InvitationCodeResult> onCreateLoader(int id, Bundle args) {
				inviteLoader = new GetInvitationCodeLoader(activity);
				inviteLoader.forceLoad();
				return inviteLoader;
			}

			@Override
			public void onLoadFinished(Loader<GetInvitationCodeLoader.InvitationCodeResult> loader, GetInvitationCodeLoader.InvitationCodeResult result) {
				// The loader is destroyed once its result arrives, so a retained result is not
				// delivered again later and does not reopen the screen.
				activity.getLoaderManager().destroyLoader(48);
				ProgressDialogs.dismissMessageDialog();

				// Success requires three things: a completed request, a true result flag and a
				// result code of 200. Anything else shows the network error dialog.
				if (result.success && result.result && result.resultCode == 200){
					Intent intent = new Intent(activity, InviteFriendActivity.class);
					intent.putExtra("invitation_code", result.invitationCode);
					intent.putExtra("top_message", result.topMessage);
					intent.putExtra("introduction_message", result.introductionMessage);
					intent.putExtra("mail_message", result.mailMessage);
					intent.putExtra("notes", result.notes);
					activity.startActivity(intent);

				} else {
					ErrorDialogBuilder.createNetworkErrorDialog(activity, null).show();
				}
			}

			@Override
			public void onLoaderReset(Loader<GetInvitationCodeLoader.InvitationCodeResult> loader) {
			}
		});
	}

	public void onClickBackBtn(View v) {
		finish();
	}
	
	public void onClickCopyBtn(View v) {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null) {
			return;
		}
		Toast.makeText(this, getString(R.string.activity_invite_friend_copied), Toast.LENGTH_LONG).show();
		// The copied mail text is the raw extra string, not the HTML-rendered form used for other
		// fields.
		cm.setPrimaryClip(ClipData.newPlainText("", mailMessage));
	}

	public void onClickInviteCode(View v) {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null) {
			return;
		}
		Toast.makeText(this, getString(R.string.activity_invite_friend_copied), Toast.LENGTH_LONG).show();
		// The copied code includes the spaces added in onCreate.
		cm.setPrimaryClip(ClipData.newPlainText("", invitationCode));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friend);
		
		EditText invitationCodeText = findViewById(R.id.invitationCode);
		TextView topMessageText = findViewById(R.id.topMessage);
		TextView introductionMessageText = findViewById(R.id.introductionMessage);
		EditText mailMessageText = findViewById(R.id.mailMessage);
		TextView notesText = findViewById(R.id.notes);
		
		Intent parent = getIntent();
		invitationCode = parent.getStringExtra("invitation_code");
		// Spaces are inserted after the third and sixth characters, so a code must have at least
		// six characters. For example, ABC123456 becomes ABC 123 456, since the second insert at
		// index 7 counts the first space.
		StringBuilder sb = new StringBuilder(invitationCode);
		sb.insert(3, " ");
		sb.insert(7, " ");
		invitationCode = sb.toString();
		invitationCodeText.setText(invitationCode);
		
		topMessageText.setText(Html.fromHtml(parent.getStringExtra("top_message")));
		introductionMessageText.setText(Html.fromHtml(parent.getStringExtra("introduction_message")));
		mailMessage = parent.getStringExtra("mail_message");
		mailMessageText.setText(mailMessage);
		notesText.setText(Html.fromHtml(parent.getStringExtra("notes")));
	}

}

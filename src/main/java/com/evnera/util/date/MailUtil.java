/*
 * Keeps one boolean, whether the mail list orders by unread, in the private "postme_pref"
 * preferences, and opens a mail app for an inquiry. The setter uses apply(), so the getter sees
 * the new value at once while the disk write finishes in the background.
 */
package com.evnera.util.date;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evnera.R;

/**
 * The mail list order setting, and the inquiry mail to the operator.
 */
public class MailUtil {

    /**
     * Off until the user turns it on, from the mail list prompt or the options.
     */
    public static boolean isOrderByUnread(Context context) {
        return context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE)
                .getBoolean("is_order_by_unread", false);
    }

    public static void setOrderByUnread(Context context, boolean orderByUnread) {
        context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE).edit()
                .putBoolean("is_order_by_unread", orderByUnread).apply();
    }

    /**
     * Opens the user's mail app with a new inquiry to the operator's address.
     */
    public static void openMailDetail(Activity activity) {
        // ACTION_SENDTO with a mailto: URI targets mail apps only; startActivity throws
        // ActivityNotFoundException when no app can handle it.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.inquiry_mail_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.inquiry_mail_subject));
        activity.startActivity(intent);
    }
}

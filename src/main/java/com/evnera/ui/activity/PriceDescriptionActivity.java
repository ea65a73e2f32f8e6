/*
 * Shows a fixed price table: every row reuses one layout with titleTv and priceTv views, and
 * onCreate fills each title from a string resource. Only the mail, voice call and video call rows
 * get their price text replaced; the other rows keep what the layout holds.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evnera.R;

/**
 * 料金説明
 */
public class PriceDescriptionActivity extends Activity {

    /**
     * 戻るボタンfor xml.
     */
    public void onClickBackBtn(final View view) {
        // Finishing returns to the screen that opened this one.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_description);
        // Each row is looked up first because the child ids repeat across rows. findViewById on a
        // row returns that row's own titleTv or priceTv, while on the activity it would return
        // only the first match in the layout.
        View browseProfRow = findViewById(R.id.browse_prof_row);
        View browseBoardMessageRow = findViewById(R.id.browse_board_message_row);
        View postBoardMessageRow = findViewById(R.id.post_board_message_row);
        View browseFootPrintRow = findViewById(R.id.browse_foot_print_row);
        View browseMailRow = findViewById(R.id.browse_mail_row);
        View sendWinkRow = findViewById(R.id.send_wink_row);
        View sendMailRow = findViewById(R.id.send_mail_row);
        View callPhoneRow = findViewById(R.id.call_phone_row);
        View videoCallRow = findViewById(R.id.video_call_row);

        TextView browseProfTitle = browseProfRow.findViewById(R.id.titleTv);
        TextView browseBoardMessageTitle = browseBoardMessageRow.findViewById(R.id.titleTv);
        TextView postBoardMessageTitle = postBoardMessageRow.findViewById(R.id.titleTv);
        TextView browseFootPrintTitle = browseFootPrintRow.findViewById(R.id.titleTv);
        TextView browseMailTitle = browseMailRow.findViewById(R.id.titleTv);
        TextView sendWinkTitle = sendWinkRow.findViewById(R.id.titleTv);
        TextView sendMailTitle = sendMailRow.findViewById(R.id.titleTv);
        TextView sendMailPrice = sendMailRow.findViewById(R.id.priceTv);
        TextView callPhoneTitle = callPhoneRow.findViewById(R.id.titleTv);
        TextView callPhonePrice = callPhoneRow.findViewById(R.id.priceTv);
        TextView videoCallTitle = videoCallRow.findViewById(R.id.titleTv);
        TextView videoCallPrice = videoCallRow.findViewById(R.id.priceTv);

        browseProfTitle.setText(R.string.price_description_browse_prof);
        browseBoardMessageTitle.setText(R.string.price_description_browse_board_message);
        postBoardMessageTitle.setText(R.string.price_description_post_board_message);
        browseFootPrintTitle.setText(R.string.price_description_browse_foot_print);
        browseMailTitle.setText(R.string.price_description_browse_mail);
        sendWinkTitle.setText(R.string.price_description_send_wink);
        sendMailTitle.setText(R.string.price_description_send_mail);
        callPhoneTitle.setText(R.string.price_description_call_phone);
        videoCallTitle.setText(R.string.price_description_video_call);

        sendMailPrice.setText(R.string.price_description_one_star);
        // Each replaced price is also set to black with the default typeface, which overrides the
        // colour and style the shared row layout gives priceTv.
        sendMailPrice.setTextColor(Color.BLACK);
        sendMailPrice.setTypeface(Typeface.DEFAULT);
        // The two call rows get their own price strings, styled the same way as the mail row.
        callPhonePrice.setText(R.string.price_description_call_phone_use_num);
        callPhonePrice.setTextColor(Color.BLACK);
        callPhonePrice.setTypeface(Typeface.DEFAULT);
        videoCallPrice.setText(R.string.price_description_video_call_use_num);
        videoCallPrice.setTextColor(Color.BLACK);
        videoCallPrice.setTypeface(Typeface.DEFAULT);

    }
}

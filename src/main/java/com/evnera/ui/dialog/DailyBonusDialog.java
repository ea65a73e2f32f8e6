/*
 * Shows the three-day login bonus and runs its action button through a DailyBonusManager. The
 * constructor builds the untitled dialog, wires the close and action buttons, and draws the state
 * once through updateViews; the owner can call updateViews again when the manager's state changes.
 * Premium users and users whose ad was rewarded see a receive button and no close button. Everyone
 * else sees a watch-video prompt with a close button.
 */
package com.evnera.ui.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.ads.DailyBonusManager;
import com.evnera.ui.activity.TopTabActivity;

public class DailyBonusDialog extends Dialog {
    /**
     * Used to look up strings and colors while drawing.
     */
    private TopTabActivity activity;
    private ImageButton closeButton;
    private Button watchVideoButton;
    private DailyBonusManager loginBonusManager;

    public DailyBonusDialog(TopTabActivity activity, DailyBonusManager loginBonusManager) {
        super(activity);
        this.activity = activity;
        this.loginBonusManager = loginBonusManager;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_daily_bonus);

        closeButton = (ImageButton) findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        watchVideoButton = (Button) findViewById(R.id.watchVideoBtn);
        watchVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes only when the bonus can be granted now, meaning premium or the
                // ad already rewarded. completeBonusFlow is called in every case with that same
                // flag, and the dialog stays open when the flag is false.
                boolean premium = loginBonusManager.isPremium();
                if (loginBonusManager.isAdRewarded() || premium) {
                    dismiss();
                }
                loginBonusManager.completeBonusFlow(loginBonusManager.isAdRewarded() || premium);
            }
        });
        // Draw the textViews
        updateViews();
    }

    public void updateViews() {
        // Each day row shows its day number and bonus, and the row equal to the current login day
        // is drawn in the primary color. count sums the three bonuses; for example, bonuses of 10,
        // 20 and 30 give 60 for the body text.
        TextView day[] = {(TextView) findViewById(R.id.day1), (TextView) findViewById(R.id.day2), (TextView) findViewById(R.id.day3)};
        int count = 0;
        int i = 1;
        for (; i <= 3; i++) {
            count += loginBonusManager.getBonusForDay(i);
            day[i-1].setText(activity.getString(R.string.top_dialog_login_bonus_date, i, loginBonusManager.getBonusForDay(i)));
            if (loginBonusManager.getLoginDays() == i) {
                day[i - 1].setTextColor(activity.getResources().getColor(R.color.app_primary_color));
            } else {
                day[i - 1].setTextColor(activity.getResources().getColor(R.color.text_color_gray));
            }
        }
        TextView body = (TextView)findViewById(R.id.bodyText);
        boolean premium = loginBonusManager.isPremium();
        // Change body based on premium status or whether the ad was rewarded
        TextView title = (TextView)findViewById(R.id.title);
        if (premium) {
            closeButton.setVisibility(View.INVISIBLE);
            title.setText(activity.getString(R.string.top_dialog_login_bonus_title));
            body.setText(activity.getString(R.string.top_dialog_login_bonus_body_no_watch, count));
            watchVideoButton.setText(activity.getString(R.string.top_dialog_login_bonus_receive));
        } else if (!loginBonusManager.isAdRewarded()) {
            closeButton.setVisibility(View.VISIBLE);
            title.setText(activity.getString(R.string.top_dialog_login_bonus_title));
            body.setText(activity.getString(R.string.top_dialog_login_bonus_body, count));
            watchVideoButton.setText(activity.getString(R.string.top_dialog_login_bonus_watch));
        } else    {
            closeButton.setVisibility(View.INVISIBLE);
            title.setText(activity.getString(R.string.top_dialog_login_bonus_thankyou));
            // After a reward, days 1 and 2 get the next-day text and day 3 gets the last-day text.
            // Any other login day leaves the body text as it was.
            if (loginBonusManager.getLoginDays() == 1 || loginBonusManager.getLoginDays() == 2) {
                body.setText(activity.getString(R.string.top_dialog_login_bonus_next));
            } else if (loginBonusManager.getLoginDays() == 3) {
                body.setText(activity.getString(R.string.top_dialog_login_bonus_last));
            }
            watchVideoButton.setText(activity.getString(R.string.top_dialog_login_bonus_receive));
        }
    }
}

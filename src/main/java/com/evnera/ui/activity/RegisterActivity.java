/*
 * Runs the sign-up screen, where the user fills in a nickname, area, gender and birthday. The
 * positive button reads the device advertising ID through Adjust and asks the server whether an
 * account already exists for it. If one exists, it logs back into that account; otherwise it shows
 * a confirmation dialog and then creates a new user. The negative button reads the same ID and
 * opens a takeover dialog for moving an existing account over by token. Each server step runs as a
 * LoaderManager loader whose callback saves the token, login date and current user into
 * UserSession, writes account flags to shared preferences, hides the form and shows a success
 * dialog. Every successful path ends in finishWithResult, and the canRegister flag allows only one
 * advertising-ID request at a time.
 */
package com.evnera.ui.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnDeviceIdsRead;
import com.evnera.R;
import com.evnera.a.loader.CreateUserLoader;
import com.evnera.a.loader.IdfaExistLoader;
import com.evnera.a.loader.IdfaLoginLoader;
import com.evnera.a.loader.TokenLoginLoader;
import com.evnera.ads.UserSession;
import com.evnera.data.model.Area;
import com.evnera.data.model.Prefecture;
import com.evnera.model.profile.Gender;
import com.evnera.ui.dialog.AgreementDialog;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.InvitationCodeDialog;
import com.evnera.ui.dialog.PrefectureAreaDialog;
import com.evnera.ui.dialog.RegisterConfirmDialogFactory;
import com.evnera.ui.dialog.RegisterDataInfoDialogFactory;
import com.evnera.ui.dialog.RegisterIdfaSuccessDialogFactory;
import com.evnera.ui.dialog.SingleIconDialogFactory;
import com.evnera.ui.dialog.TakeoverAccountDialog;
import com.evnera.util.app.ItemFinder;
import com.evnera.util.app.PrefectureStore;
import com.evnera.util.app.ProgressDialogs;
import com.evnera.util.date.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class RegisterActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Extra key under which finishWithResult stores one of the three result strings below, so a
     * caller started through startForResult can tell which path succeeded.
     */
    private final static String KEY_ACTIVITY_RESULT = "RegistActivityKey";
    private final static String KEY_USER_RESULT = "SuccessUserCreate";
    private final static String KEY_IDFA_RESULT = "SuccessRestoreIdfaAccount";
    private final static String KEY_EXIST_RESULT = "SuccessRestoreExistAccount";
    /**
     * Kept so the confirmation dialog can be dismissed once account creation succeeds; reassigned
     * each time submitRegistration runs.
     */
    private AlertDialog confirmDialog;

    /**
     * Set only by the date picker; while null, submitRegistration falls back to 1990-01-01.
     */
    private Date birthday;
    private EditText nicknameView;
    private EditText birthdayView;
    private EditText areaView;
    /**
     * Prefecture and area are set together by the area picker and stay null until it is confirmed,
     * in which case submitRegistration uses store defaults.
     */
    private Prefecture prefecture;
    private Area area;
    /**
     * Advertising ID from the last Adjust callback; CreateUserLoader sends it with the new user,
     * and the positive-button flow sets it before registerAccount can run.
     */
    private String adid;
    private UserSession userSession;

    /**
     * Shared by both buttons to block a second advertising-ID request while one is pending; reset
     * to true inside the ID callback, not when the later server call finishes.
     */
    private boolean canRegister = true;

    /**
     * Needs setContentView to have run first. The area and birthday fields open pickers on click
     * and have their long clicks consumed, so their text is only ever set by the pickers.
     */
    private void initViews() {
        nicknameView = findViewById(R.id.register_nickname);
        areaView = findViewById(R.id.register_area);
        areaView.setOnClickListener(this);
        areaView.setOnLongClickListener(this);
        birthdayView = findViewById(R.id.register_birthday);
        birthdayView.setOnClickListener(this);
        birthdayView.setOnLongClickListener(this);
        // The hint shows the same default birthday that submitRegistration uses, in the same
        // format the picker writes.
        birthdayView.setHint("1990/1/1");
        findViewById(R.id.register_positive_button).setOnClickListener(this);
        findViewById(R.id.register_negative_button).setOnClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(this);
    }

    public static void start(Activity activity) {
        final Intent intent = new Intent(activity, RegisterActivity.class);
        // Both launchers fade this screen in and give the caller no exit animation; the finish
        // override adds the matching fade-out.
        activity.startActivity(intent, makeFadeOptions(activity).toBundle());
    }

    public static void startForResult(Activity activity, int requestCode) {
        final Intent intent = new Intent(activity, RegisterActivity.class);
        activity.startActivityForResult(intent, requestCode, makeFadeOptions(activity).toBundle());
    }

    /**
     * Each argument is optional: a null one leaves its key untouched. Review and profile are
     * stored inverted, while purchase is stored as given. For example, the new-user path passes
     * (true, true, false) and writes is_reviewed=false, is_completed_profile=false and
     * is_purchased=false.
     */
    private void saveAccountFlags(Boolean review, Boolean profile, Boolean purchase) {
        SharedPreferences.Editor editor = getSharedPreferences("postme_pref", Context.MODE_PRIVATE).edit();
        if(review != null) editor.putBoolean("is_reviewed", !review);
        if(profile != null) editor.putBoolean("is_completed_profile", !profile);
        if(purchase != null) editor.putBoolean("is_purchased", purchase);
        editor.apply();
    }

    /**
     * Asks the server whether the advertising ID already has an account. On the exists path the
     * progress dialog from startAdidRegister is left up, because restoreIdfaAccount hides it when
     * its own request ends.
     */
    private void checkAccount(final String idfa) {
        // restartLoader with a fixed ID drops any earlier run under that ID and creates a fresh
        // loader, so each call makes a new request.
        getLoaderManager().restartLoader(31, null, new LoaderManager.LoaderCallbacks<IdfaExistLoader.Result>() {

            private void handleResult(Loader<IdfaExistLoader.Result> loader, IdfaExistLoader.Result result) {
                // On an API failure it hides the progress and shows an error dialog whose button
                // does nothing more; the form stays as it was for another try.
                if (!result.success) {
                    hideLoading();
                    ErrorDialogBuilder.createApiErrorDialog(RegisterActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                    return;
                }
                // A banned ID ends the screen: the activity finishes when the ban dialog is
                // dismissed, however it is closed.
                if (result.banned) {
                    hideLoading();
                    ErrorDialogBuilder banDialog = new ErrorDialogBuilder(RegisterActivity.this,
                            getString(R.string.register_top_ban_dialog_title), getString(R.string.register_top_ban_dialog_message),
                            null);
                    banDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            RegisterActivity.this.finish();
                        }
                    });
                    banDialog.show();
                    return;
                }
                // For a new ID, the progress is hidden before the confirmation dialog opens;
                // registerAccount shows it again when the user confirms.
                if (result.exists) {
                    restoreIdfaAccount(idfa);
                } else {
                    hideLoading();
                    submitRegistration();
                }
            }

            @Override
            public Loader<IdfaExistLoader.Result> onCreateLoader(int id, Bundle args) {
                IdfaExistLoader loader = new IdfaExistLoader(RegisterActivity.this, idfa);
                // forceLoad starts the request immediately, and its result arrives in
                // onLoadFinished on the main thread.
                loader.forceLoad();
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<IdfaExistLoader.Result> loader, IdfaExistLoader.Result data) {
                handleResult(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<IdfaExistLoader.Result> loader) {
            }
        });
    }

    /**
     * Creates the user from the values fixed in the confirmation dialog plus the stored adid. On
     * success it chains three dialogs: the result message, the invitation-code entry, and the
     * data-info dialog that finishes with KEY_USER_RESULT.
     */
    private void registerAccount(final String nickname, final long prefectureId, final long areaId, final Gender gender, final Date birthday) {
        showLoading();
        getLoaderManager().restartLoader(16, null, new LoaderManager.LoaderCallbacks<CreateUserLoader.CreateUserResult>() {

            private void handleResult(Loader<CreateUserLoader.CreateUserResult> loader, final CreateUserLoader.CreateUserResult result) {
                hideLoading();
                if (!result.success) {
                    ErrorDialogBuilder.createApiErrorDialog(RegisterActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                    return;
                }

                // The confirmation dialog is dismissed only on success, so a failed request leaves
                // it open and the user can confirm again.
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }

                userSession.saveToken(result.userToken);
                userSession.saveLoginDate();
                UserSession.setCurrentUser(result.user);
                saveAccountFlags(true, true, false);
                // The form is hidden so only the dialog chain stays visible; the activity finishes
                // later, from the last dialog.
                hideContent();
                SharedPreferences.Editor editor = getSharedPreferences("postme_pref", Context.MODE_PRIVATE).edit();
                // Written to the same preferences file as the account flags, and only on the
                // new-user path.
                editor.putBoolean("show_register_invitation_code_dialog", true);
                editor.apply();
                new SingleIconDialogFactory().createSingleIconDialog(RegisterActivity.this,
                        getString(R.string.register_result_title), getString(R.string.register_result_message, result.user.username, result.user.username),
                        getString(R.string.register_result_positive_button, result.user.username),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The data-info dialog opens when the invitation-code dialog is
                                // dismissed, so any way of closing it moves the chain on.
                                final AlertDialog dialog = new InvitationCodeDialog().createDialog(RegisterActivity.this);
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        showUserCreated(result.userToken);
                                    }
                                });
                                dialog.show();
                            }
                        }, false)
                        .show();
            }

            @Override
            public Loader<CreateUserLoader.CreateUserResult> onCreateLoader(int id, Bundle args) {
                CreateUserLoader loader = new CreateUserLoader(RegisterActivity.this, nickname, adid, prefectureId, areaId, gender, birthday);
                loader.forceLoad();
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<CreateUserLoader.CreateUserResult> loader, CreateUserLoader.CreateUserResult data) {
                handleResult(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<CreateUserLoader.CreateUserResult> loader) {

            }
        });
    }


    private static ActivityOptions makeFadeOptions(Activity activity) {
        return ActivityOptions.makeCustomAnimation(activity, R.anim.fade_in, 0);
    }

    private void showAreaPicker() {
        // The picker opens preselected with the current prefecture and area, which are null on
        // first use. Confirming updates both fields and shows them as "prefecture,area";
        // cancelling changes nothing.
        new PrefectureAreaDialog(getString(R.string.dialog_pa_select_area), this, false, prefecture, area, new PrefectureAreaDialog.SelectionListener() {
            @Override
            public void onCancelled() {

            }

            @Override
            public void onConfirmed(Prefecture prefecture, Area area) {
                RegisterActivity.this.prefecture = prefecture;
                RegisterActivity.this.area = area;
                areaView.setText(RegisterActivity.this.prefecture.name + "," + RegisterActivity.this.area.name);
            }
        }).show();
    }

    /**
     * Logs into the account tied to the advertising ID and copies the server's review, profile and
     * purchase values into preferences through saveAccountFlags, so review and profile are stored
     * inverted.
     */
    private void restoreIdfaAccount(final String idfa) {
        getLoaderManager().restartLoader(32, null, new LoaderManager.LoaderCallbacks<IdfaLoginLoader.IdfaLoginResult>() {

            private void handleResult(Loader<IdfaLoginLoader.IdfaLoginResult> loader, IdfaLoginLoader.IdfaLoginResult result) {
                // This hides the progress dialog that has been up since startAdidRegister, on both
                // the success and the failure outcome.
                hideLoading();
                if (!result.success) {
                    ErrorDialogBuilder.createApiErrorDialog(RegisterActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                    return;
                }

                userSession.saveToken(result.userToken);
                userSession.saveLoginDate();
                UserSession.setCurrentUser(result.user);
                saveAccountFlags(result.canCallReviewBonus, result.canCompleteProfileBonus, result.isPurchased);

                hideContent();
                new RegisterIdfaSuccessDialogFactory().createIdfaSuccessDialog(RegisterActivity.this,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The caller receives KEY_IDFA_RESULT only after the user taps the
                                // success dialog.
                                finishWithResult(KEY_IDFA_RESULT);
                            }
                        }).show();
            }

            @Override
            public Loader<IdfaLoginLoader.IdfaLoginResult> onCreateLoader(int id, Bundle args) {
                IdfaLoginLoader loader = new IdfaLoginLoader(RegisterActivity.this, idfa);
                loader.forceLoad();
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<IdfaLoginLoader.IdfaLoginResult> loader, IdfaLoginLoader.IdfaLoginResult data) {
                handleResult(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<IdfaLoginLoader.IdfaLoginResult> loader) {

            }
        });
    }

    /**
     * Reads the advertising ID, then opens the takeover dialog, which carries out the token login
     * and calls back with the result and token. This activity then only stores the session and
     * finishes with KEY_EXIST_RESULT once the user confirms.
     */
    private synchronized void restoreExistingAccount() {
        // Returns at once while an ID request from either button is still pending, since both
        // methods share this flag.
        if(!canRegister) return;
        canRegister = false;
        showLoading();

        Adjust.getGoogleAdId(this, new OnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String adid) {
                // The progress is hidden and the guard released before the dialog opens, so the
                // screen's buttons respond again while it is shown.
                hideLoading();
                canRegister = true;
                RegisterActivity.this.adid = adid;
                new TakeoverAccountDialog().createDialog(RegisterActivity.this, RegisterActivity.this.adid, new TakeoverAccountDialog.TakeoverCallback() {
                    @Override
                    public void onResult(TokenLoginLoader.TokenLoginResult result, String userToken) {
                        userSession.saveToken(userToken);
                        userSession.saveLoginDate();
                        UserSession.setCurrentUser(result.user);
                        saveAccountFlags(result.canCallReviewBonus, result.canCompleteProfileBonus, result.isPurchased);

                        hideContent();
                        new SingleIconDialogFactory().createSingleIconDialog(RegisterActivity.this,
                                getString(R.string.register_takeover_acoount_alert_title_success), null,
                                getString(R.string.button_common_ok),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finishWithResult(KEY_EXIST_RESULT);
                                    }
                                }, false)
                                .show();
                    }
                }).show();
            }
        });
    }

    /**
     * The string stored under KEY_ACTIVITY_RESULT is KEY_USER_RESULT, KEY_IDFA_RESULT or
     * KEY_EXIST_RESULT, depending on the path that called this.
     */
    private void finishWithResult(final String result){
        final Intent intent = new Intent();
        intent.putExtra(KEY_ACTIVITY_RESULT, result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Reads the advertising ID, then hands it to checkAccount. The guard is released as soon as
     * the ID arrives, so a tap after that starts another check, and restartLoader replaces the
     * pending one.
     */
    private synchronized void startAdidRegister() {
        if(!canRegister) return;
        canRegister = false;
        showLoading();
        Adjust.getGoogleAdId(this, new OnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String adid) {
                canRegister = true;
                RegisterActivity.this.adid = adid;
                checkAccount(RegisterActivity.this.adid);
            }
        });
    }

    /**
     * The last dialog on the new-user path; it receives the new token, and its button returns
     * KEY_USER_RESULT to the caller.
     */
    private void showUserCreated(String userToken) {
        new RegisterDataInfoDialogFactory().createDataInfoDialog(RegisterActivity.this, userToken, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(KEY_USER_RESULT);
            }
        })
                .show();
    }

    /**
     * Both helpers lock on the activity, the same monitor the synchronized start methods hold, and
     * drive one progress dialog kept in ProgressDialogs.
     */
    private void showLoading() {
        synchronized (this) {
            ProgressDialogs.showMessageDialog(this, null, false);
        }
    }

    private void hideLoading() {
        synchronized (this) {
            ProgressDialogs.dismissMessageDialog();
        }
    }

    /**
     * Fills a default into every field left empty and shows the confirmation dialog; nothing is
     * sent until its confirm button calls registerAccount. An empty nickname becomes the hint
     * text.
     */
    private void submitRegistration() {
        // input check
        final String nickname = org.apache.commons.lang3.StringUtils.isEmpty(nicknameView.getText().toString()) ? getString(R.string.register_top_nickname_hint)
                : nicknameView.getText().toString();
        // Any state other than male being checked gives FEMALE, including no button checked, where
        // the ID is -1.
        final Gender gender = ((RadioGroup)findViewById(R.id.register_gender)).getCheckedRadioButtonId() == R.id.register_gender_male
                ? Gender.MALE : Gender.FEMALE;
        Prefecture prefecture;
        Area area;
        // Only the prefecture is tested, and the area is copied along with it because the picker
        // always sets both. With no selection, ItemFinder picks the defaults from the
        // PrefectureStore list.
        if (this.prefecture != null) {
            prefecture = this.prefecture;
            area = this.area;
        } else {
            ArrayList<Prefecture> prefectures = PrefectureStore.getPrefectures();
            prefecture = ItemFinder.findDefaultPrefecture(prefectures);
            area = ItemFinder.findDefaultArea(prefectures);
        }
        // An unset birthday becomes 1990-01-01, the date shown in the field hint.
        final Date birthday = this.birthday != null ? this.birthday : DateUtil.parseDate("1990-01-01");
        // These final copies let the confirm listener capture the values chosen here.
        final Prefecture finalPrefecture = prefecture;
        final Area finalArea = area;
        // The values are fixed when the dialog is built, so form edits made while it is open do
        // not change the request. The first listener opens the agreement text, and the second
        // starts account creation.
        confirmDialog = new RegisterConfirmDialogFactory()
                .createConfirmDialog(this, nickname, prefecture.name + "," + area.name,
                        gender.getLabel(this), DateUtil.formatDate(birthday, "yyyy年 M月 d日"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AgreementDialog(RegisterActivity.this).show();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                registerAccount(nickname, finalPrefecture.id, finalArea.id, gender, birthday);
                            }
                        });
        confirmDialog.show();
    }

    /**
     * The root view is made invisible, not removed, so it keeps its layout space while the result
     * dialogs are shown over it.
     */
    private void hideContent() {
        findViewById(R.id.root).setVisibility(View.INVISIBLE);
    }

    @Override
    public void finish() {
        // Every exit, including finishWithResult and the ban dialog, goes through here and fades
        // out.
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
            case R.id.close_button:
                // The close button behaves like back, so the screen closes without setting a
                // result.
                onBackPressed();
                break;
            case R.id.register_area:
                showAreaPicker();
                break;
            case R.id.register_birthday:
            {
                // 生年月日の範囲
                Calendar calMax = Calendar.getInstance();
                // The selectable range runs from 100 years before today up to 18 years before
                // today, both measured from the current time.
                calMax.add(Calendar.YEAR, -18);
                Calendar calMin = Calendar.getInstance();
                calMin.add(Calendar.YEAR, -100);

                // 選択日付
                Calendar cal = Calendar.getInstance();
                // Without a stored birthday, the picker starts from today, which is later than the
                // max date set below.
                if(birthday != null) {
                    cal = new GregorianCalendar();
                    cal.setTime(birthday);
                }
                int currentYear = cal.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, with January as 0, and DatePickerDialog uses the
                // same scale, so it is passed on unchanged.
                int currentMonth = cal.get(Calendar.MONTH);
                int currentDate = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // 選択日付
                        Calendar cal = Calendar.getInstance();
                        // clear() resets every field first, so the stored Date is midnight of the
                        // chosen day in the default time zone instead of carrying the current time
                        // of day.
                        cal.clear();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, day);
                        birthday = cal.getTime();
                        // Written in the same format as the hint, for example 1990/1/1.
                        birthdayView.setText(DateUtil.formatDate(birthday, "yyyy/M/d"));
                    }
                }, currentYear, currentMonth, currentDate);
                // The limits are applied after the dialog is built, through its DatePicker, before
                // it is shown.
                dialog.getDatePicker().setMaxDate(calMax.getTimeInMillis());
                dialog.getDatePicker().setMinDate(calMin.getTimeInMillis());
                dialog.show();
                break;
            }
            case R.id.register_positive_button:
                // Both buttons start with an advertising-ID read, and the canRegister guard stops
                // repeated taps while it is pending.
                startAdidRegister();
                break;
            case R.id.register_negative_button:
                restoreExistingAccount();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // UserSession is created before initViews, so it exists before any button can start a flow
        // that saves a token into it.
        userSession = new UserSession();
        initViews();
    }

    /**
     * Registered only on the area and birthday fields; returning true consumes the event, so a
     * long press there has no other effect.
     */
    @Override
    public boolean onLongClick(View view) {
        // disable long click
        return true;
    }
}

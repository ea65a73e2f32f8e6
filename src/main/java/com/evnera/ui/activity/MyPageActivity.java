/*
 * Shows the signed-in user's profile from UserSession and lets the user edit name, area, comment,
 * body style, blood type, smoking and drinking habits and the profile image. Each edit opens a
 * dialog, builds an EditUserLoader, runs it under loader id 14 through ApiCallbacks, and only
 * after a successful result runs an UpdateCallback that writes the new value into the session user
 * and refreshes its row. Images come from the camera or gallery under request code 1, are scaled,
 * saved as JPEG, cropped square, shrunk to 400 by 400 and uploaded under loader id 8 by
 * ProfileImageCallbacks. While ProfileCompletionChecker reports the profile needs completing,
 * checkProfileCompletion opens one missing field's dialog at a time, and each save it can open
 * calls it again on success until the completion bonus is claimed.
 */
package com.evnera.ui.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.ads.AdMediation;
import com.evnera.ads.PermissionRequester;
import com.evnera.ads.ProfileCompletionChecker;
import com.evnera.ads.UserSession;
import com.evnera.model.profile.BloodType;
import com.evnera.model.profile.BodyType;
import com.evnera.model.profile.DrinkingType;
import com.evnera.model.profile.SmokingType;
import com.evnera.a.loader.EditUserLoader;
import com.evnera.a.loader.ProfileImageUploadLoader;
import com.evnera.data.model.Area;
import com.evnera.data.model.Prefecture;
import com.evnera.data.model.User;
import com.evnera.ui.dialog.ConfirmDialogBuilder;
import com.evnera.ui.dialog.ErrorDialogBuilder;
import com.evnera.ui.dialog.InputDialog;
import com.evnera.ui.dialog.InputTextDialog;
import com.evnera.ui.dialog.PrefectureAreaDialog;
import com.evnera.ui.dialog.ProfileImageDialogBuilder;
import com.evnera.ui.dialog.SingleChoiceDialogBuilder;
import com.evnera.util.app.ImagePicker;
import com.evnera.util.app.ProgressDialogs;
import com.evnera.util.date.DateUtil;
import com.evnera.util.date.ImageUtil;
import com.evnera.util.date.StringUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * マイページ(自分のプロフィール)画面
 */
public class MyPageActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Instance used only to read the token shown in the key row; the current user itself is always
     * read and written through the static UserSession methods.
     */
    UserSession session;
    /**
     * Builds the camera and gallery intents and turns their activity result into an image Uri for
     * onActivityResult.
     */
    ImagePicker photoIntents;
    private ImageView profileImageView;
    private TextView starNumText;
    private TextView commentText;
    private TextView keyValue;
    private TextView nameValue;
    private TextView areaValue;
    private TextView genderValue;
    private TextView birthdayValue;
    private TextView styleValue;
    private TextView bloodTypeValue;
    private TextView smokingTypeValue;
    private TextView drinkingTypeValue;
    private View keyRow;
    private View nameRow;
    private View areaRow;
    private View genderRow;
    private View birthdayRow;
    private View styleRow;
    private View bloodTypeRow;
    private View smokingTypeRow;
    private View drinkingTypeRow;
    /**
     * Markers shown only while the matching optional field is unset; the set*Text methods toggle
     * them together with the row text.
     */
    private View styleUnreadView;
    private View bloodTypeUnreadView;
    private View smokingTypeUnreadView;
    private View drinkingTypeUnreadView;
    private TextView keyTitle;
    private TextView nameTitle;
    private TextView areaTitle;
    private TextView genderTitle;
    private TextView birthdayTitle;
    private TextView styleTitle;
    private TextView bloodTypeTitle;
    private TextView smokingTypeTitle;
    private TextView drinkingTypeTitle;
    private PermissionRequester permissionHelper;
    private ProfileCompletionChecker profileCompletionChecker;
    /**
     * Exists only while the profile image dialog is open: created in showImageChoiceDialog and
     * cleared, together with its bitmap, by that dialog's dismiss listener.
     */
    private ProfileImageDialogBuilder imageDialog;
    /**
     * Non-null exactly while the image dialog is showing; onActivityResult checks it to decide
     * whether a cropped image is staged in the dialog or uploaded at once.
     */
    private AlertDialog activeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_page_main);

        // initial model
        session = new UserSession();
        profileCompletionChecker = new ProfileCompletionChecker(this);

        //initial util
        photoIntents = new ImagePicker(this);
        // Request code 1001 is the one issued by the camera entry of the image chooser, so a grant
        // goes straight on to the camera; a denial leaves the screen as it is.
        permissionHelper = new PermissionRequester(new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionDenied(final int requestCode) {
                // nothing to do
            }

            @Override
            public void onPermissionGranted(final int requestCode) {
                switch (requestCode) {
                    case 1001:
                        // The camera is started with request code 1, the same code the gallery
                        // uses, so onActivityResult treats both sources in one path.
                        startActivityForResult(photoIntents.createCameraIntent(), 1);
                }
            }
        });

        // initial view
        bindViews();
        // Runs after bindViews because it writes into the title views that bindViews looks up.
        applyLabels();
        // edit icon
        keyRow.findViewById(R.id.editableIconIv).setVisibility(View.INVISIBLE);
        genderRow.findViewById(R.id.editableIconIv).setVisibility(View.INVISIBLE);
        birthdayRow.findViewById(R.id.editableIconIv).setVisibility(View.INVISIBLE);
        // Only bound here; its text is filled in onResume, which the platform always runs after
        // onCreate.
        starNumText = findViewById(R.id.starNumTv);

        populateViews();

        setRowListeners();

        // The popup's button starts the completion chain, so the user is led straight into the
        // first missing field's dialog.
        if (profileCompletionChecker.needsProfileCompletion()) {
            final String title = getString(R.string.my_page_popup_title);
            final String message = getString(R.string.my_page_popup_message);
            new ErrorDialogBuilder(this, title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    checkProfileCompletion();
                }
            }).show();
        }
        // setup Ad container
        final LayoutInflater inflater;
        final View adContainerView;
        // Whichever network AdMediation.chooseNetwork picks, one of two rectangle ad row layouts
        // is inflated and added to the ad container.
        if (AdMediation.chooseNetwork() == AdMediation.AdNetwork.I_MOBILE) {
            inflater = getLayoutInflater();
            adContainerView = inflater.inflate(R.layout.ad_rectangle_row_imobile_other, null);
        } else {
            inflater = getLayoutInflater();
            adContainerView = inflater.inflate(R.layout.ad_rectangle_row_nend_other, null);
        }
        final ViewGroup adContainer = findViewById(R.id.ad_container);
        adContainer.addView(adContainerView);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Hands the result to PermissionRequester, which calls back onPermissionGranted or
        // onPermissionDenied with the same request code.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled gallery, camera or crop screen leaves everything unchanged.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // Request code 1 covers both gallery and camera results; the chosen image is first
        // prepared and then handed to the crop screen, whose result comes back under
        // Crop.REQUEST_CROP.
        if (requestCode == 1) {
            // load gallery/camera
            final Uri imageUri = photoIntents.handleActivityResult(this, requestCode, resultCode, data);
            // cache file definition
            final Uri cachedUri = Uri.fromFile(new File(getCacheDir(), "cropped"));

            // load bitmap
            final Bitmap original = ImageUtil.loadScaledBitmap(this, imageUri);
            // When the bitmap cannot be loaded, an error dialog is shown and the crop step is
            // skipped; the dialog cannot be closed by an outside touch.
            if (original == null) {
                final String title;
                final String message;

                // show error message
                title = getString(R.string.dialog_select_photo_error_title);
                message = getString(R.string.dialog_select_photo_error_body);

                final AlertDialog dialog = new ErrorDialogBuilder(this, title, message, null).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return;
            }
            // save jpeg file
            final Uri scaledUri = Uri.fromFile(ImageUtil.saveTempJpeg(this, original));
            // crop image
            Crop.of(scaledUri, cachedUri).asSquare().start(this);
        }

        // The cropped file is read back and forced to 400 by 400 pixels; since the crop is square
        // the aspect ratio survives, for example an 850 by 850 crop becomes 400 by 400.
        if (requestCode == Crop.REQUEST_CROP) {
            try {
                Bitmap tempImage = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(data));
                // resize image
                int imageSize = 400;
                tempImage = Bitmap.createScaledBitmap(tempImage, imageSize, imageSize, false);

                // dialog is active
                if (activeDialog != null && imageDialog != null) {
                    imageDialog.setSelectedImage(tempImage);
                    return;
                }

                // update on server immediately
                uploadProfileImage(tempImage);
            } catch (final Exception e) {
                e.printStackTrace();
                ErrorDialogBuilder.createNetworkErrorDialog(this, null).show();
            }
        }
    }

    // event handlers =================================================================================================


    public void onClickBackBtn(final View v) {
        finish();
    }

    /**
     * Layout click entry point; the flag only separates calls made from the registration image
     * dialog.
     */
    public void onClickChangeImageBtn(final View v) {
        onClickChangeImageBtn(v, false);
    }

    /**
     * プロフィール画像編集ボタンクリック
     *
     * @param isFromRegistrationDialog クリックしたviewが登録ポップアップ内のボタンからかの判定
     */
    public void onClickChangeImageBtn(final View v, final boolean isFromRegistrationDialog) {
        // Item order matters: index 0 is camera and index 1 is gallery, matching the switch below.
        final String[] items = {getString(R.string.dialog_select_photo_from_camera), getString(R.string.dialog_select_photo_from_library)};

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case 0:
                        // The camera is not started here; it starts only after the permission
                        // grant arrives with code 1001.
                        permissionHelper.requestPermissions(MyPageActivity.this, 1001);
                        break;
                    case 1:
                        final Intent intent = photoIntents.createGalleryIntent();
                        // The gallery needs no permission request and reports back under request
                        // code 1, like the camera.
                        startActivityForResult(intent, 1);
                        break;
                }
            }
        };
        SingleChoiceDialogBuilder.createItemsDialog(this, items, listener).show();
    }

    /**
     * Opens the user's own profile as others would see it, built from the session user.
     */
    public void onClickCheckProfileBtn(final View v) {
        final Intent userActivity = UserActivity.createIntent(this, UserSession.getCurrentUser(), false);
        startActivity(userActivity);
    }

    public void onClickCommentRow(final View v) {
        final String title = getString(R.string.common_comment);
        final String body = commentText.getText().toString();
        // Prefilled with the comment currently on screen, so the user edits rather than retypes
        // it.
        new InputTextDialog(this, title, body, 1000, 30, new InputTextDialog.OnTextSubmitListener() {
            @Override
            public void onTextSubmitted(final String text) {
                // An empty comment is rejected with an error dialog before any request is sent.
                if (TextUtils.isEmpty(text)) {
                    final String title = getString(R.string.register_takeover_account_alert_title_err);
                    final String body = getString(R.string.dialog_common_empty);
                    new ErrorDialogBuilder(MyPageActivity.this, title, body, null).show();
                    return;
                }

                // Session and view are changed only after the server accepts the comment, then the
                // completion chain continues with the next missing field.
                updateComment(text, new UpdateCallback() {
                    @Override
                    public void onComplete() {
                        // update model
                        final User current = UserSession.getCurrentUser();
                        current.pr = text;
                        UserSession.setCurrentUser(current);
                        commentText.setText(text);
                        checkProfileCompletion();
                    }
                });
            }
        }).show();
    }

    /**
     * スターボタンクリック
     */
    public void onClickStarNumBtn(final View v) {
        // Star count on screen is refreshed in onResume, so a change made in the session while
        // this screen is covered shows on return.
        final Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
        startActivity(intent);
    }

    // application logic =================================================================================================

    /**
     * プロフィール画像更新ダイアログを表示
     */
    private void showImageChoiceDialog() {
        // make listener
        imageDialog = new ProfileImageDialogBuilder(this, new View.OnClickListener() {
            // The dialog's image button reopens the camera or gallery chooser; the picked and
            // cropped image comes back through onActivityResult into this dialog.
            @Override
            public void onClick(final View v) {
                // start image chooser in dialog
                onClickChangeImageBtn(null, true);
            }
        }, new DialogInterface.OnClickListener() {
            // Confirm uploads only when an image has been staged; with no selection the dialog
            // closes and nothing is sent.
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // update profile image
                if (imageDialog != null && imageDialog.getSelectedImage() != null) {
                    uploadProfileImage(imageDialog.getSelectedImage());
                }
            }
        });
        // show dialog
        activeDialog = imageDialog.show();
        // Clearing both fields on dismiss makes later crop results upload directly and frees the
        // staged bitmap.
        activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                activeDialog = null;
                // clear resource (especially large bitmap)
                if (imageDialog != null) {
                    imageDialog.clearImage();
                    imageDialog = null;
                }
            }
        });
    }

    /**
     * プロフィール画像をアップロード
     */
    private void uploadProfileImage(final Bitmap image) {
        // The progress dialog opened here is dismissed in ProfileImageCallbacks.onLoadResult once
        // the upload under loader id 8 finishes.
        ProgressDialogs.showMessageDialog(this, getString(R.string.my_page_progress_message));
        // A new callbacks object holds the bitmap, so a failed upload can be retried with the same
        // image.
        final ProfileImageCallbacks delegate = new ProfileImageCallbacks(image);
        // loader id 8: profile image upload
        getLoaderManager().initLoader(8, null, delegate);
    }


    /**
     * Each row is the same included layout, so titleTv, valueTv and unReadTv are looked up inside
     * each row; this must run before applyLabels, populateViews and setRowListeners, which all use
     * these fields.
     */
    private void bindViews() {
        keyRow = findViewById(R.id.keyRow);
        nameRow = findViewById(R.id.nameRow);
        areaRow = findViewById(R.id.prefectureRow);
        genderRow = findViewById(R.id.genderRow);
        birthdayRow = findViewById(R.id.birthdayRow);
        styleRow = findViewById(R.id.styleRow);
        bloodTypeRow = findViewById(R.id.bloodTypeRow);
        smokingTypeRow = findViewById(R.id.smokingTypeRow);
        drinkingTypeRow = findViewById(R.id.drinkingTypeRow);

        keyTitle = keyRow.findViewById(R.id.titleTv);
        nameTitle = nameRow.findViewById(R.id.titleTv);
        areaTitle = areaRow.findViewById(R.id.titleTv);
        genderTitle = genderRow.findViewById(R.id.titleTv);
        birthdayTitle = birthdayRow.findViewById(R.id.titleTv);
        styleTitle = styleRow.findViewById(R.id.titleTv);
        bloodTypeTitle = bloodTypeRow.findViewById(R.id.titleTv);
        smokingTypeTitle = smokingTypeRow.findViewById(R.id.titleTv);
        drinkingTypeTitle = drinkingTypeRow.findViewById(R.id.titleTv);

        keyValue = keyRow.findViewById(R.id.valueTv);
        nameValue = nameRow.findViewById(R.id.valueTv);
        areaValue = areaRow.findViewById(R.id.valueTv);
        genderValue = genderRow.findViewById(R.id.valueTv);
        birthdayValue = birthdayRow.findViewById(R.id.valueTv);
        styleValue = styleRow.findViewById(R.id.valueTv);
        bloodTypeValue = bloodTypeRow.findViewById(R.id.valueTv);
        smokingTypeValue = smokingTypeRow.findViewById(R.id.valueTv);
        drinkingTypeValue = drinkingTypeRow.findViewById(R.id.valueTv);
        commentText = findViewById(R.id.commentTv);
        profileImageView = findViewById(R.id.profileImageIv);

        // Only the four optional rows carry an unread marker.
        styleUnreadView = styleRow.findViewById(R.id.unReadTv);
        bloodTypeUnreadView = bloodTypeRow.findViewById(R.id.unReadTv);
        smokingTypeUnreadView = smokingTypeRow.findViewById(R.id.unReadTv);
        drinkingTypeUnreadView = drinkingTypeRow.findViewById(R.id.unReadTv);
    }

    private void applyLabels() {
        keyTitle.setText(getString(R.string.my_page_key));
        nameTitle.setText(getString(R.string.my_page_name));
        areaTitle.setText(getString(R.string.my_page_area));
        genderTitle.setText(getString(R.string.common_gender));
        birthdayTitle.setText(getString(R.string.my_page_birthday));
        styleTitle.setText(getString(R.string.common_style));
        bloodTypeTitle.setText(getString(R.string.common_blood_type));
        smokingTypeTitle.setText(getString(R.string.common_smoking_type));
        drinkingTypeTitle.setText(getString(R.string.common_drinking_type));
    }

    /**
     * Only six rows become clickable; key, gender and birthday stay read-only.
     */
    private void setRowListeners() {
        nameRow.setClickable(true);
        areaRow.setClickable(true);
        styleRow.setClickable(true);
        bloodTypeRow.setClickable(true);
        smokingTypeRow.setClickable(true);
        drinkingTypeRow.setClickable(true);

        nameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                editName();
            }
        });
        areaRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                editArea();
            }
        });
        styleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                editStyle();
            }
        });
        bloodTypeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                editBloodType();
            }
        });
        smokingTypeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                editSmokingType();
            }
        });
        drinkingTypeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                editDrinkingType();
            }
        });
    }

    /**
     * Fills every row from the session user once in onCreate; later edits update single rows
     * through their UpdateCallback instead.
     */
    private void populateViews() {
        final User user = UserSession.getCurrentUser();
        profileImageView.setImageBitmap(user.getImageBitmap(this));
        keyValue.setText(session.getToken());
        nameValue.setText(user.username);
        // Prefecture and area names are shown joined by a comma.
        areaValue.setText(StringUtil.joinWithComma(user.prefecture.name, user.area.name));
        genderValue.setText(user.getGenderType().getLabel(this));
        // The birthday row shows the age computed by DateUtil.getAge, not the date itself.
        birthdayValue.setText(String.valueOf(DateUtil.getAge(user.birthday)));
        final BodyType style = user.getStyleType();
        // Null types pass null to the setters, which then show the unset placeholder and the
        // marker.
        setStyleText(style == null ? null : style.getLabel(this));
        final BloodType blood = user.getBloodType();
        setBloodTypeText(blood == null ? null : blood.getName());
        final SmokingType smoking = user.getSmokingType();
        setSmokingTypeText(smoking == null ? null : smoking.getLabel(this));
        final DrinkingType drinking = user.getDrinkingType();
        setDrinkingTypeText(drinking == null ? null : drinking.getLabel(this));
        // Without a stored comment the comment view keeps its layout text.
        if (user.pr != null) {
            commentText.setText(user.pr);
        }
    }

    /**
     * Null or empty text shows the unset string and reveals the marker; for example a user with no
     * body style gets the placeholder plus a visible marker, and after saving a style the label
     * replaces it and the marker goes GONE.
     */
    private void setStyleText(String text) {
        if (!TextUtils.isEmpty(text)) {
            styleValue.setText(text);
            styleUnreadView.setVisibility(View.GONE);
        } else {
            styleValue.setText(R.string.my_page_un_settings);
            styleUnreadView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same placeholder and marker rule as setStyleText, applied to the blood type row.
     */
    private void setBloodTypeText(String text) {
        if (!TextUtils.isEmpty(text)) {
            bloodTypeValue.setText(text);
            bloodTypeUnreadView.setVisibility(View.GONE);
        } else {
            bloodTypeValue.setText(R.string.my_page_un_settings);
            bloodTypeUnreadView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same placeholder and marker rule as setStyleText, applied to the smoking row.
     */
    private void setSmokingTypeText(String text) {
        if (!TextUtils.isEmpty(text)) {
            smokingTypeValue.setText(text);
            smokingTypeUnreadView.setVisibility(View.GONE);
        } else {
            smokingTypeValue.setText(R.string.my_page_un_settings);
            smokingTypeUnreadView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same placeholder and marker rule as setStyleText, applied to the drinking row.
     */
    private void setDrinkingTypeText(String text) {
        if (!TextUtils.isEmpty(text)) {
            drinkingTypeValue.setText(text);
            drinkingTypeUnreadView.setVisibility(View.GONE);
        } else {
            drinkingTypeValue.setText(R.string.my_page_un_settings);
            drinkingTypeUnreadView.setVisibility(View.VISIBLE);
        }
    }

    // edit operations
    private void editName() {
        final String title = getString(R.string.my_page_name);
        final String body = nameValue.getText().toString();
        // Names are limited to 20 characters by the input dialog.
        final int maxLength = 20;
        InputDialog.createDialog(this, title, body, maxLength, new InputDialog.InputListener() {
            @Override
            public void onInput(final String input) {
                // An empty name is rejected before any request is sent.
                if (TextUtils.isEmpty(input)) {
                    final String title = getString(R.string.register_takeover_account_alert_title_err);
                    final String body = getString(R.string.dialog_common_empty);
                    new ErrorDialogBuilder(MyPageActivity.this, title, body, null).show();
                    return;
                }

                // Unlike the optional fields, a saved name does not restart the completion chain.
                updateName(input, new UpdateCallback() {
                    @Override
                    public void onComplete() {
                        // update model
                        final User current = UserSession.getCurrentUser();
                        current.username = input;
                        UserSession.setCurrentUser(current);
                        nameValue.setText(input);
                    }
                });
            }
        }).show();
    }

    private void editSmokingType() {
        // The dialog lists localized labels, and the chosen label is mapped back to a SmokingType
        // before the request; the session stores its value.
        SingleChoiceDialogBuilder.createSingleChoiceDialog(this, getString(R.string.common_smoking_type), SmokingType.getLabels(this), new SingleChoiceDialogBuilder.ItemSelectListener() {
            @Override
            public void onItemSelected(final String selected) {
                final SmokingType smokingType = SmokingType.fromLabel(selected, MyPageActivity.this);
                updateSmokingType(smokingType, new UpdateCallback() {
                    @Override
                    public void onComplete() {
                        final User user = UserSession.getCurrentUser();
                        user.smokingType = smokingType.getValue();
                        UserSession.setCurrentUser(user);
                        setSmokingTypeText(smokingType.getLabel(MyPageActivity.this));
                        checkProfileCompletion();
                    }
                });
            }
        }).show();
    }

    /**
     * The area dialog opens preset to the user's current prefecture and area.
     */
    private void editArea() {
        final User user = UserSession.getCurrentUser();
        new PrefectureAreaDialog(getString(R.string.dialog_pa_select_area), this, false, user.prefecture, user.area, new PrefectureAreaDialog.SelectionListener() {
            @Override
            public void onConfirmed(final Prefecture prefecture, final Area area) {
                // Only the area goes to the server; the prefecture from the dialog is stored
                // locally once the request succeeds.
                updateArea(area, new UpdateCallback() {
                    @Override
                    public void onComplete() {
                        // update model
                        final User current = UserSession.getCurrentUser();
                        current.prefecture = prefecture;
                        current.area = area;
                        UserSession.setCurrentUser(current);
                        // update view
                        areaValue.setText(StringUtil.joinWithComma(prefecture.name, area.name));
                    }
                });
            }

            @Override
            public void onCancelled() {
                // nothing to do.
            }
        }).show();
    }

    /**
     * Blood type choices use BloodType names, not context labels, and the session stores the
     * type's code.
     */
    private void editBloodType() {
        SingleChoiceDialogBuilder.createSingleChoiceDialog(this, getString(R.string.common_blood_type), BloodType.getNames(), new SingleChoiceDialogBuilder.ItemSelectListener() {
            @Override
            public void onItemSelected(final String selected) {
                final BloodType bloodType = BloodType.fromName(selected);
                updateBloodType(bloodType, new UpdateCallback() {
                    @Override
                    public void onComplete() {
                        // update model
                        final User current = UserSession.getCurrentUser();
                        current.bloodType = bloodType.getCode();
                        UserSession.setCurrentUser(current);
                        setBloodTypeText(bloodType.getName());
                        checkProfileCompletion();
                    }
                });
            }
        }).show();
    }

    /**
     * Same flow as editSmokingType: label chosen, mapped back to a DrinkingType, saved, then the
     * chain continues.
     */
    private void editDrinkingType() {
        SingleChoiceDialogBuilder.createSingleChoiceDialog(this, getString(R.string.common_drinking_type), DrinkingType.getLabels(this), new SingleChoiceDialogBuilder.ItemSelectListener() {
            @Override
            public void onItemSelected(final String selected) {
                final DrinkingType drinkingType = DrinkingType.fromLabel(selected, MyPageActivity.this);
                updateDrinkingType(drinkingType, new UpdateCallback() {
                    @Override
                    public void onComplete() {
                        // update model
                        final User current = UserSession.getCurrentUser();
                        current.drinkingType = drinkingType.getValue();
                        UserSession.setCurrentUser(current);
                        setDrinkingTypeText(drinkingType.getLabel(MyPageActivity.this));
                        checkProfileCompletion();
                    }
                });
            }
        }).show();
    }

    /**
     * Same flow for body style: the label is mapped back to a BodyType and its value is stored
     * after success.
     */
    private void editStyle() {
        SingleChoiceDialogBuilder.createSingleChoiceDialog(this, getString(R.string.common_style), BodyType.getLabels(this), new SingleChoiceDialogBuilder.ItemSelectListener() {
            @Override
            public void onItemSelected(final String selected) {
                final BodyType style = BodyType.fromLabel(selected, MyPageActivity.this);
                updateStyle(style, new UpdateCallback() {
                    @Override
                    public void onComplete() {
                        // update model
                        final User current = UserSession.getCurrentUser();
                        current.styleType = style.getValue();
                        UserSession.setCurrentUser(current);
                        setStyleText(style.getLabel(MyPageActivity.this));
                        checkProfileCompletion();
                    }
                });
            }
        }).show();
    }

    // loader id 14: user setting update
    private void updateStyle(final BodyType style, final UpdateCallback callback) {
        // Every user-setting update runs under loader id 14; ApiCallbacks destroys that loader on
        // each result so the next update can create its own loader.
        final EditUserLoader request = EditUserLoader.editStyleType(getApplicationContext(), style);
        final ApiCallbacks listener = new ApiCallbacks(request, callback);
        getLoaderManager().initLoader(14, null, listener);
    }

    private void updateBloodType(final BloodType bloodType, final UpdateCallback callback) {
        final EditUserLoader request = EditUserLoader.editBloodType(getApplicationContext(), bloodType);
        final ApiCallbacks listener = new ApiCallbacks(request, callback);
        getLoaderManager().initLoader(14, null, listener);
    }

    private void updateSmokingType(final SmokingType smokingType, final UpdateCallback callback) {
        final EditUserLoader request = EditUserLoader.editSmokingType(getApplicationContext(), smokingType);
        final ApiCallbacks listener = new ApiCallbacks(request, callback);
        getLoaderManager().initLoader(14, null, listener);
    }

    private void updateDrinkingType(final DrinkingType drinkingType, final UpdateCallback callback) {
        final EditUserLoader request = EditUserLoader.editDrinkingType(getApplicationContext(), drinkingType);
        final ApiCallbacks listener = new ApiCallbacks(request, callback);
        getLoaderManager().initLoader(14, null, listener);
    }

    private void updateName(final String input, final UpdateCallback callback) {
        final EditUserLoader request = EditUserLoader.editUsername(getApplicationContext(), input);
        final ApiCallbacks listener = new ApiCallbacks(request, callback);
        getLoaderManager().initLoader(14, null, listener);
    }

    private void updateArea(final Area area, final UpdateCallback callback) {
        final EditUserLoader request = EditUserLoader.editArea(getApplicationContext(), area);
        final ApiCallbacks listener = new ApiCallbacks(request, callback);
        getLoaderManager().initLoader(14, null, listener);
    }

    private void updateComment(final String text, final UpdateCallback callback) {
        final EditUserLoader request = EditUserLoader.editPr(getApplicationContext(), text);
        final ApiCallbacks listener = new ApiCallbacks(request, callback);
        getLoaderManager().initLoader(14, null, listener);
    }

    /**
     * Shown when an update loader reports failure; the session and view keep their old values.
     */
    private void showApiError() {
        new ErrorDialogBuilder(this, getString(R.string.my_page_update_failure), getString(R.string.dialog_common_message_api_err), null).show();
    }

    /**
     * Walks fixed order: body style, blood type, smoking, drinking, a comment of at least 30
     * characters, then the profile image, opening only the first missing one; for example a user
     * with style and blood type set but no smoking habit gets the smoking dialog, and saving it
     * calls this method again, which moves on to drinking.
     */
    private void checkProfileCompletion() {
        final User currentUser = UserSession.getCurrentUser();
        // Once the checker says no completion is needed, nothing is opened, so ordinary edits
        // after completion end here.
        if (!profileCompletionChecker.needsProfileCompletion()) {
            return;
        }

        // Once every field is filled in, the completion bonus is claimed here and no field dialog
        // is opened.
        if (profileCompletionChecker.isProfileComplete()) {
            profileCompletionChecker.claimCompleteProfileBonus(getLoaderManager(), this);
            return;
        }

        if (currentUser.getStyleType() == null) {
            editStyle();
            return;
        }

        if (currentUser.getBloodType() == null) {
            editBloodType();
            return;
        }

        if (currentUser.getSmokingType() == null) {
            editSmokingType();
            return;
        }

        if (currentUser.getDrinkingType() == null) {
            editDrinkingType();
            return;
        }

        // A missing comment or one shorter than 30 characters counts as incomplete and reopens the
        // comment dialog.
        if ((currentUser.pr == null) || (currentUser.pr.length() < 30)) {
            onClickCommentRow(null);
            return;
        }

        // The image is last; its upload success in ProfileImageCallbacks calls this method again
        // to reach the bonus claim.
        if (currentUser.image == null) {
            showImageChoiceDialog();
        }
    }

    /**
     * The retry button reruns the given listener; cancel has no listener and the dialog cannot be
     * dismissed by back, so the user must pick one.
     */
    private void showRetryDialog(final DialogInterface.OnClickListener retryListener) {
        final String title = getString(R.string.my_page_update_failure);
        final String message = getString(R.string.dialog_common_message_network_err);
        final String positiveText = getString(R.string.button_common_retry);
        final String negativeText = getString(R.string.button_common_cancel);
        final ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(this, title, message, positiveText, negativeText, retryListener, null);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final User currentUser = UserSession.getCurrentUser();
        // Reread from the session on every resume, so a star count changed while another screen
        // was on top is shown on return.
        starNumText.setText("" + currentUser.starNum);
    }

    /**
     * コールバックベースクラス
     */
    private interface UpdateCallback {
        /**
         * Runs only after the server reports success, so the session and view never change for a
         * rejected edit.
         */
        void onComplete();
    }

    /**
     * 'ユーザー設定を更新するリクエスト'のための非同期通信用コールバック
     */
    private class ApiCallbacks implements LoaderManager.LoaderCallbacks {
        /**
         * 送信するリクエスト
         */
        private EditUserLoader request;
        /**
         * リクエスト成功時のコールバック
         */
        private UpdateCallback callback;

        /**
         * Holds the already-built loader, which onCreateLoader hands to the LoaderManager instead
         * of building one from the id.
         */
        public ApiCallbacks(final EditUserLoader request, final UpdateCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        public void onLoadResult(final Loader<EditUserLoader.EditUserResult> loader, final EditUserLoader.EditUserResult result) {
            // Destroying loader 14 lets the next initLoader with the same id call onCreateLoader
            // again and run the new request.
            getLoaderManager().destroyLoader(14);

            ProgressDialogs.dismissMessageDialog();

            // On failure the error dialog is shown and the callback is skipped, leaving the model
            // unchanged.
            if (!result.success) {
                showApiError();
                return;
            }

            if (callback != null) {
                callback.onComplete();
            }
        }

        @Override
        public Loader<EditUserLoader.EditUserResult> onCreateLoader(final int id, final Bundle args) {
            // The progress dialog appears when the loader is created; forceLoad starts the
            // request, since initLoader alone would not start it.
            ProgressDialogs.showMessageDialog(MyPageActivity.this, getString(R.string.my_page_progress_message));
            request.forceLoad();
            return request;
        }

        @Override
        public void onLoadFinished(final Loader loader, final Object result) {
            // Raw LoaderCallbacks type, so the result is cast back to the EditUserLoader result
            // here.
            onLoadResult(loader, (EditUserLoader.EditUserResult) result);
        }

        @Override
        public void onLoaderReset(final Loader loader) {
        }
    }

    /**
     * 'プロフィール画像を更新するリクエスト'のための非同期通信用コールバック
     */
    private class ProfileImageCallbacks implements LoaderManager.LoaderCallbacks {
        /**
         * 送信する画像
         */
        private Bitmap bitmap;
        /**
         * 送信するリクエスト
         */
        private ProfileImageUploadLoader loader;

        /**
         * Builds the upload loader from the bitmap and keeps the bitmap to store and display after
         * success or resend on retry.
         */
        public ProfileImageCallbacks(final Bitmap bitmap) {
            loader = new ProfileImageUploadLoader(MyPageActivity.this, bitmap);
            this.bitmap = bitmap;
        }

        public void onLoadResult(final Loader<ProfileImageUploadLoader.ProfileImageUploadResult> loader, final ProfileImageUploadLoader.ProfileImageUploadResult result) {
            // Destroying loader 8 lets a retry or a later upload create a fresh loader through
            // onCreateLoader.
            getLoaderManager().destroyLoader(8);

            ProgressDialogs.dismissMessageDialog();

            if (!result.success) {
                // A failed upload offers a retry that calls uploadProfileImage again with the same
                // bitmap and a new callbacks object.
                showRetryDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        uploadProfileImage(bitmap);
                    }
                });
                return;
            }
            // After success the bitmap is stored in the session and shown, then the completion
            // chain continues.
            UserSession.setProfileImage(bitmap);
            // プロフィール画像を更新
            profileImageView.setImageBitmap(bitmap);

            // action for profile registration
            checkProfileCompletion();
        }

        @Override
        public Loader<ProfileImageUploadLoader.ProfileImageUploadResult> onCreateLoader(final int id, final Bundle args) {
            // forceLoad starts the upload as soon as initLoader creates the loader.
            loader.forceLoad();
            return loader;
        }

        @Override
        public void onLoadFinished(final Loader loader, final Object result) {
            onLoadResult(loader, (ProfileImageUploadLoader.ProfileImageUploadResult) result);
        }

        @Override
        public void onLoaderReset(final Loader loader) {
        }
    }
}

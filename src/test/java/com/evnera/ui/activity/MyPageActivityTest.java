/*
 * Drives the profile screen through its dialogs under Robolectric against the test server,
 * checking both the saved server record (through mine) and the session user. Small helpers wait
 * for a dialog, act on it and settle. pick chooses a list item under a given title, and enterText
 * and type fill text inputs. pickFromGallery answers the screen's gallery request with a generated
 * image and runs the real crop screen on it. The tests cover completing the profile with its star
 * bonus, single-field edits with refused and failing saves, and claiming the bonus only once.
 */
package com.evnera.ui.activity;

import static com.evnera.TestApp.mine;
import static com.evnera.TestApp.prefs;
import static com.evnera.ui.activity.ScreenChecks.alertTitled;
import static com.evnera.ui.activity.ScreenChecks.dialog;
import static com.evnera.ui.activity.ScreenChecks.message;
import static com.evnera.ui.activity.ScreenChecks.ok;
import static com.evnera.ui.activity.ScreenChecks.showing;
import static com.evnera.ui.activity.ScreenChecks.tap;
import static com.evnera.ui.activity.ScreenChecks.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.TestApp;
import com.evnera.ads.UserSession;
import com.evnera.data.model.Prefecture;
import com.evnera.data.model.User;
import com.evnera.ui.dialog.InputTextDialog;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MyPageActivityTest {

    /**
     * Waits for an alert with that title, clicks the item at the given index and settles 50 ms so
     * the screen handles the choice.
     */
    private static void pick(Activity activity, int title, int item) {
        alertTitled(activity.getString(title));
        shadowOf(dialog()).clickOnItem(item);
        TestApp.settle(50);
    }

    private static void enterText(String text) {
        // Only an InputTextDialog that is showing passes, so a dialog still closing from the
        // previous step is not mistaken for the new one.
        TestApp.until(() -> ShadowDialog.getLatestDialog() instanceof InputTextDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editText)).setText(text);
        input.findViewById(R.id.okBtn).performClick();
        TestApp.settle(50);
    }

    private static boolean isGreen(int rgb) {
        // Reads the channels from packed ARGB, with red in bits 16-23, green in 8-15 and blue in
        // 0-7. Color.GREEN (0xFF00FF00) gives green 255, red 0 and blue 0, so true; a blended edge
        // pixel fails.
        return ((rgb >> 8) & 0xff) > 200 && ((rgb >> 16) & 0xff) < 50 && (rgb & 0xff) < 50;
    }

    /** Picks a 900x300 image of red, green and blue thirds from the gallery and takes the crop screen's own square with Done. */
    private static void pickFromGallery(MyPageActivity activity) throws Exception {
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 is the gallery request the screen starts, and the result is returned
        // against that same intent.
        assertEquals(1, gallery.requestCode);
        Bitmap picked = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picked);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int n = 0; n < 3; n++) {
            paint.setColor(colors[n]);
            // Thirds of 300 pixels: red covers x 0-299, green 300-599 and blue 600-899.
            canvas.drawRect(n * 300, 0, n * 300 + 300, 300, paint);
        }
        File file = new File(activity.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the file's uri makes the screen start the crop activity, which is read next.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop screen is built from the screen's own intent, so the library does the real
        // cropping.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The screen loads the image behind its wait dialog, then shows its square highlight; Done crops and saves.
        TestApp.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        TestApp.until(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent result = shadowOf(cropper).getResultIntent();
        BufferedImage square = ImageIO.read(new File(Crop.getOutput(result).getPath()));
        // The library's own highlight is a centred square of 4/5 of the short side.
        int side = 240;
        assertEquals(side, square.getWidth());
        assertEquals(side, square.getHeight());
        // The middle pixel and the pixels at x 2 and x 237 must all be green, which shows the
        // square was taken from the centre.
        assertTrue(isGreen(square.getRGB(side / 2, side / 2)) && isGreen(square.getRGB(2, side / 2)) && isGreen(square.getRGB(side - 3, side / 2)));
        // The crop result goes back to the profile screen with the cropper's own result code.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), result);
    }

    @Test
    public void completingTheProfileUploadsTheCroppedImageAndPaysTheBonus() throws Exception {
        TestApp.signIn("マイページ", 1);
        MyPageActivity activity = TestApp.launch(MyPageActivity.class, null);
        // An incomplete profile opens a popup on launch; after ok, the screen asks for each field
        // in turn, so the picks follow its order.
        alertTitled(activity.getString(R.string.my_page_popup_title));
        ok();
        pick(activity, R.string.common_style, 1);
        pick(activity, R.string.common_blood_type, 2);
        pick(activity, R.string.common_smoking_type, 0);
        pick(activity, R.string.common_drinking_type, 1);
        String pr = "はじめまして。週末は山登りやキャンプをしています。気軽に声をかけてください。";
        enterText(pr);
        AlertDialog imageDialog = alertTitled(activity.getString(R.string.my_page_profile_image));
        imageDialog.findViewById(R.id.selectBtn).performClick();
        // Item 1 of the source list is the one that starts the gallery request, which
        // pickFromGallery checks as request code 1.
        shadowOf(dialog()).clickOnItem(1);
        pickFromGallery(activity);
        tap(imageDialog, DialogInterface.BUTTON_POSITIVE);
        // The completion title shows once the image dialog's positive button has saved everything.
        alertTitled(activity.getString(R.string.my_page_complete_profile_title));

        JSONObject saved = mine();
        assertEquals(pr, saved.getString("pr"));
        // The bonus takes the stars from 10 to 20, matching the numbers in the third test, and the
        // session user must agree with the server.
        assertEquals(20, saved.getInt("star_num"));
        assertEquals(20, UserSession.getCurrentUser().starNum.intValue());
        assertTrue(!saved.isNull("style_type") && !saved.isNull("blood_type") && !saved.isNull("smoking_type") && !saved.isNull("drinking_type"));
        JSONObject image = TestApp.post("images/download/", null, "{\"image_id\":" + saved.getLong("image_id") + "}");
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.getString("image"))));
        // The upload is 400 by 400 although the crop was 240, so the size changes between crop and
        // upload.
        assertTrue(uploaded.getWidth() == 400 && uploaded.getHeight() == 400);
    }

    private static void type(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        ok();
    }

    @Test
    public void nameAndAreaEditsAreSavedAndRefusedOrFailedEditsKeepTheOldValue() throws Exception {
        TestApp.signIn("旧名", 2);
        // Marked complete, so no first-time popup comes up and the rows can be tapped at once.
        prefs().edit().putBoolean("is_completed_profile", true).commit();
        // Prefectures are loaded before launch because the area dialog's spinner lists them.
        TestApp.loadPrefectures();
        MyPageActivity activity = TestApp.launch(MyPageActivity.class, null);
        TextView name = (TextView) activity.findViewById(R.id.nameRow).findViewById(R.id.valueTv);
        TextView area = (TextView) activity.findViewById(R.id.prefectureRow).findViewById(R.id.valueTv);

        activity.findViewById(R.id.nameRow).performClick();
        type("新名");
        TestApp.until(() -> "新名".contentEquals(name.getText()));
        assertEquals("新名", mine().getString("username"));
        assertEquals("新名", UserSession.getCurrentUser().username);
        activity.findViewById(R.id.nameRow).performClick();
        // An empty name is refused with the empty message, and the server keeps the earlier name.
        type("");
        assertEquals(activity.getString(R.string.dialog_common_empty), message());
        assertEquals("新名", mine().getString("username"));

        activity.findViewById(R.id.prefectureRow).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        Spinner prefectures = (Spinner) choose.findViewById(R.id.prefecturesSpinner);
        for (int n = 0; n < prefectures.getCount(); n++) {
            // Selects the spinner row whose Prefecture id is 27, whatever its position.
            if (((Prefecture) prefectures.getItemAtPosition(n)).id == 27L) prefectures.setSelection(n);
        }
        TestApp.settle(50);
        choose.findViewById(R.id.updateBtn).performClick();
        // The row shows the name for id 27, and the server and session user both move to 27.
        TestApp.until(() -> area.getText().toString().startsWith("大阪府"));
        assertEquals(27, mine().getInt("prefecture_id"));
        assertEquals(27L, UserSession.getCurrentUser().prefecture.id.longValue());

        TextView blood = (TextView) activity.findViewById(R.id.bloodTypeRow).findViewById(R.id.valueTv);
        String unset = blood.getText().toString();
        // Saves a token the test expects the server to refuse, so the next save fails.
        new UserSession().saveToken("000000000");
        activity.findViewById(R.id.bloodTypeRow).performClick();
        pick(activity, R.string.common_blood_type, 0);
        alertTitled(activity.getString(R.string.my_page_update_failure));
        // After the failure dialog, the row keeps its old text and the session user's blood type
        // stays null.
        assertEquals(unset, blood.getText().toString());
        assertEquals(null, UserSession.getCurrentUser().getBloodType());
    }

    @Test
    public void theBonusIsClaimedOnlyForACompleteProfileAndOnlyOnce() throws Exception {
        TestApp.signIn("ボーナス", 1);
        String token = new UserSession().getToken();
        // Fills every field but the image directly on the server, then copies the record into the
        // session.
        TestApp.post("user/edit/", token, "{\"style_type\":1,\"blood_type\":1,\"smoking_type\":1,\"drinking_type\":1,"
                + "\"pr\":\"自己紹介です。自己紹介です。自己紹介です。自己紹介です。自己紹介です。\"}");
        UserSession.setCurrentUser(User.fromJson(mine()));
        MyPageActivity noImage = TestApp.launch(MyPageActivity.class, null);
        // With no image, the screen asks for one; dismissing that dialog leaves the bonus
        // unclaimed, so the stars stay at 10.
        ok();
        alertTitled(noImage.getString(R.string.my_page_profile_image));
        dialog().dismiss();
        TestApp.settle(300);
        assertEquals(10, mine().getInt("star_num"));

        TestApp.uploadProfileImage(token);
        // Once the image is there, the bonus is claimed directly, giving 20.
        assertEquals(20, TestApp.post("user/call_complete_profile_bonus/", token, "{}").getInt("updated_star_num"));
        // A session profile image lets the screen find an image and try the claim itself.
        UserSession.setProfileImage(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        MyPageActivity paid = TestApp.launch(MyPageActivity.class, null);
        ok();
        // That second claim ends in the network error dialog, the stars stay at 20 and the profile
        // stays marked complete.
        TestApp.until(() -> showing(paid.getString(R.string.dialog_common_message_network_err)));
        assertEquals(20, mine().getInt("star_num"));
        assertTrue(prefs().getBoolean("is_completed_profile", false));
    }
}

/*
 * Moves images between Bitmaps and their stored forms: Base64 text, one PNG file in the app's
 * private files directory for the user's image, one reused JPEG in the cache directory, and a
 * downsampled decode of a content URI. Both file writes go through writeBitmap, which logs and
 * swallows failures, so callers never learn that a save failed. The default profile icon is
 * decoded lazily into a static field and the same object is handed to every caller.
 */
package com.evnera.util.date;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.evnera.R;
import com.evnera.util.app.CustomApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Bitmap helpers: Base64 images from the server, the signed-in user's own image in app storage,
 * and the picked photo before cropping.
 */
public class ImageUtil {
    private static final String USER_IMAGE_FILE = "user_image.png";
    private static final int MAX_PICKED_SIZE = 1024;

    private static Bitmap defaultProfileIcon;

    /**
     * Returns null when the bytes are no image. Text that is not Base64 throws
     * IllegalArgumentException.
     */
    public static Bitmap decodeBase64Bitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Returns null when no image is saved.
     */
    public static Bitmap loadUserImage(Context context) {
        File file = new File(context.getFilesDir(), USER_IMAGE_FILE);
        // decodeFile also returns null for a file that exists but can't be decoded as an image.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void saveUserImage(Context context, Bitmap image) {
        writeBitmap(image, new File(context.getFilesDir(), USER_IMAGE_FILE), Bitmap.CompressFormat.PNG);
    }

    public static void deleteUserImage(Context context) {
        // The boolean result of delete is dropped, so deleting when no file exists is not an
        // error.
        new File(context.getFilesDir(), USER_IMAGE_FILE).delete();
    }

    /**
     * Decoded once from R.drawable.default_profile_icon and shared.
     */
    public static Bitmap getDefaultProfileIcon() {
        // The same Bitmap object goes to every caller, so recycling or changing it affects all of
        // them.
        if (defaultProfileIcon == null) {
            defaultProfileIcon = BitmapFactory.decodeResource(CustomApplication.appContext.getResources(),
                    R.drawable.default_profile_icon);
        }
        return defaultProfileIcon;
    }

    /**
     * Decodes the picked image, halving it until neither side exceeds 1024 pixels. Returns null
     * when the uri is null or can't be read as an image.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            // This first pass fills only outWidth and outHeight and returns no pixels. It uses up
            // the stream, so the uri is opened again for the real decode.
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = 1;
            // Example: for 3000x2000, 3000/1 and 3000/2 (1500) are still over 1024, but 3000/4 is
            // 750 and 2000/4 is 500, so inSampleSize ends at 4. If the image can't be read, the
            // sizes stay at -1, the loop never runs and the second decode returns null.
            while (options.outWidth / options.inSampleSize > MAX_PICKED_SIZE
                    || options.outHeight / options.inSampleSize > MAX_PICKED_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the bitmap to one reused JPEG file in the cache directory and returns that file.
     */
    public static File saveTempJpeg(Context context, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), "temp.jpg");
        writeBitmap(bitmap, file, Bitmap.CompressFormat.JPEG);
        return file;
    }

    private static void writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100: PNG ignores the value, and JPEG keeps as much detail as it can.
            bitmap.compress(format, 100, out);
            out.close();
        } catch (Exception e) {
            // Failures are only logged, and saveTempJpeg still returns the file.
            Logger.logError(e);
        }
    }
}

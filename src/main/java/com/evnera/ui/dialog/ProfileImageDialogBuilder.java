/*
 * Builds an alert dialog for changing the profile image, with a rounded preview, a select button
 * whose clicks go to the caller, and an OK button. The caller obtains an image elsewhere and
 * passes it to setSelectedImage, which stores it and updates the preview. The OK handler can then
 * read it back with getSelectedImage.
 */
package com.evnera.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.makeramen.roundedimageview.RoundedImageView;
import com.evnera.R;

public class ProfileImageDialogBuilder extends AlertDialog.Builder {
    private RoundedImageView imageView;
    private Bitmap selectedImage;

    public ProfileImageDialogBuilder(Context context, View.OnClickListener selectBtnListener, DialogInterface.OnClickListener okListener) {
        super(context);
        Resources res = context.getResources();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_profile_image_change, null);
        setView(view);
        imageView = view.findViewById(R.id.profileImageIv);

        View selectBtn = view.findViewById(R.id.selectBtn);
        selectBtn.setOnClickListener(selectBtnListener);

        setTitle(res.getString(R.string.my_page_profile_image));
        setPositiveButton(res.getString(R.string.button_common_ok), okListener);
    }

    public Bitmap getSelectedImage() {
        return selectedImage;
    }

    /**
     * The preview is redrawn only while the view reference is held. After clearImage, the bitmap
     * is stored but not shown.
     */
    public void setSelectedImage(Bitmap selectedImage) {
        this.selectedImage = selectedImage;
        if(imageView != null){
            imageView.setImageBitmap(selectedImage);
        }
    }

    /**
     * Drops both the bitmap and the preview reference, so later setSelectedImage calls only store
     * the image.
     */
    public void clearImage(){
        selectedImage = null;
        imageView = null;
    }
}

// Stand-in for the imagepicker library (not served): system image chooser (plus camera thumbnail) and the picked image as a stream.
package com.mvc.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class ImagePicker {

    public static void pickImage(Fragment fragment, String chooserTitle, int requestCode, boolean galleryOnly) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(pick, chooserTitle);
        if (!galleryOnly) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        fragment.startActivityForResult(chooser, requestCode);
    }

    /** The picked content, or the camera's thumbnail as JPEG; null when nothing came back. */
    public static InputStream getInputStreamFromResult(Context context, int requestCode, int resultCode, Intent data) throws FileNotFoundException {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        if (data.getData() != null) return context.getContentResolver().openInputStream(data.getData());
        Bitmap bitmap = data.getExtras() != null ? (Bitmap) data.getExtras().get("data") : null;
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}

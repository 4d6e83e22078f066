package info.done.nios4.utils.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.sellavo.utils.ToastQueue;

import info.done.nios4.R;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import timber.log.Timber;

public final class FileBrowseUtils {

  public interface BrowseCallback {
    public void onIntentCreated(Intent intent);
  }

  public interface ResultCallback {
    public void onFileInput(FileInputStream fis);
  }

  /**
   * Requests the external storage write permission, then calls the callback with a file chooser intent for all files.<br>
   * To show the chooser, pass the intent received by the callback to startActivityForResult().<br>
   * Send the result data URI from onActivityResult() to the browseResult() function.
   */
  public static void browseRequest(Activity activity, final String pickerTitle, final BrowseCallback callback) {
    browseRequest(activity, pickerTitle, "*/*", callback);
  }

  /**
   * Requests the external storage write permission, then calls the callback with a file chooser intent for a specific MIME type.<br>
   * To show the chooser, pass the intent received by the callback to startActivityForResult().<br>
   * Send the result data URI from onActivityResult() to the browseResult() function.
   */
  public static void browseRequest(Activity activity, final String pickerTitle, final String mimeFilter, final BrowseCallback callback) {
    // If we don't have a permission write on External Storage ask to the user
    Dexter.withActivity(activity)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(new BasePermissionListener() {

              // The callback runs only when the permission is granted. It receives a chooser
              // wrapping the GET_CONTENT intent, not the bare intent.
              @Override
              public void onPermissionGranted(PermissionGrantedResponse response) {
                // Open a file search, restricting it to files whose MIME matches the MIME filter provided.
                Intent getContent = createGetContentIntent(mimeFilter);
                Intent chooser = Intent.createChooser(getContent, pickerTitle);
                callback.onIntentCreated(chooser);
              }

              @Override
              public void onPermissionDenied(PermissionDeniedResponse response) {
                // A denial never reaches the callback; the user only sees a toast.
                ToastQueue.enqueue(activity, R.string.UNABLE_TO_COMPLETE_OPERATION, Toast.LENGTH_SHORT);
              }
            }).
            check();
  }

  /**
   * Creates a ready-to-use intent for file search.
   * @param mimeFilter The MIME type of the files to be searched for
   */
  public static Intent createGetContentIntent(String mimeFilter) {
    Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
    getContent.setType(mimeFilter);
    // CATEGORY_OPENABLE limits results to URIs that can be opened as a stream, which
    // browseResult() depends on.
    getContent.addCategory(Intent.CATEGORY_OPENABLE);
    return getContent;
  }

  /**
   * Opens the chosen URI read-only and hands a stream over its descriptor to the callback. A null
   * URI, as when nothing was chosen, does nothing.
   */
  public static void browseResult(Context context, Uri data, final ResultCallback callback) {
    // Ok, file was chosen
    if (data != null) {
      try {
        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(data, "r");
        // openFileDescriptor() can return null, so that case is treated the same way as an open
        // failure.
        if (parcelFileDescriptor == null)
          throw new IOException("Cannot open file description from URI");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        FileInputStream fis = new FileInputStream(fileDescriptor);
        callback.onFileInput(fis);
      } catch (IOException e) {
        // Failures are logged and shown as a generic error dialog, and the callback is not called.
        Timber.e(e);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.GENERIC_ERROR);
        builder.setMessage(R.string.GENERIC_ERROR_MSG);
        builder.setPositiveButton(R.string.OK, null);
        builder.show();
      }
    }
  }
}

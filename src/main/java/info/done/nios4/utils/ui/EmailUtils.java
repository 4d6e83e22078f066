/*
 * Builds a plain-text send intent from a recipient, subject and body, any of which may be blank,
 * and starts it from the given activity. It prefers a handler whose package ends in ".gm" or whose
 * activity name contains "gmail". If nothing can handle the intent, it queues a short toast
 * instead.
 */
package info.done.nios4.utils.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.sellavo.utils.ToastQueue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class EmailUtils {

  /**
   * Sends an email pre-populated with the information provided (any of which can be omitted).
   */
  public static void composeEmail(Activity activity, String recipient, String subject, String body) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    // A blank recipient still sets the extra, but as an empty array rather than leaving it out.
    intent.putExtra(Intent.EXTRA_EMAIL, StringUtils.isBlank(recipient) ? new String[]{} : new String[]{recipient});
    if (StringUtils.isNotBlank(subject)) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    if (StringUtils.isNotBlank(body)) intent.putExtra(Intent.EXTRA_TEXT, body);

    // Try gmail first
    try {
      ResolveInfo targetInfo = null;
      List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(intent, 0);
      // The loop keeps overwriting on each match, so when several handlers match, the last one in
      // the query result wins.
      for (ResolveInfo rInfo : resInfos)
        if (rInfo.activityInfo.packageName.endsWith(".gm") || rInfo.activityInfo.name.toLowerCase().contains("gmail"))
          targetInfo = rInfo;
      // With no match the intent stays implicit and the system chooses the handler.
      if (targetInfo != null) intent.setClassName(targetInfo.activityInfo.packageName, targetInfo.activityInfo.name);
      activity.startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      ToastQueue.enqueue(activity, "There are no email clients installed.", Toast.LENGTH_SHORT);
    }
  }
}

/*
 * Deletes files in a cache folder that are older than a given number of hours, and logs any error
 * instead of throwing it.
 */
package info.done.nios4.utils.io;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;

import timber.log.Timber;

public class FileCacheUtils {

    public static void clearCacheFolder(final File cacheFolder, final int hours) {
        try {
            // The 60L forces long arithmetic. For example, 24 hours gives a cutoff 86,400,000 ms
            // before now, and files modified at or before that time are deleted.
            final long oldTime = System.currentTimeMillis() - hours * 60L * 60 * 1000;

            Collection<File> oldFiles =
                    FileUtils.listFiles(
                            cacheFolder,
                            new AgeFileFilter(oldTime),
                            null
                    );
            for (File file : oldFiles) {
                file.delete();
            }

        } catch (Exception e) {
            // In silenzio...
            Timber.e(e);
        }
    }
}

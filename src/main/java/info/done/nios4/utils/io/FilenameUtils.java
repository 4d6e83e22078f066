/*
 * Replaces characters that are not allowed in file names, turning each run of them into a single
 * replacement string.
 */
package info.done.nios4.utils.io;

public final class FilenameUtils {

    public static String sanitizeFilename(final String name) {
        return sanitizeFilename(name, "-");
    }

    public static String sanitizeFilename(final String name, final String replacement) {
        return sanitizeFilenameWithoutCheckingReplacement(
                name,
                sanitizeFilenameWithoutCheckingReplacement(replacement, "-")
                        .replaceAll("\\$", "")  // '$' would be read as a group reference by replaceAll
        );
    }

    private static String sanitizeFilenameWithoutCheckingReplacement(final String name, final String replacement) {
        // Each run collapses into one replacement, so with the default "-" the name "a//b:c"
        // becomes "a-b-c".
        return name.replaceAll("[|/\\\\?*<>\"':+\\[\\]]+", replacement);
    }
}

/*
 * Renders a WebView's content into a PDF file through the platform print classes, with no print
 * dialog. The WebView's print adapter is asked to lay out the document with the given attributes.
 * Only when layout finishes does it write every page into a descriptor opened on the target file.
 * The outcome reaches the caller only through Callback, as the finished file or an error message,
 * and the descriptor is closed on each of the three completion paths.
 */
package android.print;

import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import info.done.nios4.BuildConfig;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.io.IOUtils;

public final class PDFUtils {

    public interface Callback {
        void onPrintFinished(File file);
        void onPrintFailed(String error);
    }

    /**
     * Defaults to ISO A4 at 600 by 600 dpi with no minimum margins, using the application id as
     * both the resolution id and its label.
     */
    public static void printWebView(WebView webView, File file, Callback callback) {
        printWebView(webView, new PrintAttributes.Builder().
                setMediaSize(PrintAttributes.MediaSize.ISO_A4).
                setResolution(new PrintAttributes.Resolution(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID, 600, 600)).
                setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(), file, callback);
    }

    public static void printWebView(WebView webView, PrintAttributes printAttributes, File file, Callback callback) {

        ParcelFileDescriptor fileDescriptor;
        try {
            // The old file is removed first because MODE_CREATE alone does not truncate, so a
            // shorter new PDF could otherwise keep trailing bytes of an earlier, longer one.
            if (file.exists()) {
                file.delete();
            }

            // If the file cannot be opened, the failure goes to the callback and no adapter is
            // created.
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        }
        catch (FileNotFoundException e) {
            callback.onPrintFailed(e.getMessage());
            return;
        }

        PrintDocumentAdapter printAdapter;
        // From Lollipop on, the adapter takes a document name, and the file name is used for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webView.createPrintDocumentAdapter(file.getName());
        } else {
            printAdapter = webView.createPrintDocumentAdapter();
        }

        // Lay out the document, then write all pages to the output file
        printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                super.onLayoutFinished(info, changed);
                // Writing starts only inside the layout callback, because the adapter needs a
                // finished layout before it can produce pages. The cancellation signal is never
                // cancelled.
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fileDescriptor, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        super.onWriteFinished(pages);
                        // The descriptor is closed before the caller is notified, so the file is
                        // complete when onPrintFinished receives it.
                        IOUtils.closeQuietly(fileDescriptor);
                        callback.onPrintFinished(file);
                    }
                    @Override
                    public void onWriteFailed(CharSequence error) {
                        super.onWriteFailed(error);
                        IOUtils.closeQuietly(fileDescriptor);
                        callback.onPrintFailed(error.toString());
                    }
                });
            }
            @Override
            public void onLayoutFailed(CharSequence error) {
                super.onLayoutFailed(error);
                IOUtils.closeQuietly(fileDescriptor);
                callback.onPrintFailed(error.toString());
            }
        }, null);
    }
}

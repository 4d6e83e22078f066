package info.done.nios4.stampa;

import static info.done.nios4.report.ReportTest.clickMenu;
import static info.done.nios4.report.ReportTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import info.done.nios4.Fixtures;
import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.syncone.Syncone;

import java.io.File;
import java.nio.file.Files;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Printing a record: the so_prints template compiled into assets/print/index.html and loaded in a WebView.
 * Under Robolectric the page's script does not run (so it never calls ready()) and there is no print framework
 * to turn the page into a PDF: the test checks the page handed to the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = PrintTest.LoadedWebView.class)
public class PrintTest {

    private static final String ORDER = "d6000000-0000-4000-8000-000000000001";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Remembers the WebView the print page was loaded into (the program keeps it to itself). */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        static WebView last;
        @RealObject WebView real;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            last = real;
        }
    }

    @Before
    public void demo() {
        LoadedWebView.last = null;
        Fixtures.localDemoDatabase(app, "Print");
    }

    /** The record's actions offer the template; choosing it builds the page with the config slot and the order's data. */
    @Test
    public void printTemplateBuildsThePage() throws Exception {
        DettaglioActivity a = open();
        a.findViewById(R.id.actions).performClick();
        clickMenu(shadowOf(app).getLatestPopupWindow().getContentView(), "Order");
        String page = loadedPage();
        assertTrue(page, page.contains("<div id=\"reportHeader\"><h1>Order ORD-0001</h1><p>Rossi Srl - 1/15/2024"));
        assertTrue(page, page.contains("<div id=\"detailLine_0\"><p>Chair x 4.00 = &euro;200.00</p></div><div id=\"detailLine_1\"><p>Table x 1.00 = &euro;50.00</p></div>"));
        assertTrue(page, page.contains("<span data-nc=\"&lt;p&gt;\"></span>"));
        assertTrue(page, page.contains("<h2>Total &euro;250.00</h2>"));
    }

    /** The DEMO "Print order" script action prints the same template through dataview.createdocument. */
    @Test
    public void printOrderScriptBuildsTheDocument() throws Exception {
        PurchaseUnlock.setPurchased(app, true);
        DettaglioActivity a = open();
        a.findViewById(R.id.actions).performClick();
        clickMenu(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.SCRIPT_RUN));
        clickMenu(shadowOf(app).getLatestPopupWindow().getContentView(), "Print order");
        String page = loadedPage();
        assertTrue(page, page.contains("<div id=\"document_0\">"));
        assertTrue(page, page.contains("<h1>Order ORD-0001</h1>"));
    }

    /**
     * The choices offered for a printed PDF (reached here with a stand-in file, as no PDF can be made under
     * Robolectric): sending by e-mail offers the record's addresses and hands the file over through the provider.
     */
    @Test
    public void pdfChoicesSendByEmail() throws Exception {
        DettaglioActivity a = open();
        Syncone syncone = DatabaseManager.getCurrentSyncone(app);
        PrintManager printManager = PrintManager.createWithTemplate(a, syncone, syncone.getDatabase().fileManager(a),
                new JSONObject(syncone.modelForTable("so_prints", "d3000000-0000-4000-8000-000000000001").getAsString("printmobile")), null);
        printManager.setDocumentTitle("ORD-0001");
        File pdf = new File(a.getCacheDir(), "print/ORD-0001.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), new byte[]{'%', 'P', 'D', 'F'});

        PrintManagerUI.showPDFActions(a, pdf, printManager, Collections.singletonList("info@rossi.example"), a.getSupportFragmentManager());
        Fixtures.waitFor(() -> true);
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Save as PDF|Send PDF by e-mail|Share PDF|Send to printer|", texts(menu.findViewById(R.id.list_a)));
        clickMenu(menu, "Send PDF by e-mail");
        View addresses = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickMenu(addresses, "info@rossi.example");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("info@rossi.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("ORD-0001", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("content://info.done.reportone.provider/cache/print/ORD-0001.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ---- helpers

    private DettaglioActivity open() {
        DettaglioActivity a = Robolectric.buildActivity(DettaglioActivity.class,
                DettaglioActivity.buildIntentForEditing(app, "ordini", ORDER)).setup().get();
        Fixtures.waitFor(() -> true);
        return a;
    }

    /** Waits for the print page to be loaded, checks what is common to every print page and returns it. */
    private static String loadedPage() throws Exception {
        Fixtures.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return LoadedWebView.last != null;
        });
        ShadowWebView web = shadowOf(LoadedWebView.last);
        ShadowWebView.LoadDataWithBaseURL load = web.getLastLoadDataWithBaseURL();
        assertEquals(PrintManager.ASSETS_URL, load.baseUrl);
        assertEquals(PrintManager.PRINT_MIME_TYPE, load.mimeType);
        assertNotNull(web.getJavascriptInterface("JS_INTERFACE"));
        String page = load.data;
        assertFalse(page, page.contains("{{"));
        int start = page.indexOf("var CONFIG = ") + "var CONFIG = ".length();
        JSONObject config = new JSONObject(page.substring(start, page.indexOf("};", start) + 1));
        assertEquals("detailLine", config.getString("BLOCK_DETAIL_LINE_ID"));
        assertEquals(210, config.getJSONObject("PAGE_FORMAT").getInt("box_w"));
        assertEquals("A4", config.getJSONObject("PAGE_FORMAT").getString("box_name"));
        return page;
    }
}

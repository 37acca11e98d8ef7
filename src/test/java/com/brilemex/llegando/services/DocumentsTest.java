/*
 * Robolectric tests of the route documents: downloading them by running DowloadService on the test
 * thread, the toolbar download mark whose tint shows yellow while pending, green on success and
 * red on failure, the popup shown afterward, and opening a stop's invoice through ReportActivity
 * and InvoiceActivity into an external PDF viewer. Setup starts a LlegandoServer and keeps the
 * route screen whose toolbar the tests inspect.
 */
package com.brilemex.llegando.services;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.Screens;
import com.brilemex.llegando.activities.BaseActivity;
import com.brilemex.llegando.activities.InvoiceActivity;
import com.brilemex.llegando.activities.ItineraryActivity;
import com.brilemex.llegando.activities.ReportActivity;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.data.PDFModel;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubserver.LlegandoServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LlegandoServer server;
    private ItineraryActivity route;
    private String routeId;

    @Before
    public void openRoute() throws Exception {
        server = Screens.startServer(folder.newFolder());
        // get() returns the route screen itself, whose toolbar mark and popups the tests inspect.
        route = Screens.openRoute("chofer", "1234").get();
        routeId = BaseActivity.getSessionData(route).getCurrentItinerary(route);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What ItineraryActivity.startDocumentDownload enqueues, run here (enqueueWork doesn't run under Robolectric). */
    private void download() {
        // Runs the service's work on the test thread, then idles the main looper so the mark and
        // popup updates posted there apply.
        Robolectric.buildService(DowloadService.class).create().get().onHandleWork(new Intent().putExtra("itineraryId", routeId));
        shadowOf(getMainLooper()).idle();
    }

    private void assertMark(int color) {
        ImageView mark = route.findViewById(R.id.toolbar_pdf_download);
        // The mark's state is read from its tint, a SRC_ATOP filter of the given color.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), mark.getColorFilter());
    }

    private AlertDialog popup(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Asserts the latest dialog's message and returns the dialog, so a caller can press its
        // buttons.
        assertEquals(route.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void theRouteDocumentsAreDownloadedRecordedAndMarked() throws Exception {
        View mark = route.findViewById(R.id.toolbar_pdf_download);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // Tapping the mark starts a download and turns it yellow before the service has run.
        mark.performClick();
        assertMark(Color.YELLOW);
        download();
        LlegandoDataSource db = LlegandoDataSource.getInstance(route);
        db.open();
        List<PDFModel> documents = db.getDocuments(routeId);
        db.close();
        // Four documents are recorded for the route, each with status 1 and a file identical to
        // the server's copy.
        assertEquals(4, documents.size());
        for (PDFModel pdf : documents) {
            assertEquals(1, pdf.status);
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/documents", pdf.document.filename).toPath()),
                    Files.readAllBytes(pdf.file.toPath()));
        }
        // The app-wide downloaded flag is set only after a successful download.
        assertTrue(Util.isPdfDowloaded(route));
        popup(R.string.download_success_message);
        assertMark(Color.GREEN);
    }

    @Test
    public void aFailedDownloadIsReportedAndCanBeRetried() {
        // With the server down the download fails, leaving the flag unset and the mark red.
        server.stop();
        download();
        assertFalse(Util.isPdfDowloaded(route));
        assertMark(Color.RED);
        // The failure popup's negative button starts another attempt, so the mark returns to
        // yellow.
        popup(R.string.download_failure_message).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertMark(Color.YELLOW);
    }

    @Test
    public void theReportOpensOnlyADownloadedDocumentInAPdfViewer() throws Exception {
        LlegandoDataSource db = LlegandoDataSource.getInstance(route);
        db.open();
        // The second consolidated stop, whose first package is sent as the report's package.
        ItineraryItemNew stop = Util.consolidateItems(db.getItineraryItemList(routeId)).get(1);
        db.close();
        Intent intent = new Intent(route, ReportActivity.class).putExtra("itineraryId", routeId)
                .putExtra("itineraryItem", stop).putExtra("package", stop.getFirstPack()).putExtra("state", 1);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        // The report's PDF button starts InvoiceActivity, taken here from the shadow.
        report.findViewById(R.id.button_pdf_view).performClick();
        Intent invoiceIntent = shadowOf(report).getNextStartedActivity();
        assertEquals(InvoiceActivity.class.getName(), invoiceIntent.getComponent().getClassName());

        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class, invoiceIntent).setup().get();
        ViewGroup list = invoice.findViewById(R.id.invoice_documents);
        // The stop has one document, factura-101.pdf.
        assertEquals(1, list.getChildCount());
        assertEquals("factura-101.pdf", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        // Before any download, tapping the document shows a toast instead of opening it.
        assertEquals(invoice.getString(R.string.invoice_not_downloaded), ShadowToast.getTextOfLatestToast());

        download();
        // The invoice screen is rebuilt after the download so its list reflects the downloaded
        // file.
        invoice = Robolectric.buildActivity(InvoiceActivity.class, invoiceIntent).setup().get();
        ((ViewGroup) invoice.findViewById(R.id.invoice_documents)).getChildAt(0).performClick();
        // With no installed activity for PDFs, the tap shows the no-viewer toast.
        assertEquals(invoice.getString(R.string.invoice_no_viewer), ShadowToast.getTextOfLatestToast());
        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.Viewer");
        shadowOf(route.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        pdfs.addDataType("application/pdf");
        // Registers a viewer activity that answers ACTION_VIEW in the default category for
        // application/pdf, so the next tap resolves.
        shadowOf(route.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
        ((ViewGroup) invoice.findViewById(R.id.invoice_documents)).getChildAt(0).performClick();
        Intent view = shadowOf(invoice).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file goes out through the app's FileProvider as a content URI under its documents
        // path.
        assertEquals("content://com.routinguc.llegando.mobile.android.FileProvider/documents/factura-101.pdf", view.getDataString());
    }
}

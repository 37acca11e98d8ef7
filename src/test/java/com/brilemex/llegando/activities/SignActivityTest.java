/*
 * Robolectric tests of the signature screen, reached from a stop screen the way a driver reaches
 * it. Setup starts a LlegandoServer on a fresh temporary folder, logs in and opens the route,
 * empties the configured success reasons, saves a current location and opens the shared database
 * that each test reads back. Each test builds the stop screen, marks packages OK, opens
 * SignActivity from the intent the stop screen started, draws or leaves the pad empty, and answers
 * the dialogs. It then checks the signature rows queued for upload: each holds a document nid and
 * a SHA-512 hash of the image bytes followed by the document bytes, or of the image alone when the
 * document was never downloaded.
 */
package com.brilemex.llegando.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.Screens;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.data.ItineraryPackage;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.services.DowloadService;
import com.brilemex.llegando.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import stubserver.LlegandoServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SignActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Started anew for each test in openRoute and stopped in stopServer.
     */
    private LlegandoServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared singleton; it is opened after login in setup and closed in teardown, so each test
     * body can query it.
     */
    private final LlegandoDataSource db = LlegandoDataSource.getInstance(app);
    /**
     * Id of the itinerary that the login stored in the session; the stop intents and the download
     * carry it.
     */
    private String route;

    @Before
    public void openRoute() throws Exception {
        // The server is given a fresh temporary folder per test, so nothing it receives carries
        // over between tests.
        server = Screens.startServer(folder.newFolder());
        Screens.openRoute("chofer", "1234");
        route = BaseActivity.getSessionData(app).getCurrentItinerary(app);
        // No success reasons: the stop screen stores the OK draft itself (DeliveryActivity.SetSuccess).
        SharedPreferences prefs = app.getSharedPreferences("llegando_session", Context.MODE_PRIVATE);
        // A missing configuration reads as "{}", so the put always has an object to write into;
        // the empty array leaves the stop screen with no reasons to offer.
        JSONObject conf = new JSONObject(prefs.getString("configuration", "{}")).put("SUCCESS_REASONS", new JSONArray());
        // commit writes synchronously, so screens built later in the test read the changed
        // configuration.
        prefs.edit().putString("configuration", conf.toString()).commit();
        Location fix = new Location("gps");
        fix.setTime(System.currentTimeMillis());
        // Stores a fix stamped with the current time as the last location that Util keeps.
        Util.saveLastLocation(app, Util.createPositionString(fix));
        db.open();
    }

    @After
    public void stopServer() {
        db.close();
        server.stop();
    }

    /** The stop screen of item itemId's stop, every package reported OK by a tap on its success button. */
    private DeliveryActivity reportedOk(int itemId) {
        DeliveryActivity delivery = delivery(itemId);
        ViewGroup rows = delivery.findViewById(R.id.itinerary_summary_body);
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).findViewById(R.id.button_success).performClick();
        }
        // With every package OK the finish button stays hidden; the first test shows it appearing
        // only once a signature result comes back.
        assertEquals(View.GONE, delivery.findViewById(R.id.delivery_finish_stop).getVisibility());
        return delivery;
    }

    /**
     * Picks the consolidated stop that holds a package of item itemId; the last match wins, and if
     * none matches a null stop is sent. Items 102 and 103 share one stop, which is why both
     * invoices appear in its chooser.
     */
    private DeliveryActivity delivery(int itemId) {
        ItineraryItemNew stop = null;
        for (ItineraryItemNew s : Util.consolidateItems(db.getItineraryItemList(route))) {
            for (ItineraryPackage p : s.packages) {
                stop = p.itinerary_item_id == itemId ? s : stop;
            }
        }
        Intent intent = new Intent(app, DeliveryActivity.class).putExtra("itineraryId", route).putExtra("itineraryItem", stop);
        // setup() takes the screen through create, start and resume, so its rows exist before any
        // click.
        return Robolectric.buildActivity(DeliveryActivity.class, intent).setup().get();
    }

    private SignActivity sign(DeliveryActivity delivery) {
        delivery.findViewById(R.id.delivery_sign).performClick();
        // The stop screen starts signing for a result; its intent is taken from the shadow rather
        // than launched.
        Intent intent = shadowOf(delivery).getNextStartedActivityForResult().intent;
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, intent).setup().get();
        // Idling lets dialogs posted while the screen starts, such as the not-downloaded warning,
        // show up before the test looks for them.
        shadowOf(getMainLooper()).idle();
        return sign;
    }

    /** Accepts the latest of Util's confirmations, which must say message. */
    private static void accept(String message) {
        // Util's confirmations are support-library dialogs, so the latest dialog of any kind is
        // taken and cast.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button before the caller checks results.
        shadowOf(getMainLooper()).idle();
    }

    private void draw(SignActivity sign) {
        View pad = sign.findViewById(R.id.sign_view);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // One stroke across the pad: down at (20,20), move to (50,35), up at (80,50).
        for (int i = 0; i < 3; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 20 + 30 * i, 20 + 15 * i, 0));
        }
        sign.findViewById(R.id.sent_sign).performClick();
    }

    private static String sha512(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        for (byte[] part : parts) {
            digest.update(part);
        }
        // Signum 1 reads the digest as unsigned, and %0128x pads to 128 hex digits (512 bits), so
        // a digest that starts with zero bytes still matches the stored string.
        return String.format("%0128x", new BigInteger(1, digest.digest()));
    }

    @Test
    public void aSignatureOnTheChosenDocumentsLetsTheStopFinish() throws Exception {
        // onHandleWork is reached by reflection because this test lives outside the service's
        // package; DocumentsTest, inside it, calls it directly.
        Method download = DowloadService.class.getDeclaredMethod("onHandleWork", Intent.class);
        download.setAccessible(true);
        download.invoke(Robolectric.buildService(DowloadService.class).create().get(), new Intent().putExtra("itineraryId", route));
        DeliveryActivity delivery = reportedOk(102);
        SignActivity sign = sign(delivery);
        draw(sign);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists the downloaded documents of the stop.
        assertArrayEquals(new String[]{"factura-102.pdf", "factura-103.pdf"}, shadowOf(choose).getItems());
        shadowOf(choose).clickOnItem(0);
        shadowOf(choose).clickOnItem(1);
        // Both items are checked before confirming, so one row is queued per document.
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(SignActivity.RESULT_OK, shadowOf(sign).getResultCode());

        List<ContentValues> signatures = db.getSignaturesToSend();
        assertEquals(2, signatures.size());
        // Both rows use the same image file, read once from the first row.
        byte[] image = Files.readAllBytes(new File(signatures.get(0).getAsString("path")).toPath());
        assertEquals("DOC-102", signatures.get(0).getAsString("document_nid"));
        // The expected hash covers the image bytes followed by the invoice bytes from the server's
        // data folder.
        assertEquals(sha512(image, Files.readAllBytes(new File("stubs/server/data/documents/factura-102.pdf").toPath())), signatures.get(0).getAsString("hash"));
        assertEquals("DOC-103", signatures.get(1).getAsString("document_nid"));
        assertEquals(sha512(image, Files.readAllBytes(new File("stubs/server/data/documents/factura-103.pdf").toPath())), signatures.get(1).getAsString("hash"));

        // Handing the OK result back to the stop screen is what makes its finish button visible.
        shadowOf(delivery).receiveResult(sign.getIntent(), SignActivity.RESULT_OK, null);
        assertEquals(View.VISIBLE, delivery.findViewById(R.id.delivery_finish_stop).getVisibility());
    }

    @Test
    public void anEmptyPadIsRefusedAndAnUndownloadedDocumentIsHashedOnTheImageAlone() throws Exception {
        // Opened without its stop, the screen just closes.
        assertTrue(Robolectric.buildActivity(SignActivity.class).setup().get().isFinishing());
        // Item 101's invoice is not downloaded in this test, so opening the signature screen warns
        // about it first.
        DeliveryActivity delivery = reportedOk(101);
        SignActivity empty = sign(delivery);
        accept(app.getString(R.string.error_pdf_not_dowloaded_yet));
        // Sending an untouched pad raises the no-signature popup; accepting it cancels, closes the
        // screen and queues nothing.
        empty.findViewById(R.id.sent_sign).performClick();
        accept(app.getString(R.string.popup_no_signtature));
        assertEquals(SignActivity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        assertTrue(empty.isFinishing());
        assertTrue(db.getSignaturesToSend().isEmpty());

        SignActivity sign = sign(delivery);
        draw(sign);
        // After drawing, the confirmation names the single document that will be signed.
        accept(app.getString(R.string.confirm_signature_warning, "factura-101.pdf"));
        List<ContentValues> signatures = db.getSignaturesToSend();
        assertEquals(1, signatures.size());
        assertEquals("DOC-101", signatures.get(0).getAsString("document_nid"));
        byte[] image = Files.readAllBytes(new File(signatures.get(0).getAsString("path")).toPath());
        // With no downloaded document, the hash covers the image bytes alone.
        assertEquals(sha512(image), signatures.get(0).getAsString("hash"));
    }

    @Test
    public void anOptionalDocumentBesideAMandatoryOneIsSignedToo() throws Exception {
        // 102 reported OK with one signature left is mandatory; 103 reported PARTIAL is optional.
        SharedPreferences prefs = app.getSharedPreferences("llegando_session", Context.MODE_PRIVATE);
        // Allows one signature on success, so the stop of 102 still has one required.
        prefs.edit().putString("configuration", new JSONObject(prefs.getString("configuration", "{}")).put("MAX_SIGNATURES_ON_SUCCESS", 1).toString()).commit();
        String date = "2026-12-17 10:31:00";
        // Stored as a draft (last argument false), giving item 103 a partial report that makes its
        // document optional.
        db.insertDeliveryEvents("103", date, "PARTIAL", "Producto dañado", "", null, "[]", date, "Jorge", "NID", null, false);
        // Only the first row is marked OK here, unlike reportedOk, which marks every row.
        DeliveryActivity delivery = delivery(102);
        ((ViewGroup) delivery.findViewById(R.id.itinerary_summary_body)).getChildAt(0).findViewById(R.id.button_success).performClick();
        SignActivity sign = sign(delivery);
        accept(app.getString(R.string.error_pdf_not_dowloaded_yet));
        draw(sign);
        // Both documents are named in the confirmation, 103 before 102, and a row is queued for
        // each.
        accept(app.getString(R.string.confirm_signature_warning, "factura-103.pdf, factura-102.pdf"));
        assertEquals(2, db.getSignaturesToSend().size());
    }
}

package com.brilemex.llegando;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilemex.llegando.activities.BaseActivity;
import com.brilemex.llegando.activities.ItineraryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.LlegandoServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers shared by the start and the tests: the texts a screen shows, and waiting on the main
 * looper for the answers of the server replacement.
 */
public class Screens {

    /** Visible texts of the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The route screen has its answer: the list, the reload screen, or it went back to the login. */
    public static boolean loaded(Activity route) {
        return route.findViewById(R.id.itinerary_listView) != null || route.findViewById(R.id.itinerary_reload) != null
                || route.isFinishing();
    }

    /** Runs the main looper until the condition holds (background answers arrive), at most 15 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The server replacement on the port of the app's server_url setting, keeping what it receives in received. */
    public static LlegandoServer startServer(File received) throws IOException {
        return LlegandoServer.start(8089, new File("stubs/server/data"), received);
    }

    /** Logs in as the driver would and opens the route screen once its answer has arrived. */
    public static ActivityController<ItineraryActivity> openRoute(String user, String password) {
        BaseActivity.getSessionData(RuntimeEnvironment.getApplication()).saveCredentials(user, password);
        ActivityController<ItineraryActivity> controller = Robolectric.buildActivity(ItineraryActivity.class).setup();
        await(() -> loaded(controller.get()));
        return controller;
    }

    /** The phone's GPS gives a fix at lat, lon, n minutes after boot; the main looper then delivers it. */
    public static void fix(double lat, double lon, int n) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setElapsedRealtimeNanos(n * 60_000_000_000L);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }
}

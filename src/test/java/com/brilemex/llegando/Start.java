package com.brilemex.llegando;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.brilemex.llegando.activities.ItineraryActivity;
import com.brilemex.llegando.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.LlegandoServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the server replacement on loopback, then the launcher, LoginActivity, under
 * Robolectric (the app's host here), printing the screen that shows and its visible texts. Given a
 * user and a password it logs in with them and prints the screen that follows.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        // Robolectric loads the app and Run in a class loader of its own: the arguments reach
        // Run through a system property.
        System.setProperty("llegando.credentials", String.join(" ", args));
        LlegandoServer server = LlegandoServer.start(8089, new File("stubs/server/data"), new File("target/server-received"));
        Result result = new JUnitCore().run(Run.class);
        server.stop();
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : Screens.texts(activity)) {
            System.out.println("   " + text);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            print(login);
            String[] credentials = System.getProperty("llegando.credentials", "").split(" ");
            if (credentials.length < 2) {
                return;
            }
            ((EditText) login.findViewById(R.id.login_user)).setText(credentials[0]);
            ((EditText) login.findViewById(R.id.login_password)).setText(credentials[1]);
            login.findViewById(R.id.login_button).performClick();
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next == null) {
                print(login);
                return;
            }
            ItineraryActivity route = Robolectric.buildActivity(ItineraryActivity.class, next).setup().get();
            Screens.await(() -> Screens.loaded(route));
            print(route.isFinishing() ? Robolectric.buildActivity(LoginActivity.class, shadowOf(route).getNextStartedActivity()).setup().get() : route);
        }
    }
}
